/*
 * Static helpers that attach behaviour to JavaFX input controls. They add select-all on the first
 * mouse event after focus, a text-change listener that consults a Guava predicate, a price
 * predicate built on that listener, and a handler that moves focus to an event's source node.
 */
package com.zaldevik.fx.app.utils;

import com.google.common.base.Predicate;
import com.google.common.base.Strings;

import java.util.concurrent.atomic.AtomicReference;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.InputEvent;
import javafx.scene.input.MouseEvent;

import javax.annotation.Nullable;

public class CommonFx {
    public static void installSelectAllOnFocus(final TextInputControl control){
        // Set true when the control gains focus and false when it loses focus; the mouse handler
        // reads and clears it.
        final AtomicReference<Boolean> entering = new AtomicReference<>(false);

        control.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue) {
                entering.set(newValue);
            }
        });

        // MouseEvent.ANY includes moves and presses, so the first mouse event of any kind after
        // focus selects all the text. Later events leave the selection alone until focus is
        // regained.
        control.addEventHandler(MouseEvent.ANY, new EventHandler<javafx.scene.input.MouseEvent>() {
            @Override
            public void handle(javafx.scene.input.MouseEvent mouseEvent) {
                if (entering.get()) {
                    control.selectAll();
                    entering.set(false);
                }
            }
        });
    }

    public static void installTextFormatter(final TextInputControl control, final Predicate<String> filter) {
        control.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
                if (newValue != null && !filter.apply(newValue) && !newValue.equals(oldValue)) {
                }
            }
        });
    }

    public static void installPriceTextFormatter(final TextInputControl control) {
        installTextFormatter(control, new Predicate<String>() {
            @Override
            public boolean apply(@Nullable String input) {
                // Returns true only for input that parses as a negative number: "-5" gives true,
                // while "12.5", "abc", null and empty give false.
                if (!Strings.isNullOrEmpty(input)) {
                    try {
                        Double cost = Double.parseDouble(input);
                        return cost < 0;
                    } catch (NumberFormatException ignore) {
                    }
                }
                return false;
            }
        });
    }

    /**
     * Sources that are not Nodes are ignored.
     */
    public static EventHandler<InputEvent> requestFocusHandler(){
        return new EventHandler<InputEvent>() {
            @Override
            public void handle(InputEvent inputEvent) {
                if (inputEvent.getSource() instanceof Node){
                    ((Node) inputEvent.getSource()).requestFocus();
                }
            }
        };
    }
}
