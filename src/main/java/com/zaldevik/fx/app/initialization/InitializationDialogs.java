package com.zaldevik.fx.app.initialization;

import com.zaldevik.bl.service.http.security.PinCode;

/**
 * Dialogs shown during startup. Methods that return boolean report the user's choice, and they
 * block until it is made.
 */
public interface InitializationDialogs {

    /**
     * Displays a message that the login server can't be reached during startup.
     * Returns true if the user wants to retry the connection.
     *
     * @return True if we should retry
     */
    boolean showCantCommunicateWithLoginServer();

    /**
     * Show a dialog indicating that the user doesn't have enough disk space to operate POS
     */
    void showLowDiskSpaceDialog();

    /**
     * Shows that provided username and password are incorrect in a dialog
     */
    void showUsernameAndPasswordIncorrectDialog();

    /**
     * Request whether we should become the local server
     *
     * @return True if should become server
     */
    boolean requestSetAsServer();

    /**
     * Request whether to retry connection to cloud service
     *
     * @return True if should retry connect
     */
    boolean requestRetryConnectionToCloudService();

    /**
     * Request that we inform of unable to access couch db
     *
     * @param retryAllowed Whether to allow retrying the connection
     * @return True if should retry connection
     */
    boolean showUnableToAccessCouchDbDialog(boolean retryAllowed);

    /**
     * Should we retry connecting to the server even though it didn't automatically
     * find the server?
     *
     * @return True if should retry
     */
    boolean requestRetryFindMaster();

    void showServerUpgradeRequired();

    /**
     * Unlike showServerUpgradeRequired, this has a request counterpart, requestUpgradeClient,
     * which returns the user's choice.
     */
    void showClientUpgradeRequired();

    boolean requestUpgradeClient();

    void showNotAdministrator();

    /**
     * Asks the user for a PIN during startup.
     */
    PinCode requestPinCode();
}
