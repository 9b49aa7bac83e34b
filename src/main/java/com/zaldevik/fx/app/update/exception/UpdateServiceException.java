package com.zaldevik.fx.app.update.exception;

/**
 * A failure of the update service.
 */
public class UpdateServiceException extends RuntimeException {
    public UpdateServiceException(String message) {
        super(message);
    }

    public UpdateServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The message becomes the cause's toString, as with any Throwable built from a cause.
     */
    public UpdateServiceException(Throwable cause) {
        super(cause);
    }
}
