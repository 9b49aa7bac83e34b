/*
 * Controller for overlay.fxml that holds the injected grid and label, sets the grid's preferred
 * size, and reads or replaces the label text.
 */
package com.zaldevik.fx.app.view;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

public class OverlayController implements Initializable {
    @FXML
    private GridPane rootPane;
    @FXML
    private Label lblMessage;

    /**
     * Nothing needs setting up here; the loader has already filled the injected fields by the time
     * it calls this.
     */
    @Override
    public void initialize(URL fxmlFileLocation, ResourceBundle resources) {
    }

    public void setWidth(int width) {
    	rootPane.setPrefWidth(width);
    }
    public void setHeight(int height) {
    	rootPane.setPrefHeight(height);
    }
    public void setMessage(String message) {
        lblMessage.textProperty().setValue(message);
    }

    public String getMessage() {
        return lblMessage.textProperty().getValue();
    }
}
