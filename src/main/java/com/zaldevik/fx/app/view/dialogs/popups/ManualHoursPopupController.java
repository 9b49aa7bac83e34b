/*
 * Popup controller that lets an editor add or subtract time manually on a live user's timesheet
 * and shows that user's entries for a period around the chosen date. resetPopup loads and sorts
 * the users, resets the inputs and refreshes the table. Changing the user or the date calls
 * updateHoursTable again, which fetches the user's timesheets and filters them to startDate and
 * endDate. applyModification checks the inputs, refuses users who are clocked in, stores a new
 * UserTimeSheet and redraws the table. setEditor must be called after resetPopup, since resetPopup
 * clears the editor, and applyModification uses the editor's name.
 */
package com.zaldevik.fx.app.view.dialogs.popups;

import com.zaldevik.bl.FormatterUtils;
import com.zaldevik.bl.beans.User;
import com.zaldevik.bl.beans.UserTimeSheet;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.TemporaryRethrow;
import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.api.calendar.DatePicker;
import com.zaldevik.fx.app.resources.R;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.utils.Utils;
import com.zaldevik.fx.app.view.dialogs.DialogCallback;
import com.google.common.collect.Iterables;

import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.stage.Popup;
import javafx.util.Callback;

public class ManualHoursPopupController implements Initializable {

    /**
     * Upper bound for the hours combo: the loop adds 0 to 9, so one entry is at most 9 h 55 min.
     */
    private static final double MAX_HOURS_TO_ADD = 10;
    /**
     * 3,600,000 ms per hour.
     */
    private static final long HOURS_TO_MILLIS_CONVERS_RATIO = 60 * 60 * 1000;
    private static final long ONE_MINUTE = 60000;

    @FXML
    private GridPane root;
    @FXML
    private ComboBox<String> userNameBox;
    @FXML
    private ComboBox<Integer> comboHours;
    @FXML
    private ComboBox<Integer> comboMinutes;
    @FXML
    private DatePicker datePicker;
    @FXML
    private TextField reasonNumb;

    private DialogCallback callback;
    private ObservableList<String> usersNames;
    @FXML
    private TableView tbl_results;
    @FXML
    private ToggleGroup radioGroup;
    private List<User> users;
    private Date startDate;
    private Date endDate;
    private User editor;

    private DataService dataService = Main.getDataService();
    private Popup errorPopup;

    /**
     * A ratio of 10 widens the grid by 1.8 and 12 by 2, so a preferred width of 400 becomes 720 or
     * 800; any other ratio keeps it.
     */
    private void initializePrefSize() {
        int ratio = Utils.calculateRatio(Main.getInstance());
        switch (ratio) {
            case 10:
                root.setPrefWidth(root.getPrefWidth() * 1.8);
                break;
            case 12:
                root.setPrefWidth(root.getPrefWidth() * 2);
                break;
        }
    }

