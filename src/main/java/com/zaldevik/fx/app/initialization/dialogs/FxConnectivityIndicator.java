/*
 * Holds the on-screen connectivity indicator's state in two JavaFX properties that the UI can bind
 * to through the accessor methods. Each of the three methods sets visibility and blink rate
 * together. Persistent display and hiding reset the rate to zero, while blinking converts the
 * interval to milliseconds, so showBlinking(2, SECONDS) stores 2000.
 */
package com.zaldevik.fx.app.initialization.dialogs;

import com.zaldevik.fx.app.ConnectivityIndicator;

import java.util.concurrent.TimeUnit;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;

/**
 * An implementation of the {@link ConnectivityIndicator} to display an indication on screen.
 */
public class FxConnectivityIndicator implements ConnectivityIndicator {
    private final BooleanProperty visible = new SimpleBooleanProperty(false);
    private final IntegerProperty blinkRateMs = new SimpleIntegerProperty(0);

    @Override
    public void showPersistent() {
        visible.setValue(true);
        blinkRateMs.setValue(0);
    }

    @Override
    public void showBlinking(int interval, TimeUnit timeUnit) {
        visible.setValue(true);
        blinkRateMs.setValue(timeUnit.toMillis(interval));
    }

    @Override
    public void hide() {
        visible.setValue(false);
        blinkRateMs.setValue(0);
    }

    public BooleanProperty visibleProperty() {
        return visible;
    }

    public IntegerProperty blinkRateMsProperty() {
        return blinkRateMs;
    }
}
