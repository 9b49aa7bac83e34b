package com.zaldevik.bl.service;

/**
 * Base of every failure a service call can report; it travels between terminals as JSON, so each
 * subclass keeps the (String), (Throwable) and (String, Throwable) constructors.
 */
public class ServiceException extends Exception {
    public ServiceException() {
    }

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ServiceException(Throwable cause) {
        super(cause);
    }

    /**
     * With writableStackTrace false, the stack trace is empty, so JsonSerialization writes an
     * empty array for it.
     */
    public ServiceException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
