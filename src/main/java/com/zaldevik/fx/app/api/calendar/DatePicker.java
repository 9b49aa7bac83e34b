package com.zaldevik.fx.app.api.calendar;

import java.text.DateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.skin.DatePickerSkin;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;

/**
 * A date field: a read-only text field showing the selected date in the date format (and the time
 * in the time format while the hours field is shown); a click opens the calendar, with hour and
 * minute spinners while the hours field is shown.
 */
public class DatePicker extends HBox {

    /**
     * Starts at the current time; null is allowed and shows an empty field.
     */
    private final ObjectProperty<Date> selectedDate = new SimpleObjectProperty<>(this, "selectedDate", new Date());
    private final ObjectProperty<DateFormat> dateFormat = new SimpleObjectProperty<>(this, "dateFormat", DateFormat.getDateInstance());
    private final ObjectProperty<DateFormat> timeFormat = new SimpleObjectProperty<>(this, "timeFormat", DateFormat.getTimeInstance(DateFormat.SHORT));
    private final BooleanProperty showHoursField = new SimpleBooleanProperty(this, "showHoursField", false);

    private final TextField textField = new TextField();
    private final javafx.scene.control.DatePicker calendar = new javafx.scene.control.DatePicker();
    /**
     * The skin's popup content is the calendar grid without the combo box, so it can sit in this
     * popup above the spinners.
     */
    private final Node calendarView = new DatePickerSkin(calendar).getPopupContent();
    /**
     * Hours 0 to 23 and minutes 0 to 59 keep LocalTime.of in select within its range.
     */
    private final Spinner<Integer> hours = new Spinner<>(0, 23, 0);
    private final Spinner<Integer> minutes = new Spinner<>(0, 59, 0);
    private final Popup popup = new Popup();

    public DatePicker() {
        textField.setEditable(false);
        textField.setOnMouseClicked(event -> show());
        getChildren().add(textField);

        popup.setAutoHide(true);
        popup.getContent().add(new VBox(calendarView, new HBox(hours, minutes)));
        hours.setEditable(true);
        minutes.setEditable(true);

        // Picking a day commits and closes the popup. The isShowing check keeps the setValue in
        // show, made before the popup opens, from committing.
        calendar.valueProperty().addListener((observable, oldDay, day) -> {
            if (day != null && popup.isShowing()) {
                select();
                popup.hide();
            }
        });
        // select does nothing while the popup is hidden, so the spinner values set in show do not
        // overwrite the date.
        hours.valueProperty().addListener((observable, oldValue, value) -> select());
        minutes.valueProperty().addListener((observable, oldValue, value) -> select());
        popup.setOnHidden(event -> select());

        selectedDate.addListener(observable -> updateText());
        dateFormat.addListener(observable -> updateText());
        timeFormat.addListener(observable -> updateText());
        // Showing or hiding the hours field adds or removes the time in the text.
        showHoursField.addListener(observable -> updateText());
        updateText();
    }

    /**
     * Keeps the start no later than the end: moving one past the other moves the other along.
     */
    public static void connectDates(final DatePicker start, final DatePicker end) {
        // Setting the other date fires that picker's listener, whose check then fails, so the two
        // never loop.
        start.selectedDateProperty().addListener((observable, oldDate, date) -> {
            if (date != null && end.getSelectedDate() != null && date.after(end.getSelectedDate())) {
                end.setSelectedDate(date);
            }
        });
        end.selectedDateProperty().addListener((observable, oldDate, date) -> {
            if (date != null && start.getSelectedDate() != null && date.before(start.getSelectedDate())) {
                start.setSelectedDate(date);
            }
        });
    }

    private void show() {
        // Without a date the calendar opens on today at midnight.
        LocalDate day = LocalDate.now();
        LocalTime time = LocalTime.MIDNIGHT;
        if (getSelectedDate() != null) {
            day = getSelectedDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            time = getSelectedDate().toInstant().atZone(ZoneId.systemDefault()).toLocalTime();
        }
        calendar.setValue(day);
        hours.getValueFactory().setValue(time.getHour());
        minutes.getValueFactory().setValue(time.getMinute());
        // The parent is the box holding both spinners; unmanaged, it also gives up its space in
        // the popup.
        hours.getParent().setVisible(getShowHoursField());
        hours.getParent().setManaged(getShowHoursField());

        Bounds bounds = textField.localToScreen(textField.getBoundsInLocal());
        // Screen coordinates, so the popup opens right under the text field's lower left corner.
        popup.show(textField, bounds.getMinX(), bounds.getMaxY());
    }

    private void select() {
        // Ignores changes made while the popup is closed or no day is picked.
        if (!popup.isShowing() || calendar.getValue() == null) return;
        // Without the hours field the time becomes midnight, dropping any time the date had.
        LocalTime time = getShowHoursField() ? LocalTime.of(hours.getValue(), minutes.getValue()) : LocalTime.MIDNIGHT;
        // A local time skipped by a daylight-saving change is moved later by the length of the
        // gap.
        setSelectedDate(Date.from(calendar.getValue().atTime(time).atZone(ZoneId.systemDefault()).toInstant()));
    }

    private void updateText() {
        Date date = getSelectedDate();
        // A null date or date format leaves the field empty.
        if (date == null || getDateFormat() == null) {
            textField.setText("");
        } else if (getShowHoursField() && getTimeFormat() != null) {
            // A null time format shows the date alone.
            textField.setText(getDateFormat().format(date) + " " + getTimeFormat().format(date));
        } else {
            textField.setText(getDateFormat().format(date));
        }
    }

    public void hide() {
        popup.hide();
    }

    public Node getCalendarView() {
        return calendarView;
    }

    public TextField getTextField() {
        return textField;
    }

    public ObjectProperty<Date> selectedDateProperty() {
        return selectedDate;
    }

    public Date getSelectedDate() {
        return selectedDate.get();
    }

    public void setSelectedDate(Date date) {
        selectedDate.set(date);
    }

    public ObjectProperty<DateFormat> dateFormatProperty() {
        return dateFormat;
    }

    public DateFormat getDateFormat() {
        return dateFormat.get();
    }

    public ObjectProperty<DateFormat> timeFormatProperty() {
        return timeFormat;
    }

    public DateFormat getTimeFormat() {
        return timeFormat.get();
    }

    public boolean getShowHoursField() {
        return showHoursField.get();
    }

    public void setShowHoursField(boolean show) {
        showHoursField.set(show);
    }
}
