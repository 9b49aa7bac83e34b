package com.zaldevik.cloud.server.persistence;

/**
 * Signals a failure of the login server's storage.
 */
public class PersistenceException extends Exception {
    public PersistenceException() {
    }

    public PersistenceException(String message) {
        super(message);
    }

    public PersistenceException(String message, Throwable cause) {
        super(message, cause);
    }

    public PersistenceException(Throwable cause) {
        super(cause);
    }
}
