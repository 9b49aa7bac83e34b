/*
 * Edits an existing product promotion or creates a new one. setPromotionItem loads either the
 * given PromotionItem or defaults (today, from now until 23:59, zero discount) into the date
 * pickers, time labels and discount label. The time and discount popups write back into
 * timeFromValue, timeToValue and currentDiscount through their callbacks.
 * onFunctionalButtonPressed merges each picked date with its time, checks the range, and returns
 * the item through the callback. The free-product checkbox is coupled to the discount: ticking it
 * forces 100, and unticking restores the earlier value.
 */
package com.zaldevik.fx.app.view.dialogs.popups;

import com.zaldevik.bl.beans.ProductMenuItem;
import com.zaldevik.bl.beans.PromotionItem;
import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.api.calendar.DatePicker;
import com.zaldevik.fx.app.resources.R;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.utils.Utils;
import com.zaldevik.fx.app.view.dialogs.DialogCallback;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.stage.Popup;

public class PromotePopupController implements Initializable {
    @FXML
    Label lbl_header_title;
    @FXML
    DatePicker dp_date_start;
    @FXML
    Label lbl_timefrom;
    @FXML
    DatePicker dp_date_end;
    @FXML
    Label lbl_timeend;
    @FXML
    Label lbl_discount_val;
    @FXML
    CheckBox chk_free_product;

    /**
     * Boxed constants so equals can compare them with the boxed values held in
     * previousDiscountValue and received from the discount popup.
     */
    final private static Double ZERO_DISCOUNT = 0.0;
    /**
     * A discount of exactly 100 is the free-product case that the checkbox mirrors.
     */
    final private static Double FULL_DISCOUNT = 100.0;

    private DialogCallback<PromotionItem> callback;
    private PromotionItem promotionItem;
    private ProductMenuItem productMenuItem;
    /**
     * Two-element lists holding the hour at index 0 and the minute at index 1, as read when the
     * promotion is saved.
     */
    private List<Integer> timeFromValue;
    private List<Integer> timeToValue;

    /**
     * Null means no earlier discount was recorded; the checkbox listener then falls back to zero.
     */
    private Double previousDiscountValue;
    private double currentDiscount = 0;

    private Popup messageDialogue;
    private Popup discountPopup;
    /**
     * Builds a fresh OK dialog on each call and keeps it in a field so the anonymous callback can
     * hide it; both OK and cancel just close it.
     */
    private void showErrorPopup(String errorText)
    {
        messageDialogue = PopupsFactory.getInstance().getOkConfirmDialog(errorText, R.string("btn_ok"), new DialogCallback<Integer>() {
            @Override
            public void onInputFinish(Integer value) {
                messageDialogue.hide();
            }

            @Override
            public void onInputCancel() {
                messageDialogue.hide();
            }
        });

        this.messageDialogue.show(Main.getInstance().getMainStage(),
                messageDialogue.getX(), messageDialogue.getY());
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        DatePicker.connectDates(dp_date_start, dp_date_end);
    }

    public void setCallback(DialogCallback<PromotionItem> callback) {
        this.callback = callback;
    }

    /**
     * Must be called after FXML injection and before any button is used, because it fills the time
     * lists and the product reference that the other handlers read.
     */
    public void setPromotionItem(PromotionItem promotionItem, ProductMenuItem productMenuItem) {
        this.promotionItem = promotionItem;
        this.productMenuItem = productMenuItem;
        updateValues();
    }

    private final DiscountPopupController.DiscountCallBack discountCallback = new DiscountPopupController.DiscountCallBack() {
        @Override
        public void onInputFinish(Double value) {
            Utils.hidePopupIfNotNull(discountPopup);
            // Picking exactly 100 from the discount popup ticks the free-product box, which fires
            // the change listener and records previousDiscountValue; any other value unticks it
            // first, so the listener's restore does not replace the value picked here.
            chk_free_product.setSelected(FULL_DISCOUNT.equals(value));
            // Worked example: with 20 current and 100 picked, ticking stores 20 as previous and
            // sets 100, and this line keeps 100; with 35 picked while ticked, unticking restores
            // 20 and this line then replaces it with 35.
            currentDiscount = value;
            lbl_discount_val.setText(String.format("%.2f", currentDiscount));
        }

        @Override
        public void onInputCancel() {
            Utils.hidePopupIfNotNull(discountPopup);
        }
    };

