/*
 * Adapts a handler written for one exception type so it accepts any Exception, casting before
 * delegating, which lets typed handlers be stored where Exception handlers are required, as in
 * ErrorHandlerMap.
 */
package com.zaldevik.fx.app.initialization.errorhandlers;

import com.zaldevik.fx.app.initialization.InitializationSupplier;

public class CastingErrorHandler<E extends Exception, T> implements ErrorHandler<Exception, T> {

    private final Class<E> exceptionClass;
    private final ErrorHandler<E, T> delegate;

    public CastingErrorHandler(Class<E> exceptionClass, ErrorHandler<E, T> delegate) {
        this.exceptionClass = exceptionClass;
        this.delegate = delegate;
    }

    @Override
    public T handleError(Exception e, InitializationSupplier<T> supplier) {
        // Class.cast throws ClassCastException when e is not an instance of E, so only matching
        // exceptions should be routed here.
        return delegate.handleError(exceptionClass.cast(e), supplier);
    }
}
