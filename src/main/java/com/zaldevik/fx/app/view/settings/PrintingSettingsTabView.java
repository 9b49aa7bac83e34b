/*
 * Builds the printing settings tab from its FXML layout, using this pane as the root and the app's
 * resource bundle. Every Updatable, Closeable and Preservable call goes straight to the controller
 * the loader created, so save-state and page-leave handling live in that controller.
 */
package com.zaldevik.fx.app.view.settings;

import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.view.BoxyGridPane;
import com.zaldevik.fx.app.view.Closeable;
import com.zaldevik.fx.app.view.Updatable;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.util.Callback;

public class PrintingSettingsTabView extends BoxyGridPane implements Updatable, Closeable, Preservable {

    /**
     * Assigned once in the constructor from the loader; a failed load throws rather than returning
     * an object with this unset.
     */
    final PrintingSettingsTabController controller;

    public PrintingSettingsTabView() {
        URL location = getClass().getResource("printing_settings_tab_layout.fxml");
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

    @Override public void update(String... documents) {
        controller.update(documents);
    }

    public PrintingSettingsTabController getController() {
        return controller;
    }

    @Override public void onClose() {
        controller.onClose();
    }

    @Override public boolean isSaved() {
        return controller.isSaved();
    }

    @Override public void leave(Integer newPage, javafx.util.Callback<Integer, Void> callback) {
        controller.leave(newPage, callback);
    }
}
