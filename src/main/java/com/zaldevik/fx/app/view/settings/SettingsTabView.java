/*
 * Loads the settings tab layout with this pane as its root and with the shared resource bundle,
 * and keeps the controller that FXML creates. Updates, closing, tab selection and the
 * unsaved-changes checks are all forwarded to that controller. Document lists pass through
 * unfiltered, and each sub-tab chooses what to reload.
 */
package com.zaldevik.fx.app.view.settings;

import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.view.BoxyGridPane;
import com.zaldevik.fx.app.view.Closeable;
import com.zaldevik.fx.app.view.ForceUpdatable;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.util.Callback;

public class SettingsTabView extends BoxyGridPane implements ForceUpdatable, Closeable,Preservable {

    private SettingsTabController controller;

    public SettingsTabView() {
        URL location = getClass().getResource("settings_tab_layout.fxml");
        FXMLLoader fxmlLoader = new FXMLLoader(location);
        fxmlLoader.setResources(ResManager.getInstance().getResources());
        fxmlLoader.setRoot(this);
        // An IOException from loading is rethrown unchecked, so a missing or unreadable layout
        // fails construction.
        try {
            fxmlLoader.load();
            controller = fxmlLoader.getController();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    public void update(String... documents) throws ServiceException {
        controller.update(documents);
    }

    public void onClose() {
        controller.onClose();
    }

    /**
     * Selection goes through the controller's index listener, so leaving an unsaved sub-tab can be
     * refused.
     */
    public void openTab(int index){controller.openTab(index);}

    public  int getSelectedTabIndex(){ return controller.getSelectedTabIndex();}

    public AllmenuSettingsTabView getAllmenuSettingsTabView() {return controller.getAllmenuSettingsTabView();}

    @Override
    public boolean isSaved() {
        return controller.isSaved();
    }

    @Override
    public void leave(Integer newPage, Callback<Integer, Void> callback) {
        controller.leave(newPage, callback);
    }
}
