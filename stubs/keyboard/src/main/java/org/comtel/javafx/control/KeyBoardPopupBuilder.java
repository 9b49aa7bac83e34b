/*
 * Stand-in for the on-screen keyboard library the program imports (org.comtel.javafx.control.KeyBoardPopupBuilder),
 * written for this project because no repository serves that library. It hands on to org.comtel2000's
 * fx-onscreen-keyboard (org.comtel2000:fx-onscreen-keyboard:8.2.4). Only the members the program uses are provided.
 *
 * The keyboard layouts are XML files read with JAXB; on JDK 11+ a JAXB implementation must be on the class path
 * (e.g. org.glassfish.jaxb:jaxb-runtime:2.3.x). Without one the layouts fail to load (the error is only logged) and
 * the popup is empty.
 */
package org.comtel.javafx.control;

import java.util.Locale;

import org.comtel2000.keyboard.control.KeyBoardBuilder;
import org.comtel2000.keyboard.robot.IRobot;

/**
 * Builds a {@link KeyBoardPopup}: {@code create().initScale(s).initLocale(l).addIRobot(r).build()}.
 */
public final class KeyBoardPopupBuilder {
    private final KeyBoardBuilder keyboard = KeyBoardBuilder.create();

    private KeyBoardPopupBuilder() {
    }

    public static KeyBoardPopupBuilder create() {
        return new KeyBoardPopupBuilder();
    }

    /** Size factor of the keys; 1.0 is the library's default size. */
    public KeyBoardPopupBuilder initScale(double scale) {
        keyboard.initScale(scale);
        return this;
    }

    /** Layout language; locales without a layout of their own get the default (English) layout. */
    public KeyBoardPopupBuilder initLocale(Locale locale) {
        keyboard.initLocale(locale);
        return this;
    }

    /** Adds a robot, e.g. {@code org.comtel.javafx.robot.RobotFactory.createFXRobot()}, that types the keys. */
    public KeyBoardPopupBuilder addIRobot(IRobot robot) {
        keyboard.addIRobot(robot);
        return this;
    }

    public KeyBoardPopup build() {
        KeyBoardPopup popup = new KeyBoardPopup(keyboard.build());
        // Until the caller sets its own handler, the close key hides the popup (as org.comtel2000's builder does).
        popup.getKeyBoard().setOnKeyboardCloseButton(event -> popup.hide());
        return popup;
    }
}