    @FXML
    public void discountPressed() {
        // Opens the discount popup seeded with the current discount and the product price, so
        // productMenuItem must already be set.
        discountPopup = PopupsFactory.getInstance().getDiscountPopup(discountCallback, this.currentDiscount, (long) productMenuItem.getPrice(), true);
        discountPopup.show(Main.getInstance().getMainStage(), discountPopup.getX(), discountPopup.getY());
    }

    private final DialogCallback<List<Integer>> timeFromCallback = new DialogCallback<List<Integer>>() {
        @Override
        public void onInputFinish(List<Integer> value) {
            Utils.hidePopupIfNotNull(timeFromPopup);
            timeFromValue = value;
            lbl_timefrom.setText(Utils.formatTime(timeFromValue));
        }

        @Override
        public void onInputCancel() {
            Utils.hidePopupIfNotNull(timeFromPopup);
        }
    };

    private Popup timeFromPopup;

    @FXML
    public void timeFromClicked(MouseEvent event) {
        // Passes the current start time so the picker opens on it; the popup is stored so its
        // callback can hide it.
        this.timeFromPopup = PopupsFactory.getInstance().getTimepickerOnePopupDialog(this.timeFromCallback, timeFromValue, true, 1);
        this.timeFromPopup.show(Main.getInstance().getMainStage(), this.timeFromPopup.getX(), this.timeFromPopup.getY());
    }


    private final DialogCallback<List<Integer>> timeToCallback = new DialogCallback<List<Integer>>() {
        @Override
        public void onInputFinish(List<Integer> value) {
            Utils.hidePopupIfNotNull(timeToPopup);
            timeToValue = value;
            lbl_timeend.setText(Utils.formatTime(timeToValue));
        }

        @Override
        public void onInputCancel() {
            Utils.hidePopupIfNotNull(timeToPopup);
        }
    };
    private Popup timeToPopup;

    @FXML
    public void timeToClicked(MouseEvent event) {
        this.timeToPopup = PopupsFactory.getInstance().getTimepickerOnePopupDialog(this.timeToCallback, timeToValue, true, 1);
        this.timeToPopup.show(Main.getInstance().getMainStage(), this.timeToPopup.getX(), this.timeToPopup.getY());
    }

    @FXML
    public void onFunctionalButtonPressed(MouseEvent event) {
        // A cancel press with a callback set reports cancellation; other presses take the
        // validate-and-save path below.
        Button b = (Button) event.getSource();
        if (b.getId().equals("btn_cancel") && callback != null) {
            callback.onInputCancel();
        }
        else
        {
            // Validate date and time
            Date startDate = this.dp_date_start.getSelectedDate();
            // Replaces the picked day's time of day with the chosen hour and minute and zeroes
            // seconds and milliseconds, so a start of 14:05 becomes that day at 14:05:00.000.
            Calendar startDateCal = Calendar.getInstance();
            startDateCal.setTime(startDate);
            startDateCal.set(Calendar.HOUR_OF_DAY, timeFromValue.get(0));
            startDateCal.set(Calendar.MINUTE, timeFromValue.get(1));
            startDateCal.set(Calendar.SECOND, 0);
            startDateCal.set(Calendar.MILLISECOND, 0);
            startDate = startDateCal.getTime();

            Date endDate = this.dp_date_end.getSelectedDate();
            Calendar endDateCal = Calendar.getInstance();
            endDateCal.setTime(endDate);
            endDateCal.set(Calendar.HOUR_OF_DAY, timeToValue.get(0));
            endDateCal.set(Calendar.MINUTE, timeToValue.get(1));
            endDateCal.set(Calendar.SECOND, 0);
            endDateCal.set(Calendar.MILLISECOND, 0);
            endDate = endDateCal.getTime();

            // When the check fails, only the incorrect_date error is shown; the callback is not
            // called and the popup stays open for correction.
            if(Utils.isDateRangeCorrect(startDate, endDate))
            {
                // Prepare response
                if(promotionItem == null) {
                    promotionItem = new PromotionItem();
                    promotionItem.setProductMenuItem(productMenuItem);
                }

                // Stored as epoch milliseconds, the same form updateValues reads back with new
                // Date(...).
                promotionItem.setDateEnd(endDate.getTime());
                promotionItem.setDateStart(startDate.getTime());
                promotionItem.setDiscount(this.currentDiscount);

                callback.onInputFinish(promotionItem);
            }
            else
                showErrorPopup(R.string("incorrect_date"));
        }
    }

