/*
 * Loads MyHours.fxml with this GridPane as its root and applies a theme stylesheet. It keeps the
 * controller that the FXML creates, since none is set here, and passes user data and a dialog
 * callback straight to it.
 */
package com.zaldevik.fx.app.view.customviews;

import com.zaldevik.bl.beans.User;
import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.view.dialogs.DialogCallback;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.GridPane;

public class MyHoursView extends GridPane {

	private MyHoursController controller;
	
	public MyHoursView() {
		URL url = getClass().getResource("MyHours.fxml");
		FXMLLoader fxmlLoader = new FXMLLoader(url);
		fxmlLoader.setResources(ResManager.getInstance().getResources());
		fxmlLoader.setRoot(this);
		try {
			fxmlLoader.load();
			// The stylesheet path is built by plain concatenation, so the value from getCssPath
			// must carry its own trailing separator.
			getStylesheets().setAll("/com/zaldevik/fx/app/resources/" + SettingsStorage.getInstance().getCssPath() + "clocks_tab/my_hours.css");
			controller = fxmlLoader.getController();
		} catch (IOException exception) {
			// A failed load aborts construction, so setData and setCallback below never run
			// against a null controller.
			throw new RuntimeException(exception);
		}
	}

	public void setData(User user) {
		controller.setData(user);
	}

	public void setCallback(DialogCallback callback) {
		controller.setCallback(callback);
	}
}
