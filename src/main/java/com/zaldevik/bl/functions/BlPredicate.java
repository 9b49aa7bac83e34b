/*
 * Single-method check that answers true or false for one item of type T.
 */
package com.zaldevik.bl.functions;

public interface BlPredicate<T> {
    boolean test(T item);
}
