package com.zaldevik.bl.service;

/**
 * Signals that a document asked for is not in the database.
 */
public class MissingDocumentException extends ServiceException {
    public MissingDocumentException() {
    }

    public MissingDocumentException(String message) {
        super(message);
    }

    /**
     * When this travels as JSON, the cause goes with it as a nested exception.
     */
    public MissingDocumentException(String message, Throwable cause) {
        super(message, cause);
    }

    public MissingDocumentException(Throwable cause) {
        super(cause);
    }
}
