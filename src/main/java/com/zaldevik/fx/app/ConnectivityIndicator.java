/*
 * Declares three ways to show connectivity: persistent, blinking, or hidden.
 */
package com.zaldevik.fx.app;

import java.util.concurrent.TimeUnit;

public interface ConnectivityIndicator {
	public void showPersistent();
	public void showBlinking(int time, TimeUnit timeUnit);
	public void hide();
}
