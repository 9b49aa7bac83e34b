/*
 * Table cell whose graphic is a row loaded from list_cell_clocks_view.fxml. On each update it
 * sorts the table row's time sheets and passes the row item to the row's controller, which fills
 * in the content. ClocksItem holds the data for one row and provides the comparator that orders
 * rows with clocked-in users first.
 */
package com.zaldevik.fx.app.view.customviews.listitemviews;

import com.zaldevik.bl.beans.User;
import com.zaldevik.bl.beans.UserTimeSheet;
import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.control.TableCell;
import javafx.scene.layout.GridPane;

/**
 *  Table cell that renders a user's clock-in row.
 */
public class ListCellClocksView extends TableCell<String, ListCellClocksView.ClocksItem> {

    private ListCellClocksController controller;



    public ListCellClocksView() {

        final URL location = getClass().getResource("list_cell_clocks_view.fxml");

        FXMLLoader fxmlLoader = new FXMLLoader();
        fxmlLoader.setLocation(location);
        // The fxml is loaded once per cell, and the same graphic is reused for every item the
        // table puts into this cell.
        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
        fxmlLoader.setResources(ResManager.getInstance().getResources());

        try {
            getStyleClass().add("bg_transparent");
            GridPane root = (GridPane) fxmlLoader.load(location.openStream());
            // Like the top bar, the stylesheet path takes its theme folder from the CSS path
            // setting.
            root.getStylesheets().setAll("/com/zaldevik/fx/app/resources/" + SettingsStorage.getInstance().getCssPath() + "clocks_tab/clocks_tab.css");
            // The controller only exists after load has returned, so it is read here and kept for
            // updateItem.
            controller = fxmlLoader.getController();

            setGraphic(root);

        } catch (IOException ioe) {
            throw new IllegalStateException(ioe);
        }
    }

    public ListCellClocksController getController() {
        return this.controller;
    }

    @Override
    public void updateItem(ClocksItem item, boolean empty) {
        super.updateItem(item, empty);

        if (!getStyleClass().contains("list-cell-ticket"))
            getStyleClass().add("list-cell-ticket");

        // The item is read from the table row rather than from the item parameter, and it is cast
        // through Object because the row is declared to hold Strings.
        if (getTableRow().getItem() != null) {
            // Sorts the item's own list in place, so the "last" sheet the controller reads is the
            // last one under the clocked-in comparator.
            Collections.sort(((ClocksItem) (Object) getTableRow().getItem()).getTimeSheets(), UserTimeSheet.getClockedInComparator());
        }
        // When the row has no item, null is passed and the controller blanks the row.
        controller.setItem((ClocksItem) (Object) getTableRow().getItem());
    }

    /**
     * Row item holding a user, the user's time sheets and the time worked today.
     */
    public static class ClocksItem {
        private User user;
        private List<UserTimeSheet> timeSheets;
        /**
         * Formatted with the same routine as the controller's elapsed time, which is a difference
         * of millisecond timestamps.
         */
        private long timeWorkedToday;

        public ClocksItem(User user, long timeWorkedToday, List<UserTimeSheet> timeSheets) {
            this.user = user;
            this.timeWorkedToday = timeWorkedToday;
            this.timeSheets = timeSheets;
        }

        public User getUser() {
            return user;
        }

        public void setUser(User user) {
            this.user = user;
        }

        public List<UserTimeSheet> getTimeSheets() {
            return timeSheets;
        }

        public void setTimeSheets(List<UserTimeSheet> timeSheets) {
            this.timeSheets = timeSheets;
        }

        public long getTimeWorkedToday() {
            return timeWorkedToday;
        }

        public void setTimeWorkedToday(long timeWorkedToday) {
            this.timeWorkedToday = timeWorkedToday;
        }




        /** Compare by: clocked users first, else name */
        public static Comparator<ClocksItem> getClockedInOrderComparator() {
            return clockedInOrderComparator;
        }

        /**
         * Orders a user whose last sheet is clocked in before one whose last sheet is not, or who
         * has no sheets at all. Two clocked-in users are ordered by the clock-out time of their
         * last sheet, newest first. All remaining pairs are ordered by name, ignoring case. For
         * example, with A clocked in and B without sheets, compare(A, B) returns -1.
         */
        private static final Comparator<ClocksItem> clockedInOrderComparator = new Comparator<ClocksItem>() {
            @Override
            public int compare(ClocksItem o1, ClocksItem o2) {

                if (o1.getTimeSheets() != null && o1.getTimeSheets().size() > 0 && o1.getTimeSheets().get(o1.getTimeSheets().size() - 1).getIsClockedIn()
                        && (o2.getTimeSheets() != null && o2.getTimeSheets().size() > 0 && !o2.getTimeSheets().get(o2.getTimeSheets().size() - 1).getIsClockedIn()
                        || o2.getTimeSheets() == null || o2.getTimeSheets().size() <= 0)) {
                    return -1;
                } else if ((o1.getTimeSheets() != null && o1.getTimeSheets().size() > 0 && !o1.getTimeSheets().get(o1.getTimeSheets().size() - 1).getIsClockedIn()
                        || o1.getTimeSheets() == null || o1.getTimeSheets().size() <= 0)
                        && (o2.getTimeSheets() != null && o2.getTimeSheets().size() > 0 && o2.getTimeSheets().get(o2.getTimeSheets().size() - 1).getIsClockedIn())) {
                    return 1;

                } else if ((o1.getTimeSheets() != null && o1.getTimeSheets().size() > 0 && o1.getTimeSheets().get(o1.getTimeSheets().size() - 1).getIsClockedIn())
                        && (o1.getTimeSheets() != null && o1.getTimeSheets().size() > 0 && o2.getTimeSheets().get(o2.getTimeSheets().size() - 1).getIsClockedIn())) {
                    UserTimeSheet userTimeSheet1 = Iterables.getLast(o1.getTimeSheets());
                    UserTimeSheet userTimeSheet2 = Iterables.getLast(o2.getTimeSheets());
                    long value1 = userTimeSheet1 != null ? userTimeSheet1.getClockedOut() : 0;
                    long value2 = userTimeSheet2 != null ? userTimeSheet2.getClockedOut() : 0;
                    // Equivalent to comparing value2 with value1, so the larger clock-out time
                    // comes first. With value1 = 100 and value2 = 200, the result is positive and
                    // o2 sorts ahead.
                    return new BigInteger(Long.toString(value2)).compareTo(new BigInteger(Long.toString(value1)));
                } else {
                    return o1.getUser().getName().compareToIgnoreCase(o2.getUser().getName());
                }
            }
        };

    }
}
