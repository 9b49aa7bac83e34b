/*
 * Wraps a cause raised while accessing the database as a checked VertidianException.
 */
package com.zaldevik.fx.app.api.exceptions;

public class DatabaseAccessException extends VertidianException {
    public DatabaseAccessException(Throwable cause) {
        super(cause);
    }
}
