package com.zaldevik.bl.service.exception;

import com.zaldevik.bl.service.ServiceException;

/**
 * Signals that a remote service could not be reached.
 */
public class ConnectivityException extends ServiceException {
    /**
     * Caught by any ServiceException handler as well, so its own catch must come before that one.
     */
    public ConnectivityException() {
    }

    public ConnectivityException(String message) {
        super(message);
    }

    public ConnectivityException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConnectivityException(Throwable cause) {
        super(cause);
    }
}
