/*
 * Stand-in for the on-screen keyboard library the program imports (org.comtel.javafx.control.KeyBoardPopup), written
 * for this project because no repository serves that library. It hands on to org.comtel2000's fx-onscreen-keyboard
 * (org.comtel2000:fx-onscreen-keyboard:8.2.4), whose popup it extends.
 */
package org.comtel.javafx.control;

import org.comtel2000.keyboard.control.KeyboardPane;

/**
 * The keyboard popup: a {@link javafx.stage.Popup} holding the keyboard pane. The program uses what
 * {@link javafx.stage.PopupWindow} offers (show(Window), hide(), isShowing(), getWidth(), getHeight(), setX, setY,
 * setAutoHide) and {@code getKeyBoard().setOnKeyboardCloseButton(...)}; all of these are inherited. Built only by
 * {@link KeyBoardPopupBuilder}.
 */
public class KeyBoardPopup extends org.comtel2000.keyboard.control.KeyBoardPopup {
    KeyBoardPopup(KeyboardPane keyboard) {
        super(keyboard);
    }
}
