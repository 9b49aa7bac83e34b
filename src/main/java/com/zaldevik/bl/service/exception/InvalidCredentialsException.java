package com.zaldevik.bl.service.exception;

import com.zaldevik.bl.service.ServiceException;

/**
 * Signals a wrong user name or password.
 */
public class InvalidCredentialsException extends ServiceException {
    /**
     * A ServiceException subtype: catch it before ServiceException to treat a wrong login on its
     * own.
     */
    public InvalidCredentialsException() {
    }

    public InvalidCredentialsException(String message) {
        super(message);
    }

    public InvalidCredentialsException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidCredentialsException(Throwable cause) {
        super(cause);
    }
}
