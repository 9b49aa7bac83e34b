package com.zaldevik.bl.model;

/**
 * Represents an object borrowed from a pool. Calling release() returns it back to the pool it came from.
 */
public interface BorrowedObject<T> {
    T get();
    /**
     * The object goes back to the pool it came from, and this wrapper's get() returns null
     * afterwards.
     */
    void release();
}
