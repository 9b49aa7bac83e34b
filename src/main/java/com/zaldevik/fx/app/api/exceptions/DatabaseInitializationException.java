/*
 * Reports a database initialization failure, carrying either an underlying cause or a plain
 * message.
 */
package com.zaldevik.fx.app.api.exceptions;

public class DatabaseInitializationException extends VertidianException {
    public DatabaseInitializationException(Throwable cause) {
        super(cause);
    }
    public DatabaseInitializationException(String message) {
        super(message);
    }
}
