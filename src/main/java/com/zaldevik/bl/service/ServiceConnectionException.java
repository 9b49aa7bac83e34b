package com.zaldevik.bl.service;

/**
 * Signals that the database could not be reached.
 */
public class ServiceConnectionException extends ServiceException {
    public ServiceConnectionException() {
    }

    public ServiceConnectionException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying network failure as the cause, which also travels as JSON.
     */
    public ServiceConnectionException(String message, Throwable cause) {
        super(message, cause);
    }

    public ServiceConnectionException(Throwable cause) {
        super(cause);
    }
}
