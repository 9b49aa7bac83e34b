/*
 * Reports which of two actions the user picked, NEW_QUESTION (0) or SELECT_QUESTION (1), or a
 * cancel, through the DialogCallback given to setCallback. Each handler does nothing while no
 * callback is set, so the popup's buttons are harmless before wiring.
 */
package com.zaldevik.fx.app.view.dialogs.popups;

import com.zaldevik.fx.app.view.dialogs.DialogCallback;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;

public class QuestActionPopupController implements Initializable {
    static int NEW_QUESTION = 0;
    static int SELECT_QUESTION = 1;

    private DialogCallback<Integer> callback;

    public void setCallback(DialogCallback<Integer> callback) {
        this.callback = callback;
    }

    @FXML
    private void onNew() {
        if(callback != null)
            callback.onInputFinish(NEW_QUESTION);
    }

    @FXML
    private void onSelect() {
        if(callback != null)
            callback.onInputFinish(SELECT_QUESTION);
    }

    @FXML
    private void onCancel() {
        if(callback != null)
            callback.onInputCancel();
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {

    }
}
