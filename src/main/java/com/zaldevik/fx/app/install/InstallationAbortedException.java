package com.zaldevik.fx.app.install;

/**
 * This is thrown when an installer component fails to execute.
 */
public class InstallationAbortedException extends RuntimeException {
    /**
     * Creates an exception with no message or cause.
     */
    public InstallationAbortedException() {
    }

    /**
     * Creates an exception wrapping another exception, but with no message.
     * @param cause The cause of the exception
     */
    public InstallationAbortedException(Throwable cause) {
        // Unchecked, so it can pass through Runnable.run and the fluent logger calls without being
        // declared; the installer relies on it to trigger cleanup.
        super(cause);
    }

    /**
     * Creates an exception with the specified message, but no cause.
     * @param message The message describing the exception
     */
    public InstallationAbortedException(String message) {
        super(message);
    }

    /**
     * Creates an exception with a message and a cause.
     * @param message The message describing the exception
     * @param cause The cause of the exception
     */
    public InstallationAbortedException(String message, Throwable cause) {
        // Used by strict mode, where the cause may be null when no underlying exception exists.
        super(message, cause);
    }
}
