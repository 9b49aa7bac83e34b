/*
 * Controller for the fxml row of the clocks table. It fills the labels from a ClocksItem and
 * styles the row as clocked in or not, based on the item's last time sheet. Because the table
 * reuses cell instances, the two flags keep their state across calls. That lets the row height
 * change only when the state changes, instead of compounding on every update.
 */
package com.zaldevik.fx.app.view.customviews.listitemviews;

import com.zaldevik.bl.FormatterUtils;
import com.zaldevik.bl.beans.UserTimeSheet;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.utils.Utils;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;

import org.joda.time.DateTimeUtils;

public class ListCellClocksController {

    @FXML
    GridPane root;
    @FXML
    Label user_name;
    @FXML
    Label user_hours_today;
    @FXML
    Label user_clockin_date;
    @FXML
    Label user_clockin_time;
    @FXML
    Label user_hours;
    @FXML
    Label user_tracking;
    @FXML
    Region person_icon;

    /**
     * Clocked-in state from the previous setItem call, used to detect transitions between the two
     * states.
     */
    private boolean isClockedIn = false;
    /**
     * Set the first time the row shrinks on clocking out. From then on, clocking back in restores
     * the height; before it, the row is never enlarged.
     */
    private boolean wasSizedBefore = false;

    /**
     * A null item, which the view passes when the table row has no item, blanks the row instead of
     * showing stale data.
     */
    public void setItem(ListCellClocksView.ClocksItem item) {
        if (item == null) {
            setEmptyRow();
            return;
        }

        user_name.setText(item.getUser().getName());
        user_hours_today.setText(FormatterUtils.buildHoursWithSecString(item.getTimeWorkedToday()));
        // The date and time come from the last time sheet, which the view has sorted beforehand.
        // With no sheets, 0 is formatted instead.
        user_clockin_date.setText(
                FormatterUtils.buildDateString(
                        item.getTimeSheets() != null && item.getTimeSheets().size() > 0 ?
                                item.getTimeSheets().get(item.getTimeSheets().size() - 1).getClockedIn() :
                                0,
                        SettingsStorage.getInstance())
        );
        user_clockin_time.setText(
                FormatterUtils.buildFullTimeString(
                        item.getTimeSheets() != null && item.getTimeSheets().size() > 0 ?
                                item.getTimeSheets().get(item.getTimeSheets().size() - 1).getClockedIn() :
                                0
                ));
        root.setUserData(item.getUser());


        // The last time sheet alone decides whether the user counts as clocked in now.
        if (item.getTimeSheets() != null && item.getTimeSheets().size() > 0 && item.getTimeSheets().get(item.getTimeSheets().size() - 1).getIsClockedIn()) {
            if (!root.getStyleClass().contains("top_bottom_green_border")) {
                root.getStyleClass().add("top_bottom_green_border");
            }
            // Reverses the earlier shrink when the row goes from not clocked in to clocked in. For
            // example, a 100-pixel row shrinks to 80 on clocking out, and 80 / 0.8 brings it back
            // to 100.
            if (!isClockedIn && wasSizedBefore) root.setPrefHeight(root.getHeight() / 0.8);
            isClockedIn = true;
            // Elapsed time since the last clock-in, measured with Joda's DateTimeUtils clock.
            user_hours.setText(FormatterUtils.buildHoursWithSecString(
                            DateTimeUtils.currentTimeMillis() - Utils.lastItemOf(item.getTimeSheets()).get().getClockedIn()
                    )
            );
            user_tracking.setVisible(true);
            disableAllEdits(false);
        } else {
            if (root.getStyleClass().contains("top_bottom_green_border")) {
                root.getStyleClass().remove("top_bottom_green_border");
            }
            user_hours.setText("");
            if (isClockedIn) {
                // Shrinks to 80 percent only on the transition from clocked in to not clocked in,
                // so repeated updates of an idle row leave its height alone.
                root.setPrefHeight(root.getHeight() * 0.8);
                wasSizedBefore = true;
            }
            isClockedIn = false;
            user_tracking.setVisible(false);
            disableAllEdits(true);
        }

    }


    /**
     * Passing true also halves the opacity of the icon and the whole row, so users who are not
     * clocked in appear dimmed.
     */
    private void disableAllEdits(boolean value) {
        user_hours.setDisable(value);
        user_clockin_date.setDisable(value);
        user_clockin_time.setDisable(value);
        user_name.setDisable(value);
        user_hours_today.setDisable(value);
        if (value) {
            person_icon.setOpacity(0.5);
            root.setOpacity(0.5);
        } else {
            person_icon.setOpacity(1);
            root.setOpacity(1);
        }
    }

    /**
     * Opacity 0 hides the empty row while it still takes up its place in the layout.
     */
    private void setEmptyRow() {
        user_name.setText("");
        user_hours_today.setText("");
        user_clockin_date.setText("");
        user_clockin_time.setText("");
        root.setUserData(null);
        user_hours.setText("");
        user_tracking.setVisible(false);
        person_icon.setOpacity(0);
        root.setOpacity(0);
    }

    public boolean getClockedIn() {
        return isClockedIn;
    }

}
