/*
 * Loads the security settings layout with this pane as its root and with the shared resource
 * bundle, then forwards update, isSaved and leave to the controller that FXML creates.
 */
package com.zaldevik.fx.app.view.settings;

import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.utils.Utils;
import com.zaldevik.fx.app.view.BoxyGridPane;
import com.zaldevik.fx.app.view.Updatable;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.util.Callback;

public class SecuritySettingsTabView extends BoxyGridPane implements Updatable,Preservable {

    private SecuritySettingsTabController controller;

    public SecuritySettingsTabView() {
        URL location = getClass().getResource("security_settings_tab_layout.fxml");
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

    /**
     * An empty argument list reloads everything. Otherwise the controller reloads only when
     * "security_settings_doc" is among the names, so update("menu") does nothing here. A null
     * array skips the first branch and goes to arrayContains.
     */
    public void update(String... documents) {
        if (documents != null && documents.length == 0)
            controller.update();
        else if (Utils.arrayContains(documents, "security_settings_doc"))
            controller.update(documents);
    }

    @Override
    public boolean isSaved() {
        return controller.isSaved();
    }

    @Override
    public void leave(Integer newPage, Callback<Integer, Void> callback) {
        controller.leave(newPage, callback);
    }
}
