/*
 * Loads NotificationsDialog.fxml with this pane as root and keeps the NotificationsPopupController
 * that the FXML creates. Any load failure is rethrown as a RuntimeException.
 */
package com.zaldevik.fx.app.view.customviews;

import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.view.BoxyGridPane;
import com.zaldevik.fx.app.view.dialogs.popups.NotificationsPopupController;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;

public class NotificationsView extends BoxyGridPane {
	
	private NotificationsPopupController controller;

	public NotificationsView() {
	    URL url = getClass().getResource("NotificationsDialog.fxml");
	    FXMLLoader fxmlLoader = new FXMLLoader(url);
	    fxmlLoader.setResources(ResManager.getInstance().getResources());
	    fxmlLoader.setRoot(this);
	    try {
			fxmlLoader.load();
			// No controller is set before load, so this is the instance FXMLLoader built from the
			// FXML.
			controller = fxmlLoader.getController();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
