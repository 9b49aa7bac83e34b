package com.zaldevik.bl.service;

/**
 * Signals the creation of a document that is already in the database.
 */
public class DuplicateDocumentException extends ServiceException {
    public DuplicateDocumentException() {
    }

    public DuplicateDocumentException(String message) {
        super(message);
    }

    /**
     * The cause is written and read back with the exception, nested under its own key.
     */
    public DuplicateDocumentException(String message, Throwable cause) {
        super(message, cause);
    }

    public DuplicateDocumentException(Throwable cause) {
        super(cause);
    }
}
