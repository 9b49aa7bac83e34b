/*
 * Contract for turning an initialization failure into a result of type T, or rethrowing it.
 */
package com.zaldevik.fx.app.initialization.errorhandlers;

import com.zaldevik.fx.app.initialization.InitializationSupplier;

public interface ErrorHandler<E extends Exception, T> {

    T handleError(E e, InitializationSupplier<T> supplier);
}
