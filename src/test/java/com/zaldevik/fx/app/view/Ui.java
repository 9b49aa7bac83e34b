package com.zaldevik.fx.app.view;

import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.RunningPos;
import com.zaldevik.fx.app.view.customviews.ItemTableView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Labeled;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

/**
 * Test helper, not a test: presses what a user presses in the running window (RunningPos), topmost
 * popup first, and waits for what the program does in the background.
 */
final class Ui {

    /**
     * Holds only static helpers; never made.
     */
    private Ui() {
    }

    /** The first node the selector finds in the showing windows, the last shown first. */
    static <T extends Node> T find(String selector) throws Exception {
        // Runs on the JavaFX thread, where the scene graph may be read; an AssertionError thrown
        // there ends the test.
        return RunningPos.fx(() -> {
            for (Window window : showing()) {
                for (Node node : window.getScene().getRoot().lookupAll(selector)) {
                    // lookupAll also returns nodes that are hidden or sit in a hidden parent, and
                    // a user cannot press those.
                    if (shown(node)) {
                        // The cast is unchecked, so a wrong T only fails where the caller uses the
                        // result.
                        @SuppressWarnings("unchecked") T found = (T) node;
                        return found;
                    }
                }
            }
            throw new AssertionError("nothing shows " + selector);
        });
    }

    /** Presses the shown control that reads the text (case aside), in the topmost window that has one. */
    static void press(String text) throws Exception {
        press(labeled(null, text));
    }

    /** Presses the shown control that reads the text, inside what the selector finds. */
    static void press(String selector, String text) throws Exception {
        press(labeled(selector, text));
    }

    /** The tile of a table on the topmost floor map (the tables tab's or a table popup's). */
    static Node table(int number) throws Exception {
        return RunningPos.fx(() -> {
            for (Window window : showing()) {
                for (Node node : window.getScene().getRoot().lookupAll("*")) {
                    if (node instanceof ItemTableView && shown(node) && ((ItemTableView) node).getTableNumber() == number) {
                        return node;
                    }
                }
            }
            throw new AssertionError("no table " + number);
        });
    }

    /**
     * Looks window by window, topmost first, so a popup's button wins over a main-window button
     * with the same text. Disabled controls are skipped, and a null text never matches.
     */
    private static Node labeled(String selector, String text) throws Exception {
        return RunningPos.fx(() -> {
            for (Window window : showing()) {
                // With a selector, a window where it finds nothing yields an empty scope and is
                // passed over instead of failing.
                Node scope = selector == null ? window.getScene().getRoot() : window.getScene().getRoot().lookup(selector);
                for (Node node : scope == null ? List.<Node>of() : scope.lookupAll("*")) {
                    if (node instanceof Labeled && shown(node) && !node.isDisabled()
                            && text.equalsIgnoreCase(((Labeled) node).getText())) {
                        return node;
                    }
                }
            }
            throw new AssertionError("nothing shows " + text);
        });
    }

    /**
     * Counts a node as shown only if it and every ancestor are visible. It does not check that the
     * node lies inside the window's bounds.
     */
    private static boolean shown(Node node) {
        for (Node n = node; n != null; n = n.getParent()) {
            if (!n.isVisible()) {
                return false;
            }
        }
        return true;
    }

    /** A press as the mouse makes it: pressed, released, clicked; a button with an action fires. */
    static void press(Node node) throws Exception {
        mouse(node, true);
    }

    /** A click as the mouse makes it, buttons too: a control that takes the focus on a click takes it. */
    static void click(Node node) throws Exception {
        mouse(node, false);
    }

    private static void mouse(Node node, boolean fireButtons) throws Exception {
        RunningPos.fx(() -> {
            // A button with an action gets fire() and no mouse events. click() skips this step so
            // handlers that take the focus on a mouse press still run.
            if (fireButtons && node instanceof ButtonBase && ((ButtonBase) node).getOnAction() != null) {
                ((ButtonBase) node).fire();
                return null;
            }
            for (javafx.event.EventType<MouseEvent> type : List.of(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED)) {
                // Bounds are read again for each event, so every event lands at the node's current
                // centre in scene and screen coordinates.
                Bounds scene = node.localToScene(node.getBoundsInLocal());
                Bounds screen = node.localToScreen(node.getBoundsInLocal());
                // The primary button is down only on the press event, as with a real mouse;
                // stillSincePress is true so the click counts as a click.
                node.fireEvent(new MouseEvent(type, scene.getCenterX(), scene.getCenterY(), screen.getCenterX(), screen.getCenterY(),
                        MouseButton.PRIMARY, 1, false, false, false, false, type == MouseEvent.MOUSE_PRESSED, false, false, false, false, true, null));
            }
            return null;
        });
        RunningPos.fx(() -> null); // what the press posted with runLater runs first
    }

    /** Types as the keyboard does: into the main window, which hands each key on to its popups. */
    static void type(String text) throws Exception {
        // Only the main window's scene gets keys; its popups see them through that scene.
        Scene scene = RunningPos.fx(() -> Main.getInstance().getMainStage().getScene());
        for (char c : text.toCharArray()) {
            String s = String.valueOf(c);
            // Only the space bar gets a real key code. Every other character travels as text
            // alone.
            KeyCode code = c == ' ' ? KeyCode.SPACE : KeyCode.UNDEFINED;
            for (EventType<KeyEvent> type : List.of(KeyEvent.KEY_PRESSED, KeyEvent.KEY_TYPED, KeyEvent.KEY_RELEASED)) {
                RunningPos.fx(() -> {
                    // JavaFX expects KEY_TYPED to carry the character with an UNDEFINED code, and
                    // the pressed and released events to carry CHAR_UNDEFINED.
                    Event.fireEvent(scene, new KeyEvent(type, type == KeyEvent.KEY_TYPED ? s : KeyEvent.CHAR_UNDEFINED,
                            s, type == KeyEvent.KEY_TYPED ? KeyCode.UNDEFINED : code, false, false, false, false));
                    return null;
                });
            }
        }
    }

    /** Keys digits (and a dot) on the topmost numeric pad. */
    static void key(String digits) throws Exception {
        // Each digit, or ".", is pressed as the pad button whose text it is.
        for (char c : digits.toCharArray()) {
            press(String.valueOf(c));
        }
    }

    /**
     * Polls every 100 ms for up to 20 s. The condition runs on the calling thread, and null counts
     * as false.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("still not so after 20 s");
            }
            Thread.sleep(100);
            // Drains the JavaFX queue between polls, so the next check sees what the program
            // posted meanwhile.
            RunningPos.fx(() -> null);
        }
    }

    private static List<Window> showing() {
        // Copied because the global window list cannot be changed here; it is reversed so the last
        // opened window comes first.
        List<Window> windows = new ArrayList<>(Window.getWindows());
        java.util.Collections.reverse(windows);
        windows.removeIf(w -> !w.isShowing() || w.getScene() == null);
        return windows;
    }
}
