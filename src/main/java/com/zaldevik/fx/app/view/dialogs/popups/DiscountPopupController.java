/*
 * Numeric keypad popup for entering an order discount, either as a percentage or as an amount in
 * major currency units, chosen by a radio toggle group. Callers first call setInputValue with a
 * preset percentage and the order total in minor units. That call converts the preset into the
 * current mode and redraws the labels. Each key press builds a candidate string, which is kept
 * only if it converts to a percentage between 0 and 100. Switching mode rewrites the typed value
 * in the other unit, and OK always hands the callback a percentage.
 */
package com.zaldevik.fx.app.view.dialogs.popups;

import com.zaldevik.bl.FormatterUtils;
import com.zaldevik.bl.beans.Order;
import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.utils.Utils;
import com.zaldevik.fx.app.view.dialogs.DialogCallback;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;

public class DiscountPopupController implements Initializable {

    public interface DiscountCallBack extends DialogCallback<Double> {
    }

    /**
     * Receives the percentage on OK, or a cancel; it must be set before any functional button is
     * pressed.
     */
    private DiscountCallBack callback;

    // application form UI controls
    @FXML
    private GridPane root;
    @FXML
    private Label input_line;
    @FXML
    private Label error_line;
    @FXML
    private Label header_title;
    @FXML
    private Label titleLine1;
    @FXML
    private Label titleLine2;
    @FXML
    private Label titleLine3;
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
    private Button btn_zero;
    @FXML
    private Button btn_back;
    @FXML
    private Button btn_ok;
    @FXML
    private Button btn_point;
    @FXML
    private ToggleGroup typeDiscountGroup;
    @FXML
    private RadioButton rb_percent;

    // entered discount value as typed
    private String raw_value;

    // the total order's value (in minor currency units)
    private Long totalValue;

    // popup's title
    private final String HEADER_PERC = ResManager.getInstance().getResources().getString("dialog_discount_header");
    private final String HEADER_ABS = ResManager.getInstance().getResources().getString("dialog_discount_header_abs");
    // popup's helpful text (title lines)
    private final String TITLELINE1 = ResManager.getInstance().getResources().getString("dialog_discount_line1");
    private final String TITLELINE2 = ResManager.getInstance().getResources().getString("dialog_discount_line2");
    private final String TITLELINE3 = ResManager.getInstance().getResources().getString("dialog_discount_line3");

