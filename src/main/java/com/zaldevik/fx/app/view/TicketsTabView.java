/*
 * Loads tickets_tab_layout.fxml into itself and forwards refresh and order-table reset requests to
 * the TicketsTabController that the loader created.
 */
package com.zaldevik.fx.app.view;

import com.zaldevik.fx.app.ResManager;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;

public class TicketsTabView extends BoxyGridPane implements Updatable {

	private TicketsTabController controller;

	public TicketsTabView() {
		URL location = getClass().getResource("tickets_tab_layout.fxml");
		FXMLLoader fxmlLoader = new FXMLLoader(location);
		fxmlLoader.setResources(ResManager.getInstance().getResources());
		fxmlLoader.setRoot(this);
		try {
			fxmlLoader.load();
			controller = (TicketsTabController) fxmlLoader.getController();
		} catch (IOException exception) {
			throw new RuntimeException(exception);
		}
	}

	@Override
	public void update(String... documents) {
		// The document names are ignored: the controller refreshes with no arguments, whatever was
		// requested.
		controller.update();
	}
	
	/**
	 * Rebuilds the order table through the controller's setupOrdersTable.
	 */
	public void ResetOrderTable(){
	    controller.setupOrdersTable();
    }

	public TicketsTabController getController(){
		return this.controller;
	}

}
