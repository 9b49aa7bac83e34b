/*
 * Controller for a one-line text popup that works as either a plain or a password field.
 * actual_txt points at whichever field setPasswordMode made visible and enabled, so setText and
 * updateControlsState act on that one; initialize starts in plain mode. Typing updates the OK
 * button, and OK or Enter passes the text to the callback's verifyInput, which decides between
 * onInputFinish and an error popup anchored at the field. The callback must be set before OK or
 * cancel is used.
 */
package com.zaldevik.fx.app.view.dialogs.popups;

import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.controls.CustomizedPasswordField;
import com.zaldevik.fx.app.controls.CustomizedTextField;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.utils.PopupUtils;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.stage.Popup;

public class UserInputPopupController implements Initializable {

    @FXML
    private GridPane root_gp;

    @FXML
    private Label lbl_header;

    @FXML
    private CustomizedPasswordField pwf_txt;

    @FXML
    private CustomizedTextField txf_txt;

    @FXML
    private Button btn_ok;

    private TextField actual_txt;

    private boolean isEmptyInputAllowed;
    private InputValidationDialogCallback<String> callback;
    /**
     * Kept so that a later success or cancel can close the last error shown.
     */
    private Popup errorPopup;


    private void initializeTextField(final TextField textField) {
        textField.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
                updateOkButtonState(newValue);
            }
        });
        // Enter follows the same path as OK, but only while OK is enabled.
        textField.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (!btn_ok.isDisabled()) {
                    onFinished(event);
                }
            }
        });
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        root_gp.getStylesheets().add(SettingsStorage.getInstance().getCssPath() + "keyboard.css");

        root_gp.sceneProperty().addListener(Main.getApplicationModule().getKeyboardOpener().get());

        initializeTextField(pwf_txt);
        initializeTextField(txf_txt);

        setPasswordMode(false);
    }

    public void updateControlsState() {
        // Focus goes to the header first so the field gains focus anew even if it already had it;
        // then its text is selected.
        lbl_header.requestFocus();
        actual_txt.requestFocus();
        actual_txt.selectAll();

        updateOkButtonState(actual_txt.getText());
    }

    public void setPasswordMode(boolean passwordMode) {
        if (passwordMode) {
            txf_txt.setVisible(false);
            txf_txt.setDisable(true);
            actual_txt = pwf_txt;
        } else {
            pwf_txt.setVisible(false);
            pwf_txt.setDisable(true);
            actual_txt = txf_txt;
        }
        actual_txt.setVisible(true);
        actual_txt.setDisable(false);
    }

    public void setText(String text) {
        actual_txt.setText(text);
    }

    public void setHeaderValue(String headerValue) {
        lbl_header.setText(headerValue);
    }

    public void setEmptyInputAllowed(boolean isEmptyInputAllowed) {
        this.isEmptyInputAllowed = isEmptyInputAllowed;
    }

    public void setCallback(InputValidationDialogCallback<String> callback) {
        this.callback = callback;
    }

    private void updateOkButtonState(String textFieldValue) {
        // matches needs the whole string to fit, so "^\\s*" is true only for blank text: "  "
        // counts as empty, " a" does not. Such input disables OK unless empty input is allowed.
        boolean valueIsEmpty = textFieldValue == null || textFieldValue.isEmpty() || textFieldValue.matches("^\\s*");
        btn_ok.setDisable(valueIsEmpty && !isEmptyInputAllowed);
    }

    private void hideErrorPopup() {
        if (errorPopup != null && errorPopup.isShowing()) {
            errorPopup.hide();
        }
    }

    @FXML
    private void onFinished(Event event) {
        event.consume();
        String input = actual_txt.getText();
        // A failed check leaves the popup open and replaces errorPopup with the newly shown one.
        if (callback.verifyInput(input)) {
            hideErrorPopup();
            callback.onInputFinish(input);
        } else {
            errorPopup = PopupUtils.showErrorPopup(callback.errorMessage(), actual_txt);
        }
    }

    @FXML
    private void onCancelButtonPressed(MouseEvent event) {
        event.consume();
        hideErrorPopup();
        callback.onInputCancel();
    }
}