    /**
     * When true, the popup edits a discount with no order figures: setInputValue hides the three
     * title lines and fillView stops refreshing them.
     */
    boolean isSettingsDiscount = false;

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // Percent mode is selected before the listener below is attached, so this first selection
        // triggers no unit conversion while raw_value and totalValue are still unset.
        this.rb_percent.setSelected(true);
        typeDiscountGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
            @Override
            public void changed(ObservableValue<? extends Toggle> observableValue, Toggle toggle, Toggle t1) {

                // By the time this runs, isPercents() already reports the new mode, so
                // getRawFromPrevious reads raw_value in the old unit and rewrites it in the new
                // one.
                raw_value = getRawFromPrevious();
                fillView();
            }
        });
        // For ratio values 10 and 12 from Utils.calculateRatio the pane gets fixed preferred
        // sizes; any other value keeps the sizes from the FXML.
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
     * Method prepares raw discount value to string for showing on popup.
     *
     * @param percents is a DISCOUNT in PERCENTS
     * @return apt discount in string
     */
    private String getRaw(Double percents) {

        if (isPercents()) {

            return normalize(percents);
        } else {

            // The discount is the total minus the discounted price, in minor units, and dividing
            // by 100.0 gives major units; e.g. if Order.discountedPrice returns 1500 for a total
            // of 2000, the field shows 5.
            return normalize((totalValue - Order.discountedPrice(totalValue, percents)) / 100.0);
        }
    }

    /**
     * Method returns discount value in string depending on selected type
     *
     * @return apt current discount in string
     */
    private String getRawFromPrevious() {

        if (isPercents()) {
            // Switching to percent: the old text is an amount, so it is read with the amount
            // formula (isPercents false).
            return normalize(getPercentDiscount(raw_value, false));
        }

        // Switching to amount: the old text is a percentage, so it is applied to the total and the
        // resulting discount is shown in major units.
        return normalize((totalValue - getDiscountedPrice(raw_value, true)) / 100.0);
    }

    /**
     * Resets the popup to its initial state
     */
    public void resetPopup() {
        // With a zero total, isChecked rejects every amount-mode entry until setInputValue
        // supplies a real total.
        raw_value = "0";
        totalValue = 0L;
        fillView();
    }

    @FXML
    private void onNumButtonPressed(MouseEvent event) {
        Button b = (Button) event.getSource();
        
        // A second decimal point is ignored; the first one is allowed even right after the
        // placeholder zero, giving "0.".
        if (b.getText().equals(".") && this.raw_value.contains(".")) return;
        
        String new_value;

        // The placeholder "0" is replaced by the first digit instead of producing "05".
        if (raw_value.equals("0") && !b.getText().equals(".")) {
            new_value = b.getText();
        } else {
            new_value = raw_value + b.getText();
        }

        // The candidate is kept only if it converts to 0–100 percent, otherwise the press is
        // dropped; e.g. in amount mode with a total of 2000, typing "25" gives 25*100/2000*100 =
        // 125% and is rejected.
        if (isChecked(new_value, isPercents())) {
            this.raw_value = new_value;
            fillView();
        }
    }

    /**
     * Redraws the labels from raw_value, totalValue and the selected mode and hides any earlier
     * error; it runs after every change to raw_value.
     */
    private void fillView() {

        error_line.setVisible(false);
        input_line.setText(raw_value);
        if (isPercents()) {

            header_title.setText(HEADER_PERC + " " + getPercentDiscount(raw_value, isPercents()));
        } else {
            header_title.setText(HEADER_ABS + " " + FormatterUtils.formatPrice(totalValue - getDiscountedPrice(raw_value, isPercents())));
        }
        // The title lines show the order total, the discount amount and the price after discount,
        // all formatted from minor units.
        if (!isSettingsDiscount) {


            long discountedPrice = getDiscountedPrice(raw_value, isPercents());
            titleLine1.setText(TITLELINE1 + " " + FormatterUtils.formatPrice(totalValue));
            titleLine2.setText(TITLELINE2 + " " + FormatterUtils.formatPrice(totalValue - discountedPrice));
            titleLine3.setText(TITLELINE3 + " " + FormatterUtils.formatPrice(discountedPrice));
        }
    }

    /**
     * Method returns the discounted price according to the type of discount
     *
     * @param raw_value
     * @return discounted Value
     */
    private long getDiscountedPrice(String raw_value, boolean isPercents) {

        // The typed text is turned into a percentage first, so both modes share
        // Order.discountedPrice.
        return Order.discountedPrice(totalValue, getPercentDiscount(raw_value, isPercents));
    }

    /**
     * Method returns corresponding percent value value according entered one and type of discount
     *
     * @param raw_value
     * @return percent value
     */
    private double getPercentDiscount(String raw_value, boolean isPercents) {

        try {
            if (!isPercents) {

                // A zero total would mean dividing by zero, so it reads as a 0% discount.
                if (totalValue == 0)
                    return 0.0;

                double enteredValuevalue = Double.parseDouble(raw_value);

                // The amount is in major units and the total in minor units: entered*100 gives
                // minor units, dividing by the total gives a fraction, and the final *100 makes a
                // percentage; e.g. 5 on a total of 2000 gives 25.0.
                return (enteredValuevalue * 100.0 / (double) totalValue.longValue()) * 100.0;
            } else {

                return Double.parseDouble(raw_value);
            }
        } catch (NumberFormatException ex) {

            // Text that Double.parseDouble rejects counts as 0%.
            return 0.0;
        }
    }

    /**
     * Method checks is value corresponding the selected type of discount is valid
     *
     * @param raw_value
     * @return validation result
     */
    private boolean isChecked(String raw_value, boolean percents) {
        // In amount mode with no total, every amount is invalid, even though getPercentDiscount
        // would report 0%.
        if (percents == false && totalValue == 0)
            return false;

        double enteredValuevalue = getPercentDiscount(raw_value, percents);
        return ((enteredValuevalue >= 0.0) && (enteredValuevalue <= 100.0));
    }

    /**
     * Helper-method
     */
    private boolean isPercents() {
        return rb_percent.isSelected();
    }

    /**
     * Dispatches by button fx:id: OK validates and reports, cancel notifies the callback, and back
     * deletes the last character.
     */
    @FXML
    private void onFunctionalButtonPressed(MouseEvent event) {
        Button b = (Button) event.getSource();

        if (b.getId().equals("btn_ok")) {

            if (isChecked(raw_value, isPercents())) {

                // The callback always receives a percentage, whichever mode was used for entry.
                callback.onInputFinish(getPercentDiscount(raw_value, isPercents()));
            } else {

                String message;
                if (isPercents()) {

                    message = ResManager.getInstance().getResources().getString("nmpd_error_notPercentValue");
                } else {

                    message = ResManager.getInstance().getResources().getString("nmpd_error_notAmountValue");
                }

                error_line.setText(message);
                error_line.setVisible(true);
            }
        } else if (b.getId().equals("btn_cancel")) {

            callback.onInputCancel();
        } else if (b.getId().equals("btn_back")) {

            // Deleting the only remaining character restores the "0" placeholder rather than
            // leaving an empty string.
            if (raw_value.length() > 1) {
                this.raw_value = raw_value.substring(0, raw_value.length() - 1);
            } else {
                this.raw_value = "0";
            }
            fillView();
        }
    }

    /**
     * Helper-method
     */
    private String normalize(double value) {
        // Formats with two decimals in the default locale and drops a ".00" ending; e.g. 12.5
        // gives "12.50" and 10.0 gives "10".
        String raw = String.format("%.2f", value);

        if (raw.endsWith(".00")) {
            return raw.replace(".00", "");
        } else {
            return raw;
        }
    }

    /**
     * Presets the discount value and the order total before showing the popup
     */
    public void setInputValue(Double presetValue, Long total, boolean isSettingsDiscount) {

        this.totalValue = total;
        // totalValue is assigned first because getRaw needs it to turn the preset percentage into
        // an amount when amount mode is selected.
        this.raw_value = getRaw(presetValue);
        this.isSettingsDiscount = isSettingsDiscount;
        titleLine1.setVisible(!isSettingsDiscount);
        titleLine2.setVisible(!isSettingsDiscount);
        titleLine3.setVisible(!isSettingsDiscount);
        fillView();
    }

    public void setCallback(DiscountCallBack applicationMain) {
        this.callback = applicationMain;
    }
}
