/*
 * Numeric keypad popup with a decimal point for entering a price. Digit presses append to a
 * string, and OK parses it and passes the value to the callback in hundredths. Callers prepare it
 * through resetPopup, setInputValue or setPresetItem, the title and error setters, and
 * setInputShield. That last setter masks the display with '*' while the real digits are kept. The
 * clearOnTyping flag lets the first digit replace a preset instead of extending it.
 */
package com.zaldevik.fx.app.view.dialogs.popups;

import com.zaldevik.bl.FormatterUtils;
import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.utils.Utils;
import com.zaldevik.fx.app.view.dialogs.DialogCallback;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.stage.Popup;

public class DotNumpadPopupController implements Initializable {

    // callback to the caller of the popup
    private DialogCallback callback;
    // shielding symbol.
    private static final String SHIELD_SYMBOL = "*";
    // application form's UI controls.
    @FXML
    private GridPane root;
    @FXML
    private Label input_line;
    @FXML
    private Label error_line;
    @FXML
    private Label titleLine1;
    @FXML
    private Label titleLine2;
    
    @FXML
    private Button btn_one;
    @FXML
    private Button btn_two;
    @FXML
    private Button btn_three;
    @FXML
    private Button btn_four;
    @FXML
    private Button btn_five;
    @FXML
    private Button btn_six;
    @FXML
    private Button btn_seven;
    @FXML
    private Button btn_eight;
    @FXML
    private Button btn_nine;
    @FXML
    private Button btn_cancel;
    @FXML
    private Button btn_dot;
    @FXML
    private Button btn_zero;
    @FXML
    private Button btn_back;
    @FXML
    private Button btn_ok;

    /**
     * Holds the digits and points exactly as pressed; OK parses this string, not the label, since
     * the label may show only '*' characters.
     */
    private String enteredValuevalue;
    private boolean inputShield;

    private Popup confirmPopup;
    
    /**
     * One-shot flag: the next digit replaces the whole value, and the flag then turns itself off.
     */
    private boolean clearOnTyping = false;

    /**
     * Uses the same ratio-based resizing as DiscountPopupController: values 10 and 12 set fixed
     * preferred sizes.
     */
    public void initialize(URL location, ResourceBundle resources) {
        switch (Utils.calculateRatio(Main.getInstance())) {
            case 10:
                root.setPrefHeight(400.0);
                root.setPrefWidth(350.0);
                break;
            case 12:
                root.setPrefWidth(450.0);
                break;
            default:
                break;
        }
    }

    /**
     * Clears the value, labels and masking; clearOnTyping is left as it was.
     */
    public void resetPopup() {
        enteredValuevalue = "";
        input_line.setText("");
        error_line.setVisible(false);
        error_line.setText("");
        titleLine1.setText("");
        titleLine1.setVisible(false);
        titleLine2.setText("");
        titleLine2.setVisible(false);
        setInputShield(false);
    }

    @FXML
    private void onNumButtonPressed(MouseEvent event) {
        Button b = (Button) event.getSource();
        
        if (clearOnTyping) {
            clearOnTyping = false;
            enteredValuevalue = b.getText();
        } else
            enteredValuevalue += b.getText();
        
        error_line.setVisible(false);
        if (inputShield) {
            // In masked mode one '*' is appended per key press, so the label length follows the
            // number of keys pressed without showing them.
            input_line.setText(input_line.getText() + DotNumpadPopupController.SHIELD_SYMBOL);
        } else {
            input_line.setText(enteredValuevalue);
        }
    }

