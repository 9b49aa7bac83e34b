/*
 * Builds a Notification from a subject, a body text, a date from the date picker and an
 * hour/minute pair held in timeValue, and hands it to the callback when OK is pressed. timeValue
 * is a two-element list of hour then minute. resetPopup, the three preset buttons and the time
 * picker popup each replace it, and the label is reformatted after each change. Call resetPopup
 * before OK can be pressed, since timeValue is only created there or by a preset or picker choice,
 * and okButtonClicked reads both entries.
 */
package com.zaldevik.fx.app.view.dialogs.popups;

import com.zaldevik.bl.beans.Notification;
import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.api.calendar.DatePicker;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.utils.Utils;
import com.zaldevik.fx.app.view.dialogs.DialogCallback;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.stage.Popup;

public class NewNotificationPopupController implements Initializable {

    /**
     * Holds the notification built by the most recent OK press; each press replaces it.
     */
    private Notification notification;

    /**
     * Raw callback that may stay null; cancel and OK then do nothing.
     */
    private DialogCallback callback;

    @FXML private TextField subject_text_field;
    @FXML private TextArea text_text_area;
    @FXML private DatePicker dp_date;
    @FXML private Label lbl_time;

    /**
     * Index 0 is the hour of day (0–23, as Calendar.HOUR_OF_DAY uses it), index 1 the minute;
     * Utils.formatTime renders the pair for lbl_time.
     */
    private List<Integer> timeValue;

    private Popup timeFromPopup;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        dp_date.getTextField().setId("txf_datepicker_2");
        // Binding makes the picker follow later changes to the date format setting, not just its
        // value at startup.
        dp_date.dateFormatProperty().bind(
            SettingsStorage.getInstance().dateFormatProperty());

        // The picker starts on tomorrow's date; resetPopup sets the same default again for each
        // reuse.
        dp_date.setSelectedDate(Utils.tomorrowDate());
    }

    public void resetPopup() {
        subject_text_field.setText("");
        text_text_area.setText("");
        dp_date.setSelectedDate(Utils.tomorrowDate());
        // A fresh list is made rather than the old one cleared, so a list already given to the
        // time picker is not changed here.
        timeValue = new ArrayList<>();
        // default value is 10:00
        timeValue.add(10);
        timeValue.add(0);
        lbl_time.setText(Utils.formatTime(timeValue));
    }

    @FXML private void morningButtonClicked() {
        // set default morning time and update time text
        timeValue = new ArrayList<>();
        timeValue.add(9);
        timeValue.add(0);
        lbl_time.setText(Utils.formatTime(timeValue));
    }

    @FXML private void noonButtonClicked() {
        // set default noon time and update time text
        timeValue = new ArrayList<>();
        timeValue.add(12);
        timeValue.add(0);
        lbl_time.setText(Utils.formatTime(timeValue));
    }

    @FXML private void afternoonButtonClicked() {
        // set default afternoon time and update time text
        timeValue = new ArrayList<>();
        timeValue.add(16);
        timeValue.add(0);
        lbl_time.setText(Utils.formatTime(timeValue));
    }

    @FXML private void cancelButtonClicked() {
        // if callback is not null, do onInputCancel
        if (callback != null) {
            callback.onInputCancel();
        }
    }

    @FXML private void okButtonClicked() {
        // if callback is not null, create entity and pass in callback onInputFinish
        if (callback != null) {
            notification = new Notification();
            // Each OK press creates a new entity with a newly generated id, so pressing twice
            // gives two distinct notifications.
            notification.generateId();
            notification.setSubject(subject_text_field.getText());
            notification.setText(text_text_area.getText());
            Date date = dp_date.getSelectedDate();
            Calendar calendar = Calendar.getInstance();
            // The calendar takes the picked day and then has its time of day replaced. For
            // example, with timeValue [16, 0], any time on the picked day becomes 16:00:00.000
            // local time on that day.
            calendar.setTime(date);
            calendar.set(Calendar.HOUR_OF_DAY, timeValue.get(0));
            calendar.set(Calendar.MINUTE, timeValue.get(1));
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            Date notificationDate = calendar.getTime();
            // The notification stores the result as epoch milliseconds.
            notification.setNotificationDate(notificationDate.getTime());
            callback.onInputFinish(notification);
        }
    }

    /**
     * One callback object serves every time picker popup opened from this controller. On finish it
     * hides the popup and takes the picked list as the new time. On cancel it only hides the
     * popup, so the previous time stays.
     */
    private final DialogCallback<List<Integer>> timeFromCallback = new DialogCallback<List<Integer>>() {
        @Override
        public void onInputFinish(List<Integer> value) {
            Utils.hidePopupIfNotNull(timeFromPopup);
            timeValue = value;
            lbl_time.setText(Utils.formatTime(timeValue));
        }

        @Override
        public void onInputCancel() {
            Utils.hidePopupIfNotNull(timeFromPopup);
        }
    };

    @FXML public void timeFromClicked(MouseEvent event) {
        // A new picker popup is requested on each click, seeded with the current timeValue. The
        // true and 1 arguments are passed to the factory unchanged.
        timeFromPopup = PopupsFactory.getInstance().getTimepickerOnePopupDialog(
            timeFromCallback, timeValue, true, 1);
        timeFromPopup.show(Main.getInstance().getMainStage(), timeFromPopup.getX(), timeFromPopup.getY());
    }

    public void setCallback(DialogCallback callback) {
        this.callback = callback;
    }

}
