package com.zaldevik.bl.util.suppliers;

import com.google.common.base.Supplier;

/**
 * Asks its delegate once, on the first get, and keeps that object.
 */
public class SingletonSupplier<T> implements Supplier<T> {
    private final Supplier<T> delegate;
    private T instance;

    public SingletonSupplier(Supplier<T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public synchronized T get() {
        // A null result is not kept, so the delegate is asked again on the next get.
        if (instance == null) {
            instance = delegate.get();
        }
        return instance;
    }

    public Supplier<T> getDelegate() {
        return delegate;
    }
}
