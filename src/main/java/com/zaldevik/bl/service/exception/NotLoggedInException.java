package com.zaldevik.bl.service.exception;

import com.zaldevik.bl.service.ServiceException;

/**
 * Signals a call that needs a login made before one.
 */
public class NotLoggedInException extends ServiceException {
    /**
     * A ServiceException subtype, so its catch must precede any catch of ServiceException.
     */
    public NotLoggedInException() {
    }

    public NotLoggedInException(String message) {
        super(message);
    }

    public NotLoggedInException(String message, Throwable cause) {
        super(message, cause);
    }

    public NotLoggedInException(Throwable cause) {
        super(cause);
    }
}
