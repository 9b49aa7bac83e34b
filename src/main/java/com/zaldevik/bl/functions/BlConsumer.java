/*
 * Callback that takes one item of type T and returns nothing.
 */
package com.zaldevik.bl.functions;

public interface BlConsumer<T> {
    void accept(T item);
}
