/*
 * Shows read-only technical details and offers logout. initialize fills the labels once from the
 * service HTTP configuration, the application version and the stored web login. update does
 * nothing, so these labels are never refreshed. logout opens a yes/no popup whose callback hides
 * it and, on confirmation, logs out the stored user, closes the main stage and exits the JavaFX
 * platform.
 */
package com.zaldevik.fx.app.view.settings;

import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.initialization.service.http.ServiceHttpConfiguration;
import com.zaldevik.fx.app.resources.R;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.utils.Utils;
import com.zaldevik.fx.app.view.Closeable;
import com.zaldevik.fx.app.view.Updatable;
import com.zaldevik.fx.app.view.dialogs.DialogCallback;
import com.zaldevik.fx.app.view.dialogs.popups.ConfirmPopupController;
import com.zaldevik.fx.app.view.dialogs.popups.PopupsFactory;
import com.zaldevik.versioning.ApplicationVersion;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.stage.Popup;

public class TechnicalSettingsTabController implements Initializable, Updatable, Closeable {

    @FXML
    private Label accountLabel;
    @FXML
    private Label modeLabel;
    @FXML
    private Label connectedToLabel;
    @FXML
    private Label versionLabel;

    private final SettingsStorage inst = SettingsStorage.getInstance();
    /**
     * Replaced on each logout request, and both the callback and onClose act on the latest popup.
     */
    private Popup yesNoConfirmPopup;


    @Override
    public void initialize(URL location, ResourceBundle resources) {
        ServiceHttpConfiguration serviceConfiguration = Main.getApplicationModule().getServiceHttpConfiguration();
        // A local configuration is shown as server mode, any other as client mode.
        modeLabel.setText(serviceConfiguration.isLocal() ? R.string("technical_settings.mode.content.server") : R.string("technical_settings.mode.content.client"));
        // For example, host "localhost" and port 8080 show as "localhost:8080".
        connectedToLabel.setText(String.format("%s:%d", serviceConfiguration.getHost(), serviceConfiguration.getPort()));
        versionLabel.setText(ApplicationVersion.VERSION.getFullVersionString());
        accountLabel.setText(inst.getWebUserLogin());
    }

    @Override
    public void update(String... documents) {

    }

    @FXML
    public void logout() {
        showExitConfirmDialog();
    }

    private void showExitConfirmDialog() {
        String message = R.string("tv_title_numpad_logout_exit");

        yesNoConfirmPopup = PopupsFactory.getInstance().getYesNoConfirmDialog(
                message,
                R.string("conf_dialog_ok"),
                R.string("conf_dialog_cancel"),
                confirmCallback
        );
        // The popup is shown at its own current X and Y.
        yesNoConfirmPopup.show(Main.getInstance().getMainStage(), yesNoConfirmPopup.getX(), yesNoConfirmPopup.getY());
    }

    /**
     * Built as a field initializer, so it exists before any popup does. It reads yesNoConfirmPopup
     * only when invoked, after showExitConfirmDialog has assigned it.
     */
    private final DialogCallback<Integer> confirmCallback = new DialogCallback<Integer>() {

        @Override
        public void onInputFinish(Integer value) {
            yesNoConfirmPopup.hide();
            // Only CONFIRM_CALLBACK logs out; any other value just closes the popup.
            if(value == ConfirmPopupController.CONFIRM_CALLBACK){
                // The stored user is logged out before the stage closes and the platform exits.
                inst.logout();
                Main.getInstance().getMainStage().close();
                Platform.exit();
            }
        }

        @Override
        public void onInputCancel() {
            yesNoConfirmPopup.hide();
        }
    };


    @Override
    public void onClose() {
        Utils.hidePopupIfNotNull(yesNoConfirmPopup);
    }

}
