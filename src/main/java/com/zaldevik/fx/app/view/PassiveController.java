package com.zaldevik.fx.app.view;

/**
 * Interface for those who are able to notify controller about model changes
 * It is called by model after it's state changes
 */
public interface PassiveController {
		/**
		 * This call is being performed by model when it's state gets changed
		 * Controller should ask model for changes and refresh UI
		 */
    public void onModelChanged();
}
