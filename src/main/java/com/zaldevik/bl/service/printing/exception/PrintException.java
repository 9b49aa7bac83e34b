package com.zaldevik.bl.service.printing.exception;

/**
 * Base of the failures of a print.
 */
public class PrintException extends Exception {
    public PrintException() {
    }

    public PrintException(String message) {
        super(message);
    }

    public PrintException(String message, Throwable cause) {
        super(message, cause);
    }

    public PrintException(Throwable cause) {
        super(cause);
    }

    /**
     * As with Throwable's four-argument constructor, suppression and the stack trace can be turned
     * off.
     */
    public PrintException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
