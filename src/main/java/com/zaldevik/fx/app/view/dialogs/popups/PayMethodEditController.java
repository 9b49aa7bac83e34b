/*
 * Edits a payment method: a name field plus two checkboxes. The OK button stays disabled while the
 * name is blank, and Enter submits only when OK is enabled. On submit, the values are packed into
 * PayMethodEditData and the callback's verifyInput decides. If it passes, any error popup is
 * hidden and onInputFinish receives the data. If it fails, an error popup with the callback's
 * errorMessage() is anchored to the name field.
 */
package com.zaldevik.fx.app.view.dialogs.popups;

import com.zaldevik.fx.app.Main;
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
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.stage.Popup;

public class PayMethodEditController implements Initializable {
    @FXML
    private GridPane root_gp;
    @FXML
    private Label lbl_header;
    @FXML
    private CustomizedTextField txf_txt;
    @FXML
    private Button btn_ok;
    @FXML
    private CheckBox reqChanges;
    @FXML
    private CheckBox openCashDrawer;
    /**
     * Since this stays false, a blank or whitespace-only name keeps OK disabled.
     */
    private boolean isEmptyInputAllowed = false;

    private InputValidationDialogCallback<PayMethodEditData> callback;

    /**
     * Keeps the last error popup shown so a later successful submit or a cancel can hide it.
     */
    private Popup errorPopup;

    private void initializeTextField(TextField textField) {

        textField.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
                updateOkButtonState(newValue);
            }
        });

        textField.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Enter in the field follows the same rule as the OK button, so a blank name
                // cannot be submitted by keyboard.
                if (!btn_ok.isDisabled())
                    onFinished(event);
            }

        });
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The path is plain concatenation, so getCssPath must end with "/"; "x/" gives
        // "/com/zaldevik/fx/app/resources/x/keyboard.css".
        root_gp.getStylesheets().setAll("/com/zaldevik/fx/app/resources/" + SettingsStorage.getInstance().getCssPath() + "keyboard.css");
        // Adds the listener supplied by the application module's keyboard opener to the scene
        // property, so it is told when the grid is placed in a scene.
        root_gp.sceneProperty().addListener(Main.getApplicationModule().getKeyboardOpener().get());
        initializeTextField(txf_txt);
    }

    public void updateControlsState() {
        // Moves focus to the header and then back to the field, so the field gets a focus change
        // even if it already had focus. Then it selects the text for replacement.
        lbl_header.requestFocus();
        txf_txt.requestFocus();
        txf_txt.selectAll();
        // Needed because setText with an unchanged value fires no change event, so the text
        // listener alone may not refresh OK.
        updateOkButtonState(txf_txt.getText());
    }

    public void setData(PayMethodEditData data) {
        txf_txt.setText(data.name);
        reqChanges.setSelected(data.reqChanges);
        openCashDrawer.setSelected(data.openCashDriver);
    }

    public void setHeaderValue(String headerValue) {
        lbl_header.setText(headerValue);
    }

    public void setCallback(InputValidationDialogCallback<PayMethodEditData> callback) {
        this.callback = callback;
    }

    private void updateOkButtonState(String textFieldValue) {
        // matches() needs the whole string to fit "^\\s*", so only all-whitespace text counts as
        // empty. For example, "   " disables OK, while " a" enables it.
        boolean valueIsEmpty = textFieldValue == null || textFieldValue.isEmpty() || textFieldValue.matches("^\\s*");
        btn_ok.setDisable(valueIsEmpty && !isEmptyInputAllowed);
    }

    private void hideErrorPopup() {
        if (errorPopup != null && errorPopup.isShowing())
            errorPopup.hide();
    }

    @FXML
    private void onFinished(Event event) {
        // Consumes the event so the Enter key or button press does not travel on to parent
        // handlers.
        event.consume();
        // The name is passed untrimmed, so " Cash" reaches verifyInput with its leading space.
        PayMethodEditData payMethodEditData = new PayMethodEditData(txf_txt.getText(), reqChanges.isSelected(), openCashDrawer.isSelected());
        if (callback.verifyInput(payMethodEditData)) {
            hideErrorPopup();
            callback.onInputFinish(payMethodEditData);
        } else {
            errorPopup = PopupUtils.showErrorPopup(callback.errorMessage(), txf_txt);
        }
    }

    @FXML
    private void onCancelButtonPressed(MouseEvent event) {
        event.consume();
        hideErrorPopup();
        callback.onInputCancel();
    }

    /**
     * A mutable carrier used both to fill the dialog (setData) and to return its result.
     * openCashDriver holds the openCashDrawer checkbox state.
     */
    public static class PayMethodEditData {
        public String name;
        public boolean reqChanges;
        public boolean openCashDriver;

        public PayMethodEditData(String name, boolean reqChanges, boolean openCashDriver) {
            this.name = name;
            this.reqChanges = reqChanges;
            this.openCashDriver = openCashDriver;
        }

    }
}
