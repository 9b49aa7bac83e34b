/*
 * Picks an hour and minute with two combo boxes: hours 0 to 23, and minutes from 0 in steps of
 * minuteGranularity. setData preselects from a two-element [hour, minute] list. getValues returns
 * the selection in the same order, and OK passes that list to the callback. Each combo box is
 * closed and reopened once, the first time it is shown, tracked by one flag per box.
 */
package com.zaldevik.fx.app.view.dialogs.popups;

import com.zaldevik.fx.app.view.dialogs.DialogCallback;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.RowConstraints;

public class TimepickerOnePopupController implements Initializable{

    @FXML
    public ComboBox<Integer> cmb_to_hour;
    @FXML
    public ComboBox<Integer> cmb_to_minute;
    @FXML
    public GridPane buttonsPane;
    @FXML
    public RowConstraints mainRowConstraint1;
    @FXML
    public RowConstraints mainRowConstraint2;

    private DialogCallback callback;
    /**
     * Set on the first showing of each combo box and not reset anywhere here, so the reopen
     * happens once per controller.
     */
    private boolean wasShownCmbTHour;
    private boolean wasShownCmbTMin;
    private int minuteGranularity = 5;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        ObservableList<Integer> hours = FXCollections.observableArrayList();
        for (int i = 0; i < 24; i++) hours.add(i);
        generateMinutes();
        cmb_to_hour.setItems(hours);
        manageCmbHack();
    }

    private void generateMinutes() {
        ObservableList<Integer> minutes = FXCollections.observableArrayList();
        // Granularity must be positive for the loop to end. Example: 15 gives 0, 15, 30 and 45,
        // and the default 5 gives twelve values up to 55.
        for (int i = 0; i < 60; i+=minuteGranularity) minutes.add(i);
        cmb_to_minute.setItems(minutes);
    }

    public void resetPopup() {
        manageCmbHack();
        cmb_to_hour.getSelectionModel().select(0);
        cmb_to_minute.getSelectionModel().select(0);
    }

    public void setData(List<Integer> values) {
        // A list without exactly two values is ignored and leaves the current selection.
        if (values == null || values.size() != 2){
            return;
        }

        Integer hour_to = values.get(0);
        Integer min_to = values.get(1);

        // The values are Integer objects, so the item is selected by value rather than by index.
        cmb_to_hour.getSelectionModel().select(hour_to);
        cmb_to_minute.getSelectionModel().select(min_to);
    }

    public List<Integer> getValues(){
        List<Integer> list = new ArrayList<>();

        // An element is null when its combo box has nothing selected.
        list.add(cmb_to_hour.getSelectionModel().getSelectedItem());
        list.add(cmb_to_minute.getSelectionModel().getSelectedItem());

        return list;
    }

    public void showButtons(boolean showButtons){
        if (showButtons){
            buttonsPane.setVisible(true);
            // Both layouts total 68 percent across the two rows, so hiding the buttons gives their
            // 18 percent to the first row.
            mainRowConstraint1.setPercentHeight(50);
            mainRowConstraint2.setPercentHeight(18);
        } else {
            buttonsPane.setVisible(false);
            mainRowConstraint1.setPercentHeight(68);
            mainRowConstraint2.setPercentHeight(0);
        }
    }

    public void setMinuteGranularity(int minuteGranularity) {
        // An unchanged value returns early and keeps the current minute list.
        if(minuteGranularity == this.minuteGranularity) {
            return;
        }

        this.minuteGranularity = minuteGranularity;
        generateMinutes();
        manageCmbHack();
    }

    public void setCallback(DialogCallback callback) {
        this.callback = callback;
    }

    /**
     * Installs the first-show handlers and closes both combo boxes.
     */
    private void manageCmbHack(){
        cmb_to_hour.setOnShown(new EventHandler<Event>() {
            @Override
            public void handle(Event event) {
                if (!wasShownCmbTHour) {
                    wasShownCmbTHour = true;
                    cmb_to_hour.hide();
                    cmb_to_hour.show();
                }
            }
        });
        cmb_to_hour.hide();

        cmb_to_minute.setOnShown(new EventHandler<Event>() {
            @Override
            public void handle(Event event) {
                if (!wasShownCmbTMin) {
                    wasShownCmbTMin = true;
                    cmb_to_minute.hide();
                    cmb_to_minute.show();
                }
            }
        });
        cmb_to_minute.hide();
    }

    @FXML
    public void okPressed() {
        if (callback != null) {
            callback.onInputFinish(getValues());
        }
    }

    @FXML
    public void cancelPressed() {
        if (callback != null) {
            callback.onInputCancel();
        }
    }
}
