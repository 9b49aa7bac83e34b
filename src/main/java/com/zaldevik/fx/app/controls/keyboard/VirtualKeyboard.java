/*
 * Interface for an on-screen keyboard that opens over a window and closes.
 */
package com.zaldevik.fx.app.controls.keyboard;

import javafx.stage.Window;

public interface VirtualKeyboard {
    void show(Window window);
    void close();
}
