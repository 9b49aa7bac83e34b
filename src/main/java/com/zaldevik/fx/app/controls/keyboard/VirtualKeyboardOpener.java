/*
 * Turns a keyboard supplier, a theme and a node predicate into a listener meant for a scene
 * property. Once it has a scene, it adds the theme's keyboard stylesheet to it. It then shows a
 * keyboard when focus moves to a node the predicate accepts, or when that node is double-clicked.
 */
package com.zaldevik.fx.app.controls.keyboard;

import com.zaldevik.fx.app.resources.Theme;
import com.google.common.base.Predicate;
import com.google.common.base.Supplier;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

public class VirtualKeyboardOpener implements Supplier<ChangeListener<Scene>> {
    private static final String STYLESHEET_PATH = "KeyboardButtonStyle.css";

    private final Supplier<VirtualKeyboard> keyboardSupplier;
    private final Supplier<Theme> themeSupplier;
    private final Supplier<Predicate<Node>> predicateSupplier;

    public VirtualKeyboardOpener(Supplier<VirtualKeyboard> keyboardSupplier,
                                 Supplier<Theme> themeSupplier,
                                 Supplier<Predicate<Node>> predicateSupplier) {
        this.keyboardSupplier = keyboardSupplier;
        this.themeSupplier = themeSupplier;
        this.predicateSupplier = predicateSupplier;
    }

    @Override
    public ChangeListener<Scene> get() {
        // Each get call builds a new listener, but all of them share the same three suppliers.
        return new ChangeListener<Scene>() {
            @Override
            public void changed(ObservableValue<? extends Scene> observableValue, Scene oldScene, final Scene scene) {
                // The theme, predicate and window are read once per scene change, and the handlers
                // registered below keep these values.
                final Theme theme = themeSupplier.get();
                final Predicate<Node> predicate = predicateSupplier.get();
                final Window window = scene.getWindow();

                // The stylesheet path is resolved against the theme, so each theme can supply its
                // own keyboard button styles.
                scene.getStylesheets().add(theme.getResource(STYLESHEET_PATH).toExternalForm());

                scene.focusOwnerProperty().addListener(new ChangeListener<Node>() {
                    @Override
                    public void changed(ObservableValue<? extends Node> observableValue, Node node, Node focusedNode) {
                        if(predicate.apply(focusedNode)) {
                            // The keyboard supplier is asked again on every accepted focus change,
                            // and the result is shown against the scene's window.
                            keyboardSupplier.get().show(window);
                        }
                    }
                });

                // This is a filter rather than a handler, so it sees clicks before nodes in the
                // scene can consume them. It covers the case where the keyboard was hidden while
                // focus stayed on the same node, because then no focus change fires.
                window.addEventFilter(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent event) {
                        // A click count of exactly 2 is required, so single clicks and triple
                        // clicks (count 3) are ignored.
                        if(event.getClickCount() != 2) return;
                        if(predicate.apply(scene.getFocusOwner())) {
                            keyboardSupplier.get().show(window);
                        }
                    }
                });
            }
        };
    }
}
