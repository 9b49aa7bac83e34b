/*
 * Wraps a cause raised during database replication as a checked VertidianException.
 */
package com.zaldevik.fx.app.api.exceptions;

public class DatabaseReplicationException extends VertidianException {
    public DatabaseReplicationException(Throwable cause) {
        super(cause);
    }
}
