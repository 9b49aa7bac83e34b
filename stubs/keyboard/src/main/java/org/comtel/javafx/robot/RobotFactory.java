/*
 * Stand-in for the on-screen keyboard library the program imports (org.comtel.javafx.robot.RobotFactory), written for
 * this project because no repository serves that library. It hands on to org.comtel2000's fx-onscreen-keyboard
 * (org.comtel2000:fx-onscreen-keyboard:8.2.4). Only the member the program uses is provided.
 */
package org.comtel.javafx.robot;

import org.comtel2000.keyboard.robot.FXRobotHandler;
import org.comtel2000.keyboard.robot.IRobot;

/**
 * Creates the robots that turn keyboard key presses into key events for the focused node.
 */
public final class RobotFactory {
    private RobotFactory() {
    }

    /**
     * A robot that fires JavaFX key events (pressed, typed, released) at the focus owner of the window the keyboard
     * popup is shown over.
     */
    public static IRobot createFXRobot() {
        return new FXRobotHandler();
    }
}
