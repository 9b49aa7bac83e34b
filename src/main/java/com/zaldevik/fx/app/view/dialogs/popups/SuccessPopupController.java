/*
 * Shows a message in a popup whose root box can be pinned to a fixed size: setHeight and setWidth
 * set the minimum, maximum and preferred values alike, so layout cannot stretch or shrink it.
 */
package com.zaldevik.fx.app.view.dialogs.popups;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

public class SuccessPopupController implements Initializable {

    @FXML
    private Label message_label;
    @FXML
    private HBox root_gp;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // nothing to do here
    }

    public void setMessage(String message) {
        message_label.setText(message);
    }

    public void setHeight(double value){
        root_gp.setMinHeight(value);
        root_gp.setMaxHeight(value);
        root_gp.setPrefHeight(value);
    }

    public void setWidth(double value){
        root_gp.setMinWidth(value);
        root_gp.setMaxWidth(value);
        root_gp.setPrefWidth(value);
    }
}
