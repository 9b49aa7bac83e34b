package com.zaldevik.fx.app.initialization.exception;

/**
 * A step of the start that cannot go on.
 */
public class InitializationException extends Exception {
    /**
     * Without a message, getMessage returns null.
     */
    public InitializationException() {
    }

    public InitializationException(String message) {
        super(message);
    }
}
