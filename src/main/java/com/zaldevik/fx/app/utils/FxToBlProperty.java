/*
 * Adapts a JavaFX Property to the BlProperty interface: get and set forward to the wrapped
 * property, and change listeners are translated so they are told only the new value.
 */
package com.zaldevik.fx.app.utils;

import com.zaldevik.bl.model.BlProperty;

import javafx.beans.property.Property;
import javafx.beans.value.ObservableValue;

public class FxToBlProperty<T> implements BlProperty<T> {
    private final Property<T> delegate;

    public FxToBlProperty(Property<T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public void set(T value) {
        delegate.setValue(value);
    }

    @Override
    public T get() {
        return delegate.getValue();
    }

    @Override
    public void addListener(final ChangeListener<T> listener) {
        delegate.addListener(new javafx.beans.value.ChangeListener<T>() {
            @Override
            public void changed(ObservableValue<? extends T> observableValue, T oldValue, T newValue) {
                // Notifies only on a real change. Identical references are skipped, otherwise
                // equals decides, and a null old value with a non-null new one always counts. For
                // example, replacing "a" with an equal new "a" string does not notify.
                if (oldValue != newValue && (oldValue == null || !oldValue.equals(newValue))) {
                    listener.valueChanged(newValue);
                }
            }
        });
    }

    @Override
    public void addWeakListener(ChangeListener<T> listener) {
        // Callers must use addListener, since this method always throws.
        throw new UnsupportedOperationException();
    }
}
