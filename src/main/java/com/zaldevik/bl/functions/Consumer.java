/*
 * Callback that takes one item of type T with no result, the same shape as BlConsumer.
 */
package com.zaldevik.bl.functions;

public interface Consumer<T> {
    void accept(T item);
}
