/*
 * Presents startup questions and warnings as JavaFX dialogs through AlertDialogs, with all texts
 * looked up by key in the resource bundle. Plain warnings go through showAndWait, which offers a
 * single OK button. Yes-or-no questions build a YES button and a NO button, show them with
 * showDialogUntilClosed, and report true only when the returned button equals the YES one. The PIN
 * request uses a text input dialog and turns the entry into a PinCode using the time provider.
 * Each method blocks its caller until the dialog is closed.
 */
package com.zaldevik.fx.app.initialization.dialogs;

import com.zaldevik.bl.ResourcesFacade;
import com.zaldevik.bl.service.http.security.PinCode;
import com.zaldevik.bl.util.time.TimeProvider;
import com.zaldevik.fx.app.initialization.InitializationDialogs;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

/**
 * {@link InitializationDialogs} implementation for displaying JavaFX dialog boxes.
 */
public class FxInitializationDialogs implements InitializationDialogs {
    private final AlertDialogs alertDialogs;
    private final ResourcesFacade resources;
    /**
     * Used only when parsing an entered PIN code.
     */
    private final TimeProvider timeProvider;

    public FxInitializationDialogs(AlertDialogs alertDialogs, ResourcesFacade resources, TimeProvider timeProvider) {
        this.alertDialogs = alertDialogs;
        this.resources = resources;
        this.timeProvider = timeProvider;
    }

    @Override
    public boolean showCantCommunicateWithLoginServer() {
        ButtonType tryAgain = new ButtonType(resources.string("initialization.dialogs.cantlogin.retry"), ButtonBar.ButtonData.YES);
        ButtonType closeBoxy = new ButtonType(resources.string("initialization.dialogs.cantlogin.close"), ButtonBar.ButtonData.NO);
        // Closing the window without a button press, or choosing the NO button, yields false,
        // since equals on the YES button is false for null and for the other button.
        return tryAgain.equals(
                alertDialogs.showDialogUntilClosed(
                        resources.string("initialization.dialogs.cantlogin.title"),
                        resources.string("initialization.dialogs.cantlogin.content"),
                        tryAgain,
                        closeBoxy)
        );
    }

    @Override
    public void showLowDiskSpaceDialog() {
        alertDialogs.showAndWait(resources.string("initialization.dialogs.lowdisk.title"), resources.string("initialization.dialogs.lowdisk.content"));
    }

    @Override
    public void showUsernameAndPasswordIncorrectDialog() {
        alertDialogs.showAndWait(resources.string("initialization.dialogs.invalid_credentials.title"), resources.string("initialization.dialogs.invalid_credentials.content"));
    }

    @Override
    public boolean requestSetAsServer() {
        // Same yes-or-no pattern as the retry question above: true only when the user picks the
        // set-as-server button.
        ButtonType setAsServer = new ButtonType(resources.string("initialization.dialogs.setmaster.button.yes"), ButtonBar.ButtonData.YES);
        ButtonType closeBoxy = new ButtonType(resources.string("initialization.dialogs.setmaster.button.no"), ButtonBar.ButtonData.NO);
        return setAsServer.equals(
                alertDialogs.showDialogUntilClosed(
                        resources.string("initialization.dialogs.setmaster.title"),
                        resources.string("initialization.dialogs.setmaster.content"),
                        setAsServer,
                        closeBoxy)
        );
    }

    @Override
    public boolean requestRetryConnectionToCloudService() {
        // True only for the retry button; the other button's label comes from the exit key.
        ButtonType retryConnection = new ButtonType(resources.string("initialization.dialogs.cloud_disconnected.button.retry"), ButtonBar.ButtonData.YES);
        ButtonType closeBoxy = new ButtonType(resources.string("initialization.dialogs.cloud_disconnected.button.exit"), ButtonBar.ButtonData.NO);
        return retryConnection.equals(
                alertDialogs.showDialogUntilClosed(
                        resources.string("initialization.dialogs.cloud_disconnected.title"),
                        resources.string("initialization.dialogs.cloud_disconnected.content"),
                        retryConnection,
                        closeBoxy)
        );
    }

