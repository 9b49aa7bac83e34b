/*
 * Dispatches an exception to the handler registered for its nearest class by walking up the
 * superclass chain, and rethrows through FatalErrorHandler when nothing matches.
 */
package com.zaldevik.fx.app.initialization.errorhandlers;

import com.zaldevik.fx.app.initialization.InitializationSupplier;

import java.util.HashMap;
import java.util.Map;

public class ErrorHandlerMap<T> extends FatalErrorHandler<Exception, T> {

    private final Map<Class, ErrorHandler<Exception, T>> handlers;

    public ErrorHandlerMap() {
        this.handlers = new HashMap<>();
    }

    @Override
    public T handleError(Exception e, InitializationSupplier<T> supplier) {
        Class exceptionClass = e.getClass();

        // Example: with a handler under IOException, a FileNotFoundException misses on its own
        // class and then matches on IOException; keys that are interfaces are never reached
        // because only superclasses are walked.
        do {
            if (handlers.containsKey(exceptionClass)) {
                return handlers.get(exceptionClass).handleError(e, supplier);
            }
            exceptionClass = exceptionClass.getSuperclass();
        } while (exceptionClass != null);

        return super.handleError(e, supplier);
    }

    /**
     * A second put for the same class replaces the earlier handler.
     */
    public void put(Class exceptionClass, ErrorHandler<Exception, T> handler) {
        handlers.put(exceptionClass, handler);
    }
}
