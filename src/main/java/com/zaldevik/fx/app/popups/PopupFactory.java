package com.zaldevik.fx.app.popups;

import com.google.common.base.Supplier;

import javafx.stage.Stage;

/**
 * Builds a popup for a parent stage; the returned Supplier shows it and yields the chosen value.
 */
public interface PopupFactory<T> {
    Supplier<T> create(Stage parent);
}