    @Override
    public boolean showUnableToAccessCouchDbDialog(boolean isPrivilegedUser) {
        ButtonType tryAgain = new ButtonType(resources.string("initialization.dialogs.couch_inaccessible.retry"), ButtonBar.ButtonData.YES);
        ButtonType closeBoxy = new ButtonType(resources.string("initialization.dialogs.couch_inaccessible.close"), ButtonBar.ButtonData.NO);
        // Only the body text depends on the caller's privilege flag; the title and buttons are the
        // same for both kinds of user.
        String content = isPrivilegedUser ?
                resources.string("initialization.dialogs.couch_inaccessible.content_privileged") :
                resources.string("initialization.dialogs.couch_inaccessible.content_standard");
        return tryAgain.equals(
                alertDialogs.showDialogUntilClosed(
                        resources.string("initialization.dialogs.couch_inaccessible.title"),
                        content,
                        tryAgain,
                        closeBoxy)
        );
    }

    @Override
    public boolean requestRetryFindMaster() {
        // True only for the retry button; closing the dialog counts as declining another search.
        ButtonType retryFind = new ButtonType(resources.string("initialization.dialogs.master_not_found.button.retry"), ButtonBar.ButtonData.YES);
        ButtonType closeBoxy = new ButtonType(resources.string("initialization.dialogs.master_not_found.button.exit"), ButtonBar.ButtonData.NO);
        return retryFind.equals(
                alertDialogs.showDialogUntilClosed(
                        resources.string("initialization.dialogs.master_not_found.title"),
                        resources.string("initialization.dialogs.master_not_found.content"),
                        retryFind,
                        closeBoxy)
        );
    }

    @Override
    public void showServerUpgradeRequired() {
        // The server and client upgrade notices differ only in their resource keys, and neither
        // offers a choice.
        alertDialogs.showAndWait(resources.string("initialization.dialogs.server_upgrade_required.title"), resources.string("initialization.dialogs.server_upgrade_required.content"));
    }

    @Override
    public void showClientUpgradeRequired() {
        alertDialogs.showAndWait(resources.string("initialization.dialogs.client_upgrade_required.title"), resources.string("initialization.dialogs.client_upgrade_required.content"));
    }

    @Override
    public boolean requestUpgradeClient() {
        // Unlike the two notices above, this one asks: true only when the upgrade button is
        // pressed.
        ButtonType upgrade = new ButtonType(resources.string("initialization.dialogs.request_upgrade.upgrade"), ButtonBar.ButtonData.YES);
        ButtonType closeBoxy = new ButtonType(resources.string("initialization.dialogs.request_upgrade.close"), ButtonBar.ButtonData.NO);
        return upgrade.equals(
                alertDialogs.showDialogUntilClosed(
                        resources.string("initialization.dialogs.request_upgrade.title"),
                        resources.string("initialization.dialogs.request_upgrade.content"),
                        upgrade,
                        closeBoxy)
        );
    }

    @Override
    public void showNotAdministrator() {
        alertDialogs.showAndWait(resources.string("initialization.dialogs.not_admin.title"), resources.string("initialization.dialogs.not_admin.content"));
    }

    @Override
    public PinCode requestPinCode() {
        // Blocks until the text dialog closes; the result is null when the user cancels.
        String pinCode = alertDialogs.showTextInputDialog(resources.string("initialization.dialogs.pincode.title"), resources.string("initialization.dialogs.pincode.content"), resources.string("initialization.dialogs.pincode.label"));
        // A null entry means the dialog was cancelled, and null is returned without parsing.
        if (pinCode != null) {
            try {
                return PinCode.parse(pinCode, timeProvider);
            } catch (Throwable t) {
                // Any failure while parsing, of any Throwable type, is printed and turned into a
                // null result, so callers see a bad entry the same way as a cancelled one.
                t.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }
}
