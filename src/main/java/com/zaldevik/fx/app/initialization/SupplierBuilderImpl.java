/*
 * Collects the options for one supplier and hands them to Initialization.addInitializer when add()
 * is called.
 */
package com.zaldevik.fx.app.initialization;

import com.zaldevik.fx.app.initialization.errorhandlers.CastingErrorHandler;
import com.zaldevik.fx.app.initialization.errorhandlers.ErrorHandler;
import com.zaldevik.fx.app.initialization.errorhandlers.ErrorHandlerMap;

import java.util.LinkedList;
import java.util.List;

class SupplierBuilderImpl<T> implements SupplierBuilder<T> {

    private final Initialization initialization;
    private final Initializer<T> initializer;
    /**
     * Handlers keyed by exception class; each one is stored wrapped in a CastingErrorHandler
     * together with its class.
     */
    private final ErrorHandlerMap<T> errorHandler;
    /**
     * Stays null unless withTitle is called, which leaves the supplier untitled.
     */
    private String title;
    private final List<InitializationConsumer<T>> consumers;

    SupplierBuilderImpl(Initialization initialization, Initializer<T> initializer) {
        this.initialization = initialization;
        this.initializer = initializer;
        // Consumers run in the order they were added.
        consumers = new LinkedList<>();
        errorHandler = new ErrorHandlerMap<>();
    }

    @Override
    public SupplierBuilder<T> withTitle(String title) {
        this.title = title;
        return this;
    }

    @Override
    public SupplierBuilder<T> withConsumer(InitializationConsumer<T> consumer) {
        consumers.add(consumer);
        return this;
    }

    @Override
    public <E extends Exception> SupplierBuilder<T> withErrorHandler(Class<E> exceptionClass, ErrorHandler<E, T> errorHandler) {
        this.errorHandler.put(exceptionClass, new CastingErrorHandler<>(exceptionClass, errorHandler));
        return this;
    }

    @Override
    public InitializationSupplier<T> add() {
        // Passes this builder's own list and map rather than copies, so later withConsumer or
        // withErrorHandler calls still reach the returned supplier, while a later title does not.
        return initialization.addInitializer(initializer, consumers, errorHandler, title);
    }
}
