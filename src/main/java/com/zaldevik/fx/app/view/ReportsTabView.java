/*
 * Loads reports_tab_layout.fxml into itself and passes document updates and close notifications
 * straight to the ReportsTabController that the loader created.
 */
package com.zaldevik.fx.app.view;

import com.zaldevik.fx.app.ResManager;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;

public class ReportsTabView extends BoxyGridPane implements Updatable, Closeable {

	private ReportsTabController controller;

	public ReportsTabView() {
		URL location = getClass().getResource("reports_tab_layout.fxml");
		FXMLLoader fxmlLoader = new FXMLLoader(location);
		fxmlLoader.setResources(ResManager.getInstance().getResources());
		fxmlLoader.setRoot(this);
		try {
			fxmlLoader.load();
			controller = (ReportsTabController) fxmlLoader.getController();
		} catch (IOException exception) {
			throw new RuntimeException(exception);
		}
	}

	@Override
	public void update(String... documents) {
		// Document names pass through as given; unlike the products tab, no ServiceException is
		// declared.
		controller.update(documents);
	}

	/**
	 * The controller's close handling runs only through this forwarding call.
	 */
	@Override
	public void onClose() {
		controller.onClose();
	}
}
