/*
 * Wraps a lower-level error as an update-service exception, keeping the cause.
 */
package com.zaldevik.fx.app.update.exception;

public class RepositoryInaccessibleException extends UpdateServiceException {
    public RepositoryInaccessibleException(Throwable sourceError){
        super(sourceError);
    }
}
