package com.zaldevik.fx.app.view;

/**
 * Implemented by views that need to reset their state when closed.
 */
public interface Closeable {
	/**
	 * Called when the view is closed.
	 */
	public void onClose();
}
