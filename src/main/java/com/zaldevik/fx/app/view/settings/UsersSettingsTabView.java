/*
 * Loads the users settings layout into this pane as its root, using the shared resource bundle,
 * and keeps no controller reference. An IOException from loading is rethrown unchecked.
 */
package com.zaldevik.fx.app.view.settings;

import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.view.BoxyGridPane;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;

public class UsersSettingsTabView extends BoxyGridPane {


    public UsersSettingsTabView() {
        URL location = getClass().getResource("users_settings_tab_layout.fxml");
        FXMLLoader fxmlLoader = new FXMLLoader(location);
        fxmlLoader.setResources(ResManager.getInstance().getResources());
        fxmlLoader.setRoot(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

}
