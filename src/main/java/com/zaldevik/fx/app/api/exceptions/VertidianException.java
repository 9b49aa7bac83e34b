package com.zaldevik.fx.app.api.exceptions;

/**
 * Base application exception. Can be extended
 * to provide application specific logic wrapping checked exceptions.
 */
public class VertidianException extends Exception {

    public VertidianException() {
    }

    public VertidianException(String message) {
        super(message);
    }

    public VertidianException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Uses the no-message constructor so the message is not derived from the cause's string.
     */
    public VertidianException(Throwable cause) {
        this();
        initCause(cause);
    }
}
