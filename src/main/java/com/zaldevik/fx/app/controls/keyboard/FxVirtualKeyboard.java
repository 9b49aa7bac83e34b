package com.zaldevik.fx.app.controls.keyboard;

import com.google.common.base.Supplier;

import java.util.Locale;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.stage.PopupWindow;
import javafx.stage.Window;

import org.comtel.javafx.control.KeyBoardPopup;
import org.comtel.javafx.control.KeyBoardPopupBuilder;
import org.comtel.javafx.robot.RobotFactory;

/**
 * Virtual keyboard backed by a single KeyBoardPopup, created only through FxKeyboardSupplier.
 */
public class FxVirtualKeyboard implements VirtualKeyboard {
    public static class FxKeyboardSupplier implements Supplier<VirtualKeyboard> {
        private final double scale;
        private final Locale locale;

        public FxKeyboardSupplier(double scale, Locale locale) {
            this.scale = scale;
            this.locale = locale;
        }

        @Override
        public VirtualKeyboard get() {
            // Each get builds a new popup with its own robot, so every call returns a separate
            // keyboard rather than a shared one.
            final KeyBoardPopup popup = KeyBoardPopupBuilder.create()
                    .initScale(scale)
                    .initLocale(locale)
                    .addIRobot(RobotFactory.createFXRobot())
                    .build();
            // The close button only hides this popup; the instance can be shown again later.
            popup.getKeyBoard().setOnKeyboardCloseButton(new EventHandler<Event>() {
                @Override
                public void handle(Event event) {
                    popup.hide();
                }
            });
            return new FxVirtualKeyboard(popup);
        }
    }

    private final KeyBoardPopup popup;

    private FxVirtualKeyboard(KeyBoardPopup popup) {
        this.popup = popup;
    }

    @Override
    public void show(Window window) {
        // Walk up the popup owners to find the window the keyboard is positioned against
        Window rootWindow = window;
        // Positioning uses the outermost non-popup window, because a popup's own size says nothing
        // about the screen area the keyboard should cover.
        while (rootWindow instanceof PopupWindow) {
            rootWindow = ((PopupWindow) rootWindow).getOwnerWindow();
        }

        // A popup chain whose last owner is null has no root window to measure, so the keyboard is
        // not shown at all.
        if (rootWindow == null) return;

        // Centers the keyboard horizontally in the root window, e.g. root width 1024 and popup
        // width 800 give x = 112 past the root window's left edge; the y offset places the popup's
        // bottom edge at the root window's bottom.
        double x = rootWindow.getX() + (rootWindow.getWidth() - popup.getWidth()) / 2D;
        double y = rootWindow.getY() + rootWindow.getHeight() - popup.getHeight();

        popup.setX(x);
        popup.setY(y);
        // With auto-hide on, a click outside the keyboard closes it, so callers need not call
        // close explicitly.
        popup.setAutoHide(true);
        // The popup is owned by the given window, even when that is a popup, so that it stays
        // attached to the window that asked for it.
        popup.show(window);
    }

    @Override
    public void close() {
        popup.hide();
    }
}