    @FXML
    private void onFunctionalButtonPressed(MouseEvent event) {
        Button b = (Button) event.getSource();
        if (b.getId().equals("btn_ok")) {
            try {
                // Converts to hundredths with rounding; e.g. "12.34" gives 1233.9999999999998
                // before rounding and 1234 after. Math.round saturates at Long.MAX_VALUE, and such
                // a value is not reported.
                double result = Double.parseDouble(enteredValuevalue);
                if (Math.round(result * 100) < Long.MAX_VALUE)
                    callback.onInputFinish(Math.round(result * 100));
            } catch (NumberFormatException e) {
                // An empty value, a lone "." or a second point makes parsing fail, and the
                // resource error text is shown instead.
                setErrorText(ResManager.getInstance().getResources()
                        .getString("prd_products_custom_price_popup_error"));
            }
        } else if (b.getId().equals("btn_cancel")) {
            if (confirmPopup != null && confirmPopup.isShowing()) {
                confirmPopup.hide();
            }
            callback.onInputCancel();
        } else if (b.getId().equals("btn_back")) {
            if (confirmPopup != null && confirmPopup.isShowing()) {
                confirmPopup.hide();
            }
            // Deleting also hides any error shown for the previous value.
            delLastChar();
            error_line.setVisible(false);
        }
    }

    // callback method for the upper GUI
    public void setErrorText(String errorText) {
        error_line.setVisible(true);
        error_line.setText(errorText);
    }

    public void showError() {
        error_line.setVisible(true);
    }

    public void setFirstLevelTitle(String firstLevelTitle) {
        titleLine1.setText(firstLevelTitle);
        titleLine1.setVisible(true);
    }

    public void addFirstLevelTitleStyle(String style) {
        titleLine1.getStyleClass().add(style);
    }

    public void removeFirstLevelTitleStyle(String style) {
        titleLine1.getStyleClass().remove(style);
    }

    public void setSecondLevelTitle(String secondLevelTitle) {
        titleLine2.setText(secondLevelTitle);
        titleLine2.setVisible(true);
    }

    public void addSecondLevelTitleStyle(String style) {
        titleLine2.getStyleClass().add(style);
    }

    public void removeSecondLevelTitleStyle(String style) {
        titleLine2.getStyleClass().remove(style);
    }

    /**
     * Presets the entered value and hides the error and second title line
     */
    public void setInputValue(String presetValue) {
        // Only the error line and the second title line are hidden; the first title stays as it
        // was set.
        hideTitles();
        this.enteredValuevalue = presetValue;
        input_line.setText(this.enteredValuevalue);
    }

    public void setInputShield(boolean flag) {
        inputShield = flag;
    }

    private void delLastChar() {
        // Does nothing on an empty value; otherwise it trims the label too, relying on the label
        // holding one character per entered character.
        if (this.enteredValuevalue.length() >= 1) {
            enteredValuevalue = enteredValuevalue.substring(0, enteredValuevalue.length() - 1);
            input_line.setText(input_line.getText().substring(0, input_line.getText().length() - 1));
        }
    }

    public void setCallback(DialogCallback callback) {
        this.callback = callback;
    }

    /**
     * Sets the disabled state of the digit, cancel, back and OK buttons together.
     */
    public void disableAll(boolean flag) {
        btn_one.setDisable(flag);
        btn_two.setDisable(flag);
        btn_three.setDisable(flag);
        btn_four.setDisable(flag);
        btn_five.setDisable(flag);
        btn_six.setDisable(flag);
        btn_seven.setDisable(flag);
        btn_eight.setDisable(flag);
        btn_nine.setDisable(flag);
        btn_cancel.setDisable(flag);
        btn_zero.setDisable(flag);
        btn_back.setDisable(flag);
        btn_ok.setDisable(flag);
    }

    private void hideTitles() {
        error_line.setVisible(false);
        titleLine2.setVisible(false);
    }

    public void setPresetItem(long itemPassed) {
        // The preset arrives in minor units and is shown in major units via
        // FormatterUtils.formatReportPrice; e.g. 1250 becomes 12.5 before formatting. Zero gives
        // an empty value, so typing starts fresh.
        enteredValuevalue = itemPassed == 0 ? "" : FormatterUtils.formatReportPrice((double)itemPassed / 100);
        input_line.setText(this.enteredValuevalue);
    }

    public void setClearOnTyping(boolean clearOnTyping) {
        this.clearOnTyping = clearOnTyping;
    }
}
