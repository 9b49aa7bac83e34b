/*
 * The products tab pane loads products_tab_layout.fxml into itself with the shared resource bundle
 * and keeps the controller that the loader created. Every other method hands its work to that
 * controller, so the layout must name a ProductsTabController or the cast fails.
 */
package com.zaldevik.fx.app.view;

import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.fx.app.ResManager;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;

import javafx.fxml.FXMLLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProductsTabView extends BoxyGridPane implements Updatable {
	private static final Logger log = LoggerFactory.getLogger(ProductsTabView.class);

	private ProductsTabController controller;

	public ProductsTabController getController() {
		return controller;
	}

	public ProductsTabView() {
		URL location = getClass().getResource("products_tab_layout.fxml");
		FXMLLoader fxmlLoader = new FXMLLoader(location);
		fxmlLoader.setResources(ResManager.getInstance().getResources());
		fxmlLoader.setRoot(this);
		try {
			fxmlLoader.load();
			controller = (ProductsTabController) fxmlLoader.getController();
		} catch (IOException exception) {
			throw new RuntimeException(exception);
		}
	}

	@Override
	public void update(String... documents) throws ServiceException {
		// Logs the requested document names and then passes them on unchanged; a ServiceException
		// from the controller reaches the caller.
		log.debug("ProductsTabView.update " + Arrays.toString(documents));
		controller.update(documents);
	}

    public void setOrderToListen(long orderId) throws ServiceException {
        controller.setOrderToListen(orderId);
    }

	public void pressHomeButton(){
		controller.pressHomeButton();
	}
}
