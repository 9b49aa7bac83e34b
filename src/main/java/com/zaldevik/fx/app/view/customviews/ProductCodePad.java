/*
 * A pad for entering a product code. It loads ProductCodePad.fxml as its own root, links itself to
 * the ProductCodePadController from the FXML, and forwards key releases to it. When the controller
 * has a full code, it calls handleValue, which passes the code to the value handler. The returned
 * future tells the controller whether the code was accepted.
 */
package com.zaldevik.fx.app.view.customviews;

import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.view.BoxyGridPane;
import com.google.common.base.Function;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.net.URL;

import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.input.KeyEvent;

/**
 * Pad for input code of product.
 */
public class ProductCodePad extends BoxyGridPane {

    private ProductCodePadController controller;
    /**
     * When no handler is set, handleValue returns null, and the controller treats that as an
     * error.
     */
    private Function<String, ListenableFuture<Boolean>> valueHandler; 
 
    public ProductCodePad() {
        URL url = getClass().getResource("ProductCodePad.fxml");
        FXMLLoader fxmlLoader = new FXMLLoader(url);
        fxmlLoader.setResources(ResManager.getInstance().getResources());
        fxmlLoader.setRoot(this);
        try {
			fxmlLoader.load();
			controller = (ProductCodePadController) fxmlLoader.getController();
			// The back-reference must be set before any digit arrives, because a full code calls
			// handleValue through it.
			controller.setProductCodePad(this);
			
			// Key releases reach this handler only when the pad or one of its children has focus.
			setOnKeyReleased(new EventHandler<KeyEvent>() {
				@Override
				public void handle(KeyEvent keyEvent) {
					controller.keyboardKeyReleased(keyEvent.getCode(), keyEvent.getText());
				}
			});
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
    }
    
    ListenableFuture<Boolean> handleValue(String value) {
    	if (getValueHandler() != null) {
    		return getValueHandler().apply(value);
    	}
    	return null;
    }
    
    public Function<String, ListenableFuture<Boolean>> getValueHandler() {
		return valueHandler;
	}
    
    public void setValueHandler(
			Function<String, ListenableFuture<Boolean>> valueHandler) {
		this.valueHandler = valueHandler;
	}
    
}
