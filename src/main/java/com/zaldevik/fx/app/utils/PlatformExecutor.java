/*
 * Executor that runs each command later on the JavaFX application thread through
 * Platform.runLater.
 */
package com.zaldevik.fx.app.utils;

import java.util.concurrent.Executor;

import javafx.application.Platform;

public class PlatformExecutor implements Executor {
    @Override
    public void execute(Runnable command) {
        Platform.runLater(command);
    }
}
