/*
 * Controller for a popup that shows an error message in red text. Its OK button reports a cancel,
 * not a finish, to the callback, which must be set before the button is pressed.
 */
package com.zaldevik.fx.app.view.dialogs.popups;

import com.zaldevik.fx.app.view.dialogs.DialogCallback;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

public class AccessErrorPopupController implements Initializable {

    private DialogCallback callback;
    @FXML
    private Text txt_error;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Colour is fixed once at load time, and setErrorMsg only changes the text.
        txt_error.setFill(Color.RED);
    }

    public void setCallback(DialogCallback callback) {
        this.callback = callback;
    }

    @FXML
    private void okPressed() {
        callback.onInputCancel();
    }

    public void setErrorMsg(String errorMsg) {
        txt_error.setText(errorMsg);
    }
}
