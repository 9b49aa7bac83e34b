/*
 * Controller for a popup that picks a from and to time with four combo boxes: hours 0 to 23 and
 * minutes in steps of five. Values travel as a four-entry list in the order from hour, from
 * minute, to hour, to minute. getValues reads that list and setData applies it, so the two
 * round-trip. OK hands the list to the DialogCallback and cancel only signals cancellation; both
 * do nothing until setCallback has supplied a callback.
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

public class TimepickerPopupController implements Initializable {

    @FXML
    public ComboBox<Integer> cmb_from_hour;

    @FXML
    public ComboBox<Integer> cmb_from_minute;

    @FXML
    public ComboBox<Integer> cmb_to_hour;

    @FXML
    public ComboBox<Integer> cmb_to_minute;

    /**
     * Set on the first showing of each box's dropdown, so the close-and-reopen in manageCmbHack
     * happens only once per box for the life of the controller.
     */
    private boolean wasShownCmbFHour;
    private boolean wasShownCmbFMin;
    private boolean wasShownCmbTHour;
    private boolean wasShownCmbTMin;

    private DialogCallback callback;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Both hour boxes share this one list and both minute boxes share the other. Minutes run
        // 0, 5, ..., 55, twelve entries, so times between those steps cannot be picked.
        final ObservableList<Integer> hours = FXCollections.observableArrayList();
        for (int i = 0; i < 24; i++) {
            hours.add(i);
        }
        final ObservableList<Integer> minutes = FXCollections.observableArrayList();
        for (int i = 0; i < 60; i += 5) {
            minutes.add(i);
        }
        cmb_from_hour.setItems(hours);
        cmb_from_minute.setItems(minutes);
        cmb_to_hour.setItems(hours);
        cmb_to_minute.setItems(minutes);
        // Runs after the items are set; the handlers it registers act on the first time each
        // dropdown opens.
        manageCmbHack();
    }

    public void resetPopup() {
        // A literal int picks the index overload of select, choosing the first item, which is
        // value 0 in both lists.
        cmb_from_hour.getSelectionModel().select(0);
        cmb_from_minute.getSelectionModel().select(0);
        cmb_to_hour.getSelectionModel().select(0);
        cmb_to_minute.getSelectionModel().select(0);
    }

    public void setData(List<Integer> values) {
        // Anything other than exactly four entries leaves the current selections untouched.
        if (values == null || values.size() != 4) {
            return;
        }
        final Integer hour_from = values.get(0);
        final Integer min_from = values.get(1);
        final Integer hour_to = values.get(2);
        final Integer min_to = values.get(3);
        // Boxed Integer arguments pick the select-by-item overload, so each entry is matched by
        // value. For hours, value and index coincide, but a minute of 10 selects the third entry,
        // not index 10.
        cmb_from_hour.getSelectionModel().select(hour_from);
        cmb_from_minute.getSelectionModel().select(min_from);
        cmb_to_hour.getSelectionModel().select(hour_to);
        cmb_to_minute.getSelectionModel().select(min_to);
    }

    /**
     * An entry is null for any box with nothing selected.
     */
    public List<Integer> getValues() {
        final List<Integer> list = new ArrayList<Integer>();
        list.add(cmb_from_hour.getSelectionModel().getSelectedItem());
        list.add(cmb_from_minute.getSelectionModel().getSelectedItem());
        list.add(cmb_to_hour.getSelectionModel().getSelectedItem());
        list.add(cmb_to_minute.getSelectionModel().getSelectedItem());
        return list;
    }

    private void manageCmbHack() {
        cmb_from_hour.setOnShown(new EventHandler<Event>() {
            @Override
            public void handle(Event event) {
                // On the first open the dropdown is hidden and shown again. The reopen fires
                // onShown a second time, but the flag is already set, so it does not loop.
                if (!wasShownCmbFHour) {
                    wasShownCmbFHour = true;
                    cmb_from_hour.hide();
                    cmb_from_hour.show();
                }
            }
        });
        cmb_from_hour.hide();
        cmb_from_minute.setOnShown(new EventHandler<Event>() {
            @Override
            public void handle(Event event) {
                if (!wasShownCmbFMin) {
                    wasShownCmbFMin = true;
                    cmb_from_minute.hide();
                    cmb_from_minute.show();
                }
            }
        });
        cmb_from_minute.hide();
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
        // Without a callback the press is ignored; nothing here closes the popup.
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

    public void setCallback(DialogCallback callback) {
        this.callback = callback;
    }
}
