/*
 * Loads the technical settings layout with this pane as its root and with the shared resource
 * bundle, and passes update calls to the controller that FXML creates.
 */
package com.zaldevik.fx.app.view.settings;

import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.view.BoxyGridPane;
import com.zaldevik.fx.app.view.Updatable;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;

public class TechnicalSettingsTabView extends BoxyGridPane implements Updatable {

    /**
     * Final, so it is assigned inside the try block, and a load failure throws before the field
     * can be read.
     */
    final TechnicalSettingsTabController controller;

    public TechnicalSettingsTabView() {
        URL location = getClass().getResource("technical_settings_tab_layout.fxml");
        FXMLLoader fxmlLoader = new FXMLLoader(location);
        fxmlLoader.setResources(ResManager.getInstance().getResources());
        fxmlLoader.setRoot(this);
        try {
            fxmlLoader.load();
            controller = fxmlLoader.getController();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    public void update(String... args) {
        controller.update(args);
    }

}
