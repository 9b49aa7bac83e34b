/*
 * A pane that loads overlay.fxml into itself with the shared resource bundle and forwards message
 * reads and writes to the controller that the loader created.
 */
package com.zaldevik.fx.app.view;

import com.zaldevik.fx.app.ResManager;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;

public class OverlayView extends BoxyGridPane {
    private OverlayController controller = null;

    public OverlayView() {
        URL location = getClass().getResource("overlay.fxml");
        FXMLLoader fxmlLoader = new FXMLLoader(location);
        fxmlLoader.setResources(ResManager.getInstance().getResources());
        fxmlLoader.setRoot(this);
        try {
            // Load failures are rethrown unchecked, so any view that finishes construction has a
            // controller.
            fxmlLoader.load();
            controller = (OverlayController)fxmlLoader.getController();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    public void setMessage(String message) {
        controller.setMessage(message);
    }

    public String getMessage() {
        return controller.getMessage();
    }

}
