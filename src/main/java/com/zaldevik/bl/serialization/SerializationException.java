package com.zaldevik.bl.serialization;

/**
 * Signals that an object could not be written or read.
 */
public class SerializationException extends Exception {
    /**
     * Checked, so every caller of serialize and deserialize must handle or declare it.
     */
    public SerializationException() {
    }

    public SerializationException(String message) {
        super(message);
    }

    public SerializationException(String message, Throwable cause) {
        super(message, cause);
    }

    public SerializationException(Throwable cause) {
        super(cause);
    }
}
