/*
 * A PrintException subtype whose constructors each pass their arguments straight to the matching
 * superclass constructor, so callers can catch this case apart from other print failures.
 */
package com.zaldevik.bl.service.printing.exception;

public class PrintTimedOutException extends PrintException {
    public PrintTimedOutException() {
        super();
    }

    public PrintTimedOutException(String message) {
        super(message);
    }

    public PrintTimedOutException(String message, Throwable cause) {
        super(message, cause);
    }

    public PrintTimedOutException(Throwable cause) {
        super(cause);
    }

    public PrintTimedOutException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
