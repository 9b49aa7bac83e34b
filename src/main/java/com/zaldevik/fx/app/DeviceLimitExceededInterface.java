/*
 * Declares a single show action for a device-limit-exceeded display.
 */
package com.zaldevik.fx.app;

public interface DeviceLimitExceededInterface {

    public void show();

}
