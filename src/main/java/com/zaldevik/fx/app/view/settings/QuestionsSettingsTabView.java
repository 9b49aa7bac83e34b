/*
 * Builds the questions settings tab by loading its FXML with this pane as the root and the app's
 * resource bundle. All behavior lives in the controller the FXML creates, which this view does not
 * keep.
 */
package com.zaldevik.fx.app.view.settings;

import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.view.BoxyGridPane;
import com.zaldevik.fx.app.view.Updatable;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;

public class QuestionsSettingsTabView extends BoxyGridPane implements Updatable {

    public QuestionsSettingsTabView() {
        URL location = getClass().getResource("questions_settings_tab_layout.fxml");
        FXMLLoader fxmlLoader = new FXMLLoader(location);
        fxmlLoader.setResources(ResManager.getInstance().getResources());
        fxmlLoader.setRoot(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    @Override public void update(String... documents) {
        // NOP
    }
}