    /**
     * Called to initialize a controller after its root element has been
     * completely processed.
     *
     * @param location  The location used to resolve relative paths for the root object, or
     *                  <tt>null</tt> if the location is not known.
     * @param resources The resources used to localize the root object, or <tt>null</tt> if
     *                  the root object was not localized.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        initializePrefSize();

        // Prepare hours to be selectable
        for (int i = 0; i < MAX_HOURS_TO_ADD; i++)
            comboHours.getItems().add(i);
        comboHours.setValue(0);

        // Only multiples of five pass, so the minutes combo offers 0, 5, ..., 55.
        for (int i = 0; i <= 55; i++) {
            if (i % 5 == 0)
                comboMinutes.getItems().add(i);
        }
        comboMinutes.setValue(0);


        // The index becomes -1 when setItems clears the selection, and updateHoursTable ignores
        // that value.
        userNameBox.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                updateHoursTable(newValue.intValue());
            }
        });
        userNameBox.setPrefWidth(userNameBox.getWidth());
        comboHours.setPrefWidth(comboHours.getWidth());
        comboMinutes.setPrefWidth(comboMinutes.getWidth());

        // Bound to the setting so that the picker follows later changes of the date format.
        datePicker.dateFormatProperty().bind(SettingsStorage.getInstance().dateFormatProperty());
        datePicker.selectedDateProperty().addListener(new ChangeListener<Date>() {
            @Override
            public void changed(ObservableValue<? extends Date> observableValue, Date oldDate, Date newDate) {
                updateHoursTable(userNameBox.getSelectionModel().getSelectedIndex());
            }
        });

        // prepare for keyboard
        reasonNumb.sceneProperty().addListener(Main.getApplicationModule().getKeyboardOpener().get());

        // Losing focus runs the reason check, so an empty reason shows the error popup at once and
        // not only on apply.
        reasonNumb.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (!newValue) {
                    verifyStringInput();
                }
            }
        });
    }

    public void setCallback(DialogCallback callback) {
        this.callback = callback;
    }

    /**
     * The index is into the sorted users list, which lines up with the names in the combo because
     * both were filled in the same order.
     */
    private void updateHoursTable(int newUserNumber) {
        // With no users or no selection the table is left as it is.
        if (Utils.isNullOrEmpty(userNameBox.getItems()) || newUserNumber == -1)
            return;

        long selectedUserId = users.get(newUserNumber).getNumericId();
        List<UserTimeSheet> timeSheets;
        try {
            timeSheets = dataService.getUserTimeSheets(selectedUserId);
        } catch (ServiceException e) {
            // Service failures are rethrown unchecked as TemporaryRethrow and not shown in the
            // popup.
            throw new TemporaryRethrow(e);
        }
        // The period bounds are kept in fields because applyModification reuses them to total the
        // logged time and to filter the refreshed table.
        startDate = new Date(Utils.prepareStartPeriodDate(datePicker.getSelectedDate()));
        endDate = new Date(Utils.prepareEndPeriodDate(datePicker.getSelectedDate()));

        fillHoursTable(UserTimeSheet.filterTimeSheetsByDate(timeSheets, startDate.getTime(), endDate.getTime()));
    }

    /**
     * Each reset fetches the live users again, sorts them by name ignoring case and puts every
     * control back to its default, with today as the date.
     */
    public void resetPopup() {
        editor = null;

        try {
            users = dataService.getLiveUsers();
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }

        Collections.sort(users, new Comparator<User>() {
            @Override
            public int compare(User l, User r) {
                return l.getName().compareToIgnoreCase(r.getName()); // ascending
            }
        });

        // fill up list of the users to be changed
        usersNames = FXCollections.observableArrayList();
        usersNames.clear();

        if (users != null && !users.isEmpty()) {
            for (User user : users) {
                usersNames.add(user.getName());
            }
        }
        // an empty list too replaces the names and the selection of the last reset
        userNameBox.setItems(usersNames);

        // reset values to empty
        comboHours.setValue(0);
        comboMinutes.setValue(0);
        reasonNumb.setText("");
        // Setting the date also fires the date listener, which refreshes the table for the
        // selected user, if any.
        datePicker.setSelectedDate(new Date(System.currentTimeMillis()));
        updateHoursTable(userNameBox.getSelectionModel().getSelectedIndex());
    }

    public void setEditor(User editor) {
        this.editor = editor;
    }

