/*
 * Dialog that edits a table's name, seat count and sticky flag and reports a new TableProperty
 * through the callback. setValues fills the fields. Enter or the finish action checks the seat
 * count and either calls onInputFinish or shows a limit message, while Escape or cancel calls
 * onInputCancel. Both do nothing while no callback is set.
 */
package com.zaldevik.fx.app.view.dialogs.popups;

import com.zaldevik.bl.beans.TableProperty;
import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.controls.CustomizedTextField;
import com.zaldevik.fx.app.resources.R;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.utils.CommonFx;
import com.zaldevik.fx.app.view.dialogs.DialogCallback;

import java.net.URL;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.stage.Popup;

public class TablesNamePopupController implements Initializable {
    private static final int SEATS_LIMIT = 30;

    @FXML
    private CustomizedTextField txf_txt;
    @FXML
    private CustomizedTextField count_seats;
    @FXML
    private Label label_seats;
    @FXML
    private GridPane rootNode;
    @FXML
    private CheckBox chk_sticky;

    private DialogCallback<TableProperty> callback;

    public void setCallback(DialogCallback<TableProperty> callback) {
        this.callback = callback;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        rootNode.sceneProperty().addListener(Main.getApplicationModule().getKeyboardOpener().get());

        final boolean showSeats = SettingsStorage.getInstance().isTableSeatingEnable();
        // setManaged(false) also takes the hidden seat controls out of layout, so they leave no
        // gap.
        label_seats.setManaged(showSeats);
        label_seats.setVisible(showSeats);
        count_seats.setManaged(showSeats);
        count_seats.setVisible(showSeats);
        CommonFx.installPriceTextFormatter(count_seats);

        rootNode.addEventHandler(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                switch (event.getCode()) {
                    case ESCAPE:
                        onCancelButtonPressed();
                        break;
                    case ENTER:
                        onFinished();
                        break;
                }
            }
        });
    }


    public void setValues(TableProperty tableProperty) {
        // Null falls back to the defaults of a fresh TableProperty.
        if (tableProperty == null) tableProperty = new TableProperty();
        txf_txt.setText(tableProperty.getName());
        count_seats.setText(String.valueOf(tableProperty.getCountSeats()));
        chk_sticky.setSelected(tableProperty.isSticky());
    }

    @FXML
    private void onCancelButtonPressed() {
        if (callback != null) {
            callback.onInputCancel();
        }
    }

    @FXML
    private void onFinished() {
        if (callback != null) {
            try {
                // Only counts up to 30 are accepted. Example: "31" shows the limit popup, while
                // "abc" or an empty field throws NumberFormatException and clears the field; in
                // both cases the callback is not called.
                int count = Integer.valueOf(count_seats.getText());
                if (count <= SEATS_LIMIT) {
                    TableProperty value = new TableProperty(txf_txt.getText(), Integer.valueOf(count_seats.getText()), chk_sticky.isSelected());
                    callback.onInputFinish(value);
                } else {
                    showLimitMessage();
                }
            } catch (NumberFormatException ex) {
                count_seats.setText("");
            }
        }
    }

    private void showLimitMessage() {
        String errorText = MessageFormat.format(R.string("seats_limit"), SEATS_LIMIT);
        double width = 250;
        double height = label_seats.getHeight();
        // Screen position is the window origin plus the label's layout offset, moved down by the
        // label's height so the message sits just under it; the popup's height matches the
        // label's.
        double x = rootNode.getScene().getWindow().getX() + label_seats.getLayoutX();
        double y = rootNode.getScene().getWindow().getY() + label_seats.getLayoutY() + height;
        Popup errorPopup = PopupsFactory.getInstance().getErrorPopUpLabel(errorText, width, height);

        errorPopup.show(count_seats, x, y);
        errorPopup.setAutoHide(true);
    }

    /**
     * Moves focus to the root node so neither text field keeps it.
     */
    public void resetFocus() {
        rootNode.requestFocus();
    }
}
