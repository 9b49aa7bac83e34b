package com.zaldevik.fx.app.view.dialogs;

/**
 * User events callback.
 */
public interface ErrorDialogCallback {
    /**
     * Called when the user presses OK on an ErrorDialog.
     */
    public void onOkClick();
}
