/*
 * Builds the options settings tab by loading its FXML layout with this pane as the root and the
 * app's resource bundle, then passes update calls to the controller that the loader created.
 */
package com.zaldevik.fx.app.view.settings;

import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.view.BoxyGridPane;
import com.zaldevik.fx.app.view.Updatable;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;

public class OptionsSettingsTabView extends BoxyGridPane implements Updatable {

    private OptionsSettingsTabController controller;

    public OptionsSettingsTabView() {
        URL location = getClass().getResource("options_settings_tab_layout.fxml");
        FXMLLoader fxmlLoader = new FXMLLoader(location);
        fxmlLoader.setResources(ResManager.getInstance().getResources());
        fxmlLoader.setRoot(this);
        try {
            fxmlLoader.load();
            // The controller comes from the loaded FXML, so it exists only after load succeeds; a
            // failed load is rethrown unchecked.
            controller = fxmlLoader.getController();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    @Override public void update(String... documents) {
        controller.update(documents);
    }
}
