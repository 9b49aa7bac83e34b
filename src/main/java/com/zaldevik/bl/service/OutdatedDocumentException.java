/*
 * A ServiceException subtype, so a catch of ServiceException also catches it, while a narrower
 * catch can single out outdated documents and treat them on their own.
 */
package com.zaldevik.bl.service;

public class OutdatedDocumentException extends ServiceException {
    public OutdatedDocumentException() {
    }

    public OutdatedDocumentException(String message) {
        super(message);
    }

    public OutdatedDocumentException(String message, Throwable cause) {
        super(message, cause);
    }

    public OutdatedDocumentException(Throwable cause) {
        super(cause);
    }

    /**
     * Passes the suppression and stack-trace flags to the parent unchanged.
     */
    public OutdatedDocumentException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
