/*
 * Keeps a JavaFX object property and a BlProperty in two-way sync. FX-side changes are written to
 * the BlProperty, and BlProperty notifications are set back on the FX side.
 */
package com.zaldevik.fx.app.utils;

import com.zaldevik.bl.model.BlProperty;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public class BlToFxProperty<T> extends SimpleObjectProperty<T> implements BlProperty.ChangeListener<T> {
    public BlToFxProperty(BlProperty<T> property) {

        addListener(new ChangeListener<T>() {
            @Override
            public void changed(ObservableValue<? extends T> observableValue, T oldValue, T newValue) {
                // Writes only when the values differ by equals, which stops an echo loop between
                // the two properties.
                if ((property.get() != null && ! property.get().equals(newValue)) || (property.get() == null && newValue != null)) {
                    property.set(newValue);
                }
            }
        });

        set(property.get());
        // The listener is already registered when the initial value is set, but that value equals
        // property.get(), so nothing is written back.
        property.addWeakListener(this);
    }

    @Override
    public void valueChanged(T value) {
        set(value);
    }
}