    /**
     * Keeps the discount in step with the free-product box: ticking saves the current value and
     * forces 100, and unticking brings the saved value back.
     */
    private final ChangeListener<Boolean> freeChargeChangeListener = new ChangeListener<Boolean>() {
        @Override
        public void changed(ObservableValue<? extends Boolean> observableValue, Boolean aBoolean, Boolean newValue) {
            if(newValue) {
                previousDiscountValue = currentDiscount;
                currentDiscount = FULL_DISCOUNT;
                lbl_discount_val.setText(String.format("%.2f", currentDiscount));
            }
            else {
                // Restore discount value
                boolean previousDiscountValueIsValid = (previousDiscountValue != null) && !(FULL_DISCOUNT.equals(previousDiscountValue));
                currentDiscount = previousDiscountValueIsValid ? previousDiscountValue : ZERO_DISCOUNT;
                lbl_discount_val.setText(String.format("%.2f", currentDiscount));
            }
        }
    };

    private void updateValues() {
        // Detached first so the programmatic setSelected calls below do not fire it and overwrite
        // previousDiscountValue; removing before re-adding also stops repeated setPromotionItem
        // calls from registering it twice.
        chk_free_product.selectedProperty().removeListener(freeChargeChangeListener);

        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        if(productMenuItem != null)
            lbl_header_title.setText(R.string("promote_dialog_lbl_header") + " " + productMenuItem.getName());

        // Bound rather than set, so both pickers follow later changes to the date format setting.
        dp_date_start.dateFormatProperty().bind(SettingsStorage.getInstance().dateFormatProperty());
        dp_date_end.dateFormatProperty().bind(SettingsStorage.getInstance().dateFormatProperty());

        // Defaults for a new promotion: opened at 14:37, it runs from 14:37 to 23:59 on the same
        // day.
        if(promotionItem == null) {
            dp_date_start.getTextField().setId("txf_datepicker");
            dp_date_start.setSelectedDate(date);
            int fromHour = calendar.get(Calendar.HOUR_OF_DAY);
            int fromMinute = calendar.get(Calendar.MINUTE);
            timeFromValue = new ArrayList<>();
            timeFromValue.add(fromHour);
            timeFromValue.add(fromMinute);
            lbl_timefrom.setText(Utils.formatTime(timeFromValue));
            int toHour = 23;
            int toMinute = 59;
            dp_date_end.getTextField().setId("txf_datepicker");
            dp_date_end.setSelectedDate(date);
            timeToValue = new ArrayList<>();
            timeToValue.add(toHour);
            timeToValue.add(toMinute);
            lbl_timeend.setText(Utils.formatTime(timeToValue));

            currentDiscount = ZERO_DISCOUNT;
            lbl_discount_val.setText(String.format("%.2f", currentDiscount));
            chk_free_product.setSelected(false);
        }
        else {
            dp_date_start.getTextField().setId("txf_datepicker");
            dp_date_start.setSelectedDate(new Date(promotionItem.getDateStart()));
            // Reuses the calendar to split the stored epoch milliseconds into hour and minute in
            // the default time zone.
            calendar.setTime(new Date(promotionItem.getDateStart()));
            int fromHour = calendar.get(Calendar.HOUR_OF_DAY);
            int fromMinute = calendar.get(Calendar.MINUTE);
            timeFromValue = new ArrayList<>();
            timeFromValue.add(fromHour);
            timeFromValue.add(fromMinute);
            lbl_timefrom.setText(Utils.formatTime(timeFromValue));
            dp_date_end.getTextField().setId("txf_datepicker");
            dp_date_end.setSelectedDate(new Date(promotionItem.getDateEnd()));
            calendar.setTime(new Date(promotionItem.getDateEnd()));
            int toHour = calendar.get(Calendar.HOUR_OF_DAY);
            int toMinute = calendar.get(Calendar.MINUTE);
            timeToValue = new ArrayList<>();
            timeToValue.add(toHour);
            timeToValue.add(toMinute);
            lbl_timeend.setText(Utils.formatTime(timeToValue));

            currentDiscount = promotionItem.getDiscount();
            // Seeded so that unticking the box restores the loaded discount rather than zero.
            previousDiscountValue = currentDiscount;
            lbl_discount_val.setText(String.format("%.2f", currentDiscount));
            // Ticks the box only for a loaded discount of exactly 100; the listener is still
            // detached, so this changes no values.
            chk_free_product.setSelected(FULL_DISCOUNT.equals(currentDiscount));
        }
        chk_free_product.selectedProperty().addListener(freeChargeChangeListener);
    }
}
