/*
 * Shows the device-limit-exceeded message as an alert with a single OK button, taking the title
 * and text from the resource bundle; show returns only after the user closes the dialog.
 */
package com.zaldevik.fx.app.initialization.dialogs;

import com.zaldevik.bl.ResourcesFacade;
import com.zaldevik.fx.app.DeviceLimitExceededInterface;

public class FxDeviceLimitExceededInterface implements DeviceLimitExceededInterface {
    private final AlertDialogs alertDialogs;
    private final ResourcesFacade resources;

    public FxDeviceLimitExceededInterface(AlertDialogs alertDialogs, ResourcesFacade resources) {
        this.alertDialogs = alertDialogs;
        this.resources = resources;
    }

    @Override
    public void show() {
        alertDialogs.showAndWait(resources.string("device_limit_exceeded.title"), resources.string("device_limit_exceeded.content"));
    }
}