    /**
     * Columns are rebuilt on every call, and an empty or null list returns before any are added,
     * leaving the table without columns.
     */
    private void fillHoursTable(List<UserTimeSheet> timeSheets) {
        tbl_results.getColumns().clear();

        if (Utils.isNullOrEmpty(timeSheets))
            return;

        // first column
        tbl_results.setItems(FXCollections.observableList(timeSheets));
        TableColumn tc0 = new TableColumn(ResManager.getInstance().getResources().getString("tab_reports_table_login"));
        // Each column takes a third of the table width, so the three together fill 99% of it.
        tc0.prefWidthProperty().bind(tbl_results.widthProperty().multiply(0.33));
        tc0.setCellValueFactory(new Callback<TableColumn.CellDataFeatures, ObservableValue>() {
            @Override
            public ObservableValue call(TableColumn.CellDataFeatures cellDataFeatures) {
                UserTimeSheet userTimeSheet = (UserTimeSheet) cellDataFeatures.getValue();
                // A manual entry has a modified reason, so this column shows that reason in place
                // of the clock-in time.
                if (userTimeSheet.getModifiedReason() != null)
                    return new SimpleStringProperty(userTimeSheet.getModifiedReason());

                return new SimpleStringProperty(FormatterUtils.buildHoursReportString(userTimeSheet.getClockedIn(), SettingsStorage.getInstance()));
            }
        });
        tbl_results.getColumns().add(tc0);

        // second column
        TableColumn tc1 = new TableColumn(ResManager.getInstance().getResources().getString("tab_reports_table_logout"));
        tc1.prefWidthProperty().bind(tbl_results.widthProperty().multiply(0.33));
        tc1.setCellValueFactory(new Callback<TableColumn.CellDataFeatures, ObservableValue>() {
            @Override
            public ObservableValue call(TableColumn.CellDataFeatures cellDataFeatures) {
                UserTimeSheet userTimeSheet = (UserTimeSheet) cellDataFeatures.getValue();
                // For manual entries this column shows who made the change in place of the
                // clock-out time.
                if (userTimeSheet.getModifiedReason() != null)
                    return new SimpleStringProperty(userTimeSheet.getModifiedUser());

                return new SimpleStringProperty(FormatterUtils.buildHoursReportString(userTimeSheet.getClockedOut(), SettingsStorage.getInstance()));
            }
        });
        tbl_results.getColumns().add(tc1);

        // third column
        TableColumn tc2 = new TableColumn(ResManager.getInstance().getResources().getString("tab_reports_table_hours"));
        tc2.prefWidthProperty().bind(tbl_results.widthProperty().multiply(0.33));
        tc2.setCellValueFactory(new Callback<TableColumn.CellDataFeatures, ObservableValue>() {
            @Override
            public ObservableValue call(TableColumn.CellDataFeatures cellDataFeatures) {
                UserTimeSheet userTimeSheet = (UserTimeSheet) cellDataFeatures.getValue();
                // The duration is clock-out minus clock-in, so an entry from a decrease shows a
                // negative amount.
                return new SimpleStringProperty(FormatterUtils.buildHoursShortFullString(userTimeSheet.getClockedOut() - userTimeSheet.getClockedIn(),
                        ResManager.getInstance()));
            }
        });
        tbl_results.getColumns().add(tc2);
    }

