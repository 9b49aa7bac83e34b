/*
 * Fluent setup for one startup supplier: an optional title, consumers and per-exception handlers,
 * finished by add().
 */
package com.zaldevik.fx.app.initialization;

import com.zaldevik.fx.app.initialization.errorhandlers.ErrorHandler;

public interface SupplierBuilder<T> {

    SupplierBuilder<T> withTitle(String title);

    SupplierBuilder<T> withConsumer(InitializationConsumer<T> consumer);

    <E extends Exception> SupplierBuilder<T> withErrorHandler(
            Class<E> exceptionClass,
            ErrorHandler<E, T> errorHandler
    );

    InitializationSupplier<T> add();
}
