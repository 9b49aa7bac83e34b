/*
 * Edits the table font size and color kept in SettingsStorage. setData copies the stored values
 * into the controls. Apply writes them back, saves, runs the apply callback and hides the popup,
 * while cancel only hides it. setPopup and setApplyCallback must be called before the buttons are
 * used.
 */
package com.zaldevik.fx.app.view.dialogs.popups;

import com.zaldevik.fx.app.settings.SettingsStorage;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.stage.Popup;
import javafx.util.Callback;

public class TableFontSettingsController implements Initializable {

    @FXML
    private ChoiceBox<Integer> fontSize;
    @FXML
    private ToggleGroup colorGroup;
    @FXML
    private ToggleButton white_box;
    @FXML
    private ToggleButton black_box;

    private Popup popup;
    private Callback<Void, Void> applyCallback;

    public void setApplyCallback(Callback<Void, Void> applyCallback) {
        this.applyCallback = applyCallback;
    }

    public void setData() {
        fontSize.getSelectionModel().select(SettingsStorage.getInstance().getTableFontSize());
        int color = SettingsStorage.getInstance().getTableFontColor();
        // Color codes are the toggles' user data set in initialize (black 1, white 2); a stored
        // code matching neither leaves both unselected.
        black_box.setSelected(black_box.getUserData().equals(color));
        white_box.setSelected(white_box.getUserData().equals(color));
    }

    @FXML
    private void onApply() {
        SettingsStorage.getInstance().setTableFontSize(fontSize.getValue());
        // With no toggle selected the stored color becomes 0.
        SettingsStorage.getInstance().setTableFontColor(colorGroup.getSelectedToggle() == null ? 0 : (int) colorGroup.getSelectedToggle().getUserData());
        SettingsStorage.getInstance().save();
        applyCallback.call(null);
        popup.hide();
    }

    @FXML
    private void onCancel() {
        popup.hide();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        white_box.setUserData(2);
        black_box.setUserData(1);
    }

    public void setPopup(Popup popup) {
        this.popup = popup;
    }
}