    /**
     * Apply returns without a message when no valid user is selected and when no radio button is
     * chosen; the time and reason checks show their own error popups.
     */
    @FXML
    private void applyModification() {
        int selectedUserIndex = userNameBox.getSelectionModel().getSelectedIndex();
        if (selectedUserIndex < 0 || selectedUserIndex >= users.size())
            return;
        if (!verifyTimeInput() || !verifyStringInput() ||
                radioGroup.getSelectedToggle() == null)
            return;

        User user = users.get(selectedUserIndex);
        List<UserTimeSheet> userTimeSheets;
        try {
            userTimeSheets = dataService.getUserTimeSheets(user.getNumericId());
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }

        // Guava returns the last timesheet, or null when the user has none, so a user without
        // timesheets counts as not clocked in.
        UserTimeSheet timeSheet = Iterables.getLast(userTimeSheets, null);

        boolean isUserLoggedIn = timeSheet != null && timeSheet.getIsClockedIn();

        // if user is logged in then at least one user time sheet exists.
        if (isUserLoggedIn) {
            showErrorPopup(ResManager.getInstance().getResources().getString("man_hours_popup_clocked_error"), userNameBox);
            return;
        }

        // Sums the user's logged time inside the period set by the last table refresh.
        long totalTimeLogged = UserTimeSheet.computeTotalTimeSheetTimeByDate(userTimeSheets, startDate.getTime(), endDate.getTime());

        long hoursToMillis = comboHours.getValue() * HOURS_TO_MILLIS_CONVERS_RATIO;
        long minutesToMillis = comboMinutes.getValue() * ONE_MINUTE;
        // For example, 1 h 30 min gives 3,600,000 + 1,800,000 = 5,400,000 ms.
        long totalMillis = hoursToMillis + minutesToMillis;

        // The entry starts at the selected date's own timestamp; only its end moves with the
        // amount.
        long startOfTimeSheet = datePicker.getSelectedDate().getTime();
        long endOfTimeSheet = startOfTimeSheet;

        RadioButton selectedRadioButton = (RadioButton) radioGroup.getSelectedToggle();

        // The direction is found by comparing the button label with the localized strings; if
        // neither matches, the entry keeps zero length.
        boolean isIncreaseHours = selectedRadioButton.getText().equals(R.string("man_hours_popup_increase"));
        if (isIncreaseHours)
            endOfTimeSheet = startOfTimeSheet + totalMillis;

        boolean isDecreaseHours = selectedRadioButton.getText().equals(R.string("man_hours_popup_decrease"));
        if (isDecreaseHours) {
            // A decrease may not take the period total below zero: with 1 h logged (3,600,000 ms),
            // subtracting 1 h 30 min gives -1,800,000 and shows an error.
            if (totalTimeLogged - totalMillis < 0) {
                showErrorPopup(R.string("man_hours_popup_hr_error_negative_total_hours"), comboHours);
                return;
            }
            // A decrease is stored as an entry whose end is before its start, so its duration is
            // negative.
            endOfTimeSheet = startOfTimeSheet - totalMillis;
        }

        timeSheet = new UserTimeSheet(startOfTimeSheet,
                endOfTimeSheet,
                false,
                user.getNumericId(),
                user.getUserCost(),
                user.getName());
        timeSheet.setModifiedReason(reasonNumb.getText());
        // Combines the localized "by" word with the editor's name; the second column shows this
        // text for manual entries.
        timeSheet.setModifiedUser(R.string("string_by") + " " + editor.getName());
        // Earnings are computed from the user's cost rate and the entry's span, and the same rate
        // is passed to the constructor.
        timeSheet.calculateEarned(user.getUserCost());

        List<UserTimeSheet> newTimeSheets;
        try {
            // The service returns the user's updated timesheet list, which is filtered to the same
            // period so that the new entry shows at once.
            newTimeSheets = dataService.addTimeSheetToUser(timeSheet);
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }

        fillHoursTable(UserTimeSheet.filterTimeSheetsByDate(newTimeSheets, startDate.getTime(), endDate.getTime()));
    }

    private boolean verifyStringInput() {
        // matches tests the whole text, so the pattern rejects text made only of whitespace as
        // well as empty text.
        if (reasonNumb.getText().isEmpty() || reasonNumb.getText().matches("^\\s*")) {
            showErrorPopup(ResManager.getInstance().getResources().getString("man_hours_popup_rs_error"), reasonNumb);
            return false;
        }

        return true;
    }

    private boolean verifyTimeInput() {
        // A duration of 0 h 0 min is rejected, since that entry would change nothing.
        if (comboHours.getValue().equals(0) && comboMinutes.getValue().equals(0)) {
            showErrorPopup(ResManager.getInstance().getResources().getString("man_hours_popup_hr_error_zero"), comboHours);
            return false;
        }

        return true;
    }

    private void showErrorPopup(String text, Node objectWhichProduceError) {
        // The popup is placed just right of the offending control, 5 px in from its right edge and
        // level with its top, using window coordinates plus the control's layout position.
        double height = objectWhichProduceError.getBoundsInParent().getHeight();
        double width = objectWhichProduceError.getBoundsInParent().getWidth() - 5;
        double x = root.getScene().getWindow().getX() + objectWhichProduceError.getLayoutX() + width;
        double y = root.getScene().getWindow().getY() + objectWhichProduceError.getLayoutY();

        // The label's width is the grid's width minus 100 and its height matches the control;
        // auto-hide lets a click elsewhere close it.
        errorPopup = PopupsFactory.getInstance().getErrorPopUpLabel(text, root.getWidth() - 100, height);
        errorPopup.show(objectWhichProduceError, x, y);
        errorPopup.setAutoHide(true);
    }
}
