/*
 * Holds a single value and, on every set, pushes the new value to each live listener, strong or
 * weak, without checking whether the value changed.
 */
package com.zaldevik.bl.model.simple;

import com.zaldevik.bl.functions.BlConsumer;
import com.zaldevik.bl.model.BlProperty;
import com.zaldevik.bl.model.ObjectPool;

public class SimpleBlProperty<T> implements BlProperty<T> {
    private ObjectPool<ChangeListener<T>> listeners = SimpleObjectPool.newInstance();
    private T value;

    public SimpleBlProperty() {
    }

    public SimpleBlProperty(T value) {
        set(value);
    }

    @Override
    public void set(T value) {
        // The value is stored before dispatch so that a listener calling get sees the new value.
        this.value = value;

        listeners.dispatch(new BlConsumer<ChangeListener<T>>() {
            @Override
            public void accept(ChangeListener<T> tChangeListener) {
                tChangeListener.valueChanged(value);
            }
        });
    }

    @Override
    public T get() {
        return value;
    }

    @Override
    public void addListener(ChangeListener<T> listener) {
        listeners.add(listener);
    }

    @Override
    public void addWeakListener(ChangeListener<T> listener) {
        listeners.addWeak(listener);
    }
}
