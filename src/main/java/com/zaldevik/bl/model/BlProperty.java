/*
 * Declares an observable value whose listeners, held strongly or weakly, receive values through
 * valueChanged.
 */
package com.zaldevik.bl.model;

public interface BlProperty<T> {
    void set(T value);
    T get();
    void addListener(ChangeListener<T> listener);
    void addWeakListener(ChangeListener<T> listener);

    interface ChangeListener<T> {
        void valueChanged(T value);
    }
}
