package com.zaldevik.fx.app.utils;

/**
 * Represents an operation that accepts two input arguments and returns no
 * result.
 */
public interface BiConsumer<T, U> {
    /**
     * Consumes two values and returns nothing.
     */
    void accept(T first, U second);
}
