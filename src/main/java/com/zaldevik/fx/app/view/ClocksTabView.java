/*
 * Loads clocks_tab_view.fxml with itself as root and the global resource bundle, then keeps the
 * controller that FXMLLoader creates. Close and update calls go straight to that controller.
 */
package com.zaldevik.fx.app.view;

import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.fx.app.ResManager;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;

public class ClocksTabView extends BoxyGridPane implements Closeable, ForceUpdatable{
	
	private ClocksTabController controller;
	
	public ClocksTabView() {
		URL location = getClass().getResource("clocks_tab_view.fxml");
		FXMLLoader fxmlLoader = new FXMLLoader(location);
		// Use global resources' manager
		fxmlLoader.setResources(ResManager.getInstance().getResources());
		fxmlLoader.setRoot(this);
		try {
			fxmlLoader.load();
		} catch (IOException exception) {
			// A missing or broken FXML file fails construction with an unchecked exception.
			throw new RuntimeException(exception);
		}
		this.controller = (ClocksTabController)fxmlLoader.getController();
	}

	@Override
	public void onClose() {
		this.controller.closeMyHours();
		
	}
	
	@Override
	public void update(String... documents) throws ServiceException {
		controller.update(documents);
	}
}
