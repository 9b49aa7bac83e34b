/*
 * Never returns a value: Throwables.propagate rethrows runtime exceptions unchanged and wraps
 * checked ones in a RuntimeException.
 */
package com.zaldevik.fx.app.initialization.errorhandlers;

import com.zaldevik.fx.app.initialization.InitializationSupplier;
import com.google.common.base.Throwables;

public class FatalErrorHandler<E extends Exception, T> implements ErrorHandler<E, T> {
    @Override
    public T handleError(E e, InitializationSupplier<T> supplier) {
        throw Throwables.propagate(e);
    }
}
