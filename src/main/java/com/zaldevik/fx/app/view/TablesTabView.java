/*
 * The tables tab pane, marked ForceUpdatable, loads tables_tab_layout.fxml into itself and keeps
 * the controller that the loader created. It forwards updates, active-table changes and directly
 * supplied orders to that controller, logging updates and order insertions at debug level.
 */
package com.zaldevik.fx.app.view;

import com.zaldevik.bl.beans.Order;
import com.zaldevik.fx.app.ResManager;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;

import javafx.fxml.FXMLLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TablesTabView extends BoxyGridPane implements ForceUpdatable {
	private static final Logger log = LoggerFactory.getLogger(TablesTabView.class);

	private TablesTabController controller;

	public TablesTabView() {
		URL location = getClass().getResource("tables_tab_layout.fxml");
		FXMLLoader fxmlLoader = new FXMLLoader(location);
		fxmlLoader.setResources(ResManager.getInstance().getResources());
		fxmlLoader.setRoot(this);
		try {
			fxmlLoader.load();
			controller = (TablesTabController) fxmlLoader.getController();
		} catch (IOException exception) {
			throw new RuntimeException(exception);
		}
	}
	
	/**
	 * Orders given here reach the controller's table matrix without going through update; the
	 * whole varargs array is passed on.
	 */
	public void addOrderToTableMatrix(Order ...liveOrder) {
		log.debug("Adding orders via special mechanism");
		controller.addOrdersToTableMatrix(liveOrder);
	}

	@Override
	public void update(String... documents) {
		log.debug("TablesTabView.update " + Arrays.toString(documents));
		controller.update(documents);
	}

	public void setActiveTable(int table) {
		controller.setActiveTable(table);
	}
	
	/**
	 * Exposes the controller so callers can reach members that this view does not forward.
	 */
	public TablesTabController getController() {
		return controller;
	}

}
