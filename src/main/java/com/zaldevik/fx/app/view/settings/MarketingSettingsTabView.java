/*
 * Builds the marketing settings tab by loading its FXML layout into this pane, then passes update,
 * save-state and leave requests on to the controller that the loader creates.
 */
package com.zaldevik.fx.app.view.settings;

import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.view.BoxyGridPane;
import com.zaldevik.fx.app.view.Updatable;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.util.Callback;

public class MarketingSettingsTabView extends BoxyGridPane implements Updatable, Preservable {


    private MarketingSettingsTabController controller;


    public MarketingSettingsTabView() {
        URL location = getClass().getResource("marketing_settings_tab_layout.fxml");
        FXMLLoader fxmlLoader = new FXMLLoader(location);
        fxmlLoader.setResources(ResManager.getInstance().getResources());
        // Making this pane the loader's root means the layout's children are added to this object
        // rather than to a new node.
        fxmlLoader.setRoot(this);
        try {
            fxmlLoader.load();
            // The controller only exists after load() returns, so it is read here; if the layout
            // names a different controller class, this cast throws ClassCastException.
            this.controller = (MarketingSettingsTabController) fxmlLoader.getController();
        } catch (IOException exception) {
            // An unreadable layout is rethrown unchecked, so construction fails instead of
            // returning an empty tab.
            throw new RuntimeException(exception);
        }
    }


    @Override
    public void update(String... documents) {
        // The document arguments are ignored; the controller refreshes everything it holds.
        this.controller.update();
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
