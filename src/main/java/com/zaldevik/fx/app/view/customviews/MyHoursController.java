/*
 * Builds and shows an hours report for one user. setData picks the user and resets both date
 * pickers to today. viewButtonPressed then loads every time sheet, keeps the sheets of that user
 * which match the chosen period, and finds the user's orders in it. It turns these into a row
 * list: a header, one row per closed sheet, and a total. fillReportView writes the header labels
 * and builds five table columns from those rows, filling arraysForXls and the shared
 * reportPrintHolder column by column. printButtonPressed sends that holder to every printer
 * configured for reports, so sheets and reportPrintHolder are state shared between viewing and
 * printing.
 */
package com.zaldevik.fx.app.view.customviews;

import com.zaldevik.bl.FormatterUtils;
import com.zaldevik.bl.beans.BillStatus;
import com.zaldevik.bl.beans.Order;
import com.zaldevik.bl.beans.RestaurantDetails;
import com.zaldevik.bl.beans.User;
import com.zaldevik.bl.beans.UserTimeSheet;
import com.zaldevik.bl.beans.data.GetOrdersByPeriodRequest;
import com.zaldevik.bl.beans.printing.PrintDocumentType;
import com.zaldevik.bl.beans.printing.PrinterReference;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.TemporaryRethrow;
import com.zaldevik.bl.service.printing.PrintService;
import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.api.calendar.DatePicker;
import com.zaldevik.fx.app.api.printing.BaseReportHolder;
import com.zaldevik.fx.app.resources.R;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.utils.DevExceptionHandler;
import com.zaldevik.fx.app.utils.PlatformExecutor;
import com.zaldevik.fx.app.utils.ReportUtils;
import com.zaldevik.fx.app.utils.Utils;
import com.zaldevik.fx.app.view.dialogs.DialogCallback;
import com.zaldevik.fx.app.view.dialogs.ErrorDialog;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;
import javafx.util.Duration;

import org.joda.time.DateTimeUtils;

public class MyHoursController implements Initializable {

    @FXML
    private Label lbl_header_printed;
    @FXML
    private Label lbl_header_reptype;
    @FXML
    private Label lbl_header_reprange;
    @FXML
    private Label lbl_header_first;
    @FXML
    private Label lbl_header_last;
    /**
     * Receives onInputCancel when the cancel button is pressed. It is set only through
     * setCallback.
     */
    private DialogCallback callback;
    @FXML
    private DatePicker dp_date_start;
    @FXML
    private DatePicker dp_date_end;
    /**
     * A pulsing fade on loadingLabel: opacity goes from 0.8 to 0.05 in 1000 ms and back, without
     * end, so one full pulse takes 2 seconds.
     */
    private FadeTransition ft;
    /**
     * Used as the table placeholder while a report is being built. fillReportView replaces it with
     * a no-data label when the date range is invalid.
     */
    Label loadingLabel;
    @FXML
    private TableView tbl_results;
    @FXML
    private Label lbl_header_currency;
    private User selUser;
    /**
     * Localized label of the total row. The cell factories and print loops compare holder names
     * against it to choose the total formatting.
     */
    private final String TABLE_TOTAL = ResManager.getInstance().getResources().getString("tab_reports_table_total");
    /**
     * Localized divider text. Any row whose name equals it gets blank cells in every column except
     * the name column.
     */
    private final String TABLE_DIVIDER = ResManager.getInstance().getResources().getString("tab_reports_table_divider");
    /**
     * Column-major copy of the report. It holds one inner list per table column: the column
     * heading followed by one string per row, rebuilt on each successful fillReportView call.
     */
    ArrayList<ArrayList<String>> arraysForXls;
    /**
     * Print model shared with printButtonPressed. It is created on the first successful report and
     * reused afterwards, with its headers replaced and its rows reset.
     */
    BaseReportHolder reportPrintHolder;
    @FXML
    private Button btn_print;
    @FXML
    private Label lbl_tab_reports_header_range;
    /**
     * Taken from Main when the controller is created. It is used for time sheets, orders,
     * restaurant details and printer references.
     */
    private DataService dataService = Main.getDataService();
    /**
     * After a valid view, holds only the selected user's sheets that passed the period filter,
     * still-open ones included. It stays null until then, which makes printButtonPressed do
     * nothing.
     */
    private List<UserTimeSheet> sheets;

    /**
     * Runs once after FXML injection. It styles both date pickers and binds them to the global
     * date format, prepares and starts the loading pulse, and preselects today in both pickers
     * before linking them with DatePicker.connectDates.
     */
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        dp_date_start.getTextField().setId("txf_datepicker");
        dp_date_start.getCalendarView().getStyleClass().add("txt_size_20");
        // bind to the global properties
        dp_date_start.dateFormatProperty().bind(SettingsStorage.getInstance().dateFormatProperty());

        dp_date_end.getTextField().setId("txf_datepicker");
        dp_date_end.getCalendarView().getStyleClass().add("txt_size_20");
        // bind to the global properties
        dp_date_end.dateFormatProperty().bind(SettingsStorage.getInstance().dateFormatProperty());

        ft = new FadeTransition(Duration.millis(1000));
        ft.setFromValue(0.8);
        ft.setToValue(0.05);
        ft.setCycleCount(FadeTransition.INDEFINITE);
        ft.setAutoReverse(true);

        loadingLabel = new Label(
                ResManager.getInstance().getResources().getString("tab_reports_loading"));
        loadingLabel.getStyleClass().add("txt_very_big");
        ft.setNode(loadingLabel);
        // The animation keeps running while the label is not displayed. viewButtonPressed calls
        // play again each time it shows the label.
        ft.play();

        // set dates
        dp_date_start.setSelectedDate(
                (new GregorianCalendar(new GregorianCalendar()
                .get(Calendar.YEAR), new GregorianCalendar().get(Calendar.MONTH), new GregorianCalendar()
                .get(Calendar.DAY_OF_MONTH))).getTime());

        // The three-argument GregorianCalendar constructor leaves the time at 00:00:00.000, so
        // both pickers hold local midnight of today. The end of the period is widened to the end
        // of that day when the report is built.
        dp_date_end.setSelectedDate(
                (new GregorianCalendar(new GregorianCalendar()
                .get(Calendar.YEAR), new GregorianCalendar().get(Calendar.MONTH), new GregorianCalendar()
                .get(Calendar.DAY_OF_MONTH))).getTime());

        DatePicker.connectDates(dp_date_start, dp_date_end);
    }

    /**
     * Must be called before the cancel button is used, because cancelButtonPressed calls the
     * callback without checking it.
     */
    public void setCallback(DialogCallback callback) {
        this.callback = callback;
    }

    /**
     * Hands cancellation to the owner through the callback. No state of this controller is reset
     * here, so a later setData starts from whatever the last report left.
     */
    @FXML
    private void cancelButtonPressed() {
        callback.onInputCancel();
    }

    /**
     * Entry point for showing a user's hours. It clears old rows, resets the period to today only,
     * stores the user for the filters and builds the report at once. Passing a null event works
     * because viewButtonPressed never reads its argument.
     */
    public void setData(User user) {
        tbl_results.getItems().clear();
        // set dates
        dp_date_start.setSelectedDate(
                (new GregorianCalendar(new GregorianCalendar()
                .get(Calendar.YEAR), new GregorianCalendar().get(Calendar.MONTH), new GregorianCalendar()
                .get(Calendar.DAY_OF_MONTH))).getTime());

        dp_date_end.setSelectedDate(
                (new GregorianCalendar(new GregorianCalendar()
                .get(Calendar.YEAR), new GregorianCalendar().get(Calendar.MONTH), new GregorianCalendar()
                .get(Calendar.DAY_OF_MONTH))).getTime());

        // Must be set before any view runs, since both the sheet filter and the order filter
        // compare ids with selUser.getNumericId.
        selUser = user;
        // set data
        viewButtonPressed(null);
    }

    /**
     * Prints only after a report exists: sheets is set by a valid view and reportPrintHolder by
     * fillReportView. Every printer reference registered for REPORT documents gets its own
     * asynchronous print job, and a failed job raises an error dialog naming that printer.
     */
    @FXML
    private void printButtonPressed() {
        if (sheets != null) {
            if (reportPrintHolder != null) {
                // The body is declared to throw Exception, so the service calls inside need no
                // local try/catch; DevExceptionHandler.safeRun receives whatever they throw.
                DevExceptionHandler.safeRun(new DevExceptionHandler.ExceptionRunnable() {

                    @Override
                    public void run() throws Exception {
                        final PrintService printService = Main.getPrintService();
                        Iterable<PrinterReference> printerReferences = dataService.getPrinterReferences()
                                .getForDocumentTypes(PrintDocumentType.REPORT);

                        for (PrinterReference printerReference : printerReferences) {
                            // print returns a future straight away, so jobs for several printers
                            // are started one after another without waiting for each other.
                            ListenableFuture future = printService.print(reportPrintHolder, PrintDocumentType.REPORT, printerReference);
                            // The error dialog callback is built with this printer's name in its
                            // message. The PlatformExecutor is the executor Futures.addCallback
                            // uses to run it.
                            Futures.addCallback(future,
                                    ErrorDialog.callback("print.error.title")
                                    .message(Exception.class, R.string("print.error.failed.report", printerReference.getName()))
                                    .build(), new PlatformExecutor());
                        }
                    }
                });
            }
        }
    }

    /**
     * Clears the table, shows the pulsing loading placeholder, and queues the report building with
     * Platform.runLater, so the work runs in a later FX event after this handler returns. If the
     * date range is invalid, holders stays null, firstBill and lastBill stay 0, and fillReportView
     * shows the error state.
     */
    @FXML
    private void viewButtonPressed(MouseEvent mouseEvent) {
        tbl_results.getColumns().clear();
        if (tbl_results.getItems() != null) {
            tbl_results.getItems().clear();
        }

        tbl_results.setPlaceholder(loadingLabel);
        ft.play();

        // start process data
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // Stays null when the range is invalid; fillReportView uses that as the signal for
                // its error branch.
                List<HolderResult> holders = null;

                boolean dateRangeIsValid = Utils.isDateRangeCorrect(
                        dp_date_start.getSelectedDate(),
                        dp_date_end.getSelectedDate());

                long firstBill = 0;
                long lastBill = 0;
                //from and to dates
                long startDate = dp_date_start.getSelectedDate().getTime();
                // Moves the end to the last millisecond of the selected end day. With the picker
                // at local midnight, adding 86,400,000 ms and subtracting 1 gives 23:59:59.999, so
                // sheets and orders on the end day are included. The int product 24*60*60*1000 is
                // 86,400,000 and does not overflow.
                long endDate = new Date(dp_date_end.getSelectedDate().getTime() + 24 * 60 * 60 * 1000 - 1).getTime();
                if (dateRangeIsValid) {
                    try {
                        // Fetches the sheets of all users; the loop below narrows them to selUser.
                        // ServiceException is wrapped in TemporaryRethrow, which must be unchecked
                        // because Runnable.run cannot throw checked exceptions.
                        sheets = dataService.getAllTimeSheets();
                    } catch (ServiceException ex) {
                        throw new TemporaryRethrow(ex);
                    }
                    // Sorted before filtering, so the kept sheets, and with them the table rows,
                    // follow the order of UserTimeSheet.getIdLoginLogoutComparator.
                    Collections.sort(sheets, UserTimeSheet.getIdLoginLogoutComparator());
                    // process data
                    long totalTime = 0;
                    double totalEarned = 0;
                    holders = new ArrayList<>();

                    // keep only the selected user's sheets within the period
                    ArrayList<UserTimeSheet> shts = new ArrayList<UserTimeSheet>();
                    for (UserTimeSheet tsht : sheets) {
                        // A sheet is kept when it belongs to the selected user and either
                        // ReportUtils.notCoverTime returns false for the period or
                        // ReportUtils.manualTSheetTime accepts it for the start date.
                        if (tsht.getUserId() == selUser.getNumericId()
                                && (!ReportUtils.notCoverTime(startDate, endDate, tsht) || ReportUtils.manualTSheetTime(startDate, tsht))) {
                            shts.add(tsht);
                        }
                    }
                    // The shared sheets list is refilled in place with the kept sheets, so
                    // printButtonPressed later sees only this user's filtered sheets.
                    sheets.clear();
                    sheets.addAll(shts);
                    // First row: the user's name with userName set, which makes every value column
                    // blank for it. Nesting 0 means no indent.
                    HolderResult holderStart = new HolderResult(selUser.getName(), null, 0, false);
                    holderStart.userName = selUser.getName();
                    holders.add(holderStart);
                    for (UserTimeSheet timeSheet : sheets) {
                        // Per-sheet rows have an empty name and nesting 1, so their name column
                        // shows only a three-space indent.
                        HolderResult holder = new HolderResult(String.valueOf(""), null, 0, false);
                        holder.loginTime = timeSheet.getClockedIn();
                        holder.logoutTime = timeSheet.getClockedOut();
                        holder.userId = timeSheet.getUserId();
                        holder.earned = timeSheet.getEarned();
                        holder.userModified = timeSheet.getModifiedReason();
                        holder.userBy = timeSheet.getModifiedUser();
                        holder.nesting = 1;
                        // Only clocked-out sheets get a row and count toward the totals; open
                        // sheets are skipped here but stay in sheets. For example, a sheet from
                        // 09:00 to 17:30 adds 30,600,000 ms to totalTime.
                        if (!timeSheet.getIsClockedIn()) {
                            holders.add(holder);
                            totalTime += (timeSheet.getClockedOut() - timeSheet.getClockedIn());
                            totalEarned += timeSheet.getEarned();
                        }
                    }
                    // Total row. totalTime is stored in both time fields because the login column
                    // formats loginTime as short hours and the logout column turns loginTime into
                    // decimal hours.
                    HolderResult holderEnd = new HolderResult(TABLE_TOTAL, null, 0, false);
                    holderEnd.loginTime = totalTime;
                    holderEnd.logoutTime = totalTime;
                    holderEnd.earned = totalEarned;
                    holders.add(holderEnd);

                    // find dates of bills
                    List<Order> orders;
                    try {
                        // Orders are requested for the same widened period, then narrowed to those
                        // whose waiter id matches the selected user.
                        orders = dataService.getOrdersByPeriod(new GetOrdersByPeriodRequest(startDate, endDate));
                    } catch (ServiceException ex) {
                        throw new TemporaryRethrow(ex);
                    }
                    List<Order> userOrders = new LinkedList<>();
                    for (Order order : orders) {
                        if (order.getWaiter_id() == selUser.getNumericId()) {
                            userOrders.add(order);
                        }
                    }
                    // Sorting by last update time puts the earliest order at index 0 and the
                    // latest at the end. With no orders, both values stay 0 and are shown later as
                    // a dash.
                    if (!userOrders.isEmpty()) {
                        Collections.sort(userOrders, new Comparator<Order>() {
                            @Override
                            public int compare(Order l, Order r) {
                                return Long.compare(l.getLast_update_time(), r.getLast_update_time());
                            }
                        });
                        firstBill = userOrders.get(0).getLast_update_time();
                        lastBill = userOrders.get(userOrders.size() - 1).getLast_update_time();
                    }
                }

                // fill report table view
                fillReportView(holders, firstBill, lastBill, startDate, endDate);
            }
        });
    }

    /**
     * Renders either the error state, when hldresults is null, or the report. In the report branch
     * each of the five columns is built twice. One copy is a cell value factory for the table. The
     * other is a loop that writes the same cases into arraysForXls and into reportPrintHolder,
     * where row i matches hldresults index i. A formatting change in one copy usually needs the
     * same change in the other.
     */
    private void fillReportView(List<HolderResult> hldresults, long firstBill, long lastBill, long startDate, long endDate) {
        ResourceBundle resources = ResManager.getInstance().getResources();
        //show printed date
        lbl_header_printed.setText(FormatterUtils.buildReportFullDateString(DateTimeUtils.currentTimeMillis(), SettingsStorage.getInstance()));
        //show report type
        lbl_header_reptype.setText(resources.getString("tab_reports_table_hours"));
        //show currency code
        lbl_header_currency.setText(SettingsStorage.getInstance().getCurrencyCode());
        //show dates of first and last bills
        if (firstBill > 0) {
            // A positive timestamp is formatted with its day name. A value of 0 means the user had
            // no orders in the period, so a dash is shown and the label is disabled.
            lbl_header_first.setText(FormatterUtils.buildFullDateWithDayNameString(firstBill, SettingsStorage.getInstance()));
        } else {
            lbl_header_first.setText("---");
        }
        lbl_header_first.setDisable(firstBill == 0);
        if (lastBill > 0) {
            lbl_header_last.setText(FormatterUtils.buildFullDateWithDayNameString(lastBill, SettingsStorage.getInstance()));
        } else {
            lbl_header_last.setText("---");
        }
        lbl_header_last.setDisable(lastBill == 0);
        // if error
        if (hldresults == null) {
            // Invalid range: the range label shows a localized error in red, and the table is
            // emptied and given a no-data placeholder. arraysForXls and reportPrintHolder keep
            // their previous contents.
            lbl_header_reprange.setText(resources.getString("tab_reports_header_incorrect_range"));
            lbl_header_reprange.getStyleClass().removeAll("lbl_txblack");
            lbl_header_reprange.getStyleClass().add("lbl_txred_imp");
            //change styles
            lbl_tab_reports_header_range.getStyleClass().removeAll("lbl_txtblack");
            lbl_tab_reports_header_range.getStyleClass().add("lbl_txred_imp");
            // make clear Table
            tbl_results.getColumns().clear();
            if (tbl_results.getItems() != null) {
                tbl_results.getItems().clear();
            }
            //set no data label
            Label noDataPlaceholder = new Label();
            noDataPlaceholder.setText(resources.getString("tab_reports_placeholder"));
            tbl_results.setPlaceholder(noDataPlaceholder);
        } else {
            // if no error
            //  remove warning styles
            lbl_header_reprange.getStyleClass().removeAll("lbl_txred_imp");
            lbl_tab_reports_header_range.getStyleClass().removeAll("lbl_txred_imp");
            //  show dates of start and end
            lbl_header_reprange.setText(FormatterUtils.buildDateString(dp_date_start.getSelectedDate().getTime(), SettingsStorage.getInstance()) + " - "
                    + FormatterUtils.buildDateString(new Date(dp_date_end.getSelectedDate().getTime() + 24 * 60 * 60 * 1000 - 1).getTime(), SettingsStorage.getInstance()));

            // create holder instance
            RestaurantDetails restaurantDetails;
            try {
                // The restaurant name is needed for the print header. A ServiceException is
                // wrapped in TemporaryRethrow and leaves this method.
                restaurantDetails = dataService.getRestaurantDetails();
            } catch (ServiceException ex) {
                throw new TemporaryRethrow(ex);
            }

            // A fresh column list on each successful run, so values from earlier reports do not
            // carry over.
            arraysForXls = new ArrayList<ArrayList<String>>();
            // On first use, the first and last bill label texts go into the holder as they are.
            // Later runs prefix them with the localized first and last headings and call
            // resetHolders to drop the old rows.
            if (reportPrintHolder == null) {
                reportPrintHolder = new BaseReportHolder(restaurantDetails.getName(),
                        BaseReportHolder.ReportTypes.REPORT_HOURS,
                        lbl_header_reptype.getText(),
                        lbl_header_first.getText(),
                        lbl_header_last.getText());
            } else {
                //  do not forget to clear holder for new report!!!
                reportPrintHolder.setHeaders(restaurantDetails.getName(),
                        BaseReportHolder.ReportTypes.REPORT_HOURS,
                        lbl_header_reptype.getText(),
                        String.format("%s %s", ResManager.getInstance().getResources().getString("tab_reports_header_first"), lbl_header_first.getText()),
                        String.format("%s %s", ResManager.getInstance().getResources().getString("tab_reports_header_last"), lbl_header_last.getText()));
                //  reset report print holder
                reportPrintHolder.resetHolders();
            }

            //display report
            tbl_results.getColumns().clear();
            // The holder list backs the table directly; each column's factory casts the row value
            // back to HolderResult.
            tbl_results.setItems(FXCollections.observableList(hldresults));

            // create columns of TableView and fill them
            TableColumn tc0 = new TableColumn<String, String>(resources.getString("tab_reports_table_name"));
            // styling
            manageTableCellsStyle(tc0);
            // set tables parameters
            tc0.prefWidthProperty().bind(tbl_results.widthProperty().multiply(0.20));
            tc0.setCellValueFactory(new Callback<TableColumn.CellDataFeatures, ObservableValue>() {
                @Override
                public ObservableValue call(TableColumn.CellDataFeatures cellDataFeatures) {
                    HolderResult holder = (HolderResult) cellDataFeatures.getValue();
                    StringBuilder nesting = new StringBuilder();
                    // The indent is three spaces per nesting level, so a sheet row at nesting 1
                    // shows three spaces before its empty name.
                    for (int i = 1; i <= holder.nesting; i++) {
                        nesting.append("   ");
                    }
                    return new SimpleStringProperty(nesting + holder.name);
                }
            });
            tbl_results.getColumns().add(tc0);

            // filling print report arraylist
            ArrayList<String> arrayForXls0 = new ArrayList<String>();
            arrayForXls0.add(tc0.getText());
            // Row 0 padding is reset to 0 before each column's loop. Where a loop sets padding, it
            // then sets each row's padding from that holder's nesting.
            reportPrintHolder.setPaddingToRowValues(0, 0);
            int i = 0;
            for (HolderResult holder : hldresults) {
                arrayForXls0.add(holder.name);
                // i++ advances after the value is added, so the padding call uses i - 1, the same
                // row just written.
                reportPrintHolder.addStringToRowValues(i++, holder.name);
                reportPrintHolder.setPaddingToRowValues(i - 1, holder.nesting);
            }

            //  add list of values to arrayList for print report
            arraysForXls.add(arrayForXls0);

            TableColumn tc = new TableColumn<String, String>(resources.getString("tab_reports_table_login"));
            // styling
            manageTableCellsStyle(tc);
            // set tables parameters
            tc.prefWidthProperty().bind(tbl_results.widthProperty().multiply(0.20));
            tc.setCellValueFactory(new Callback<TableColumn.CellDataFeatures, ObservableValue>() {
                @Override
                public ObservableValue call(TableColumn.CellDataFeatures cellDataFeatures) {
                    HolderResult holder = (HolderResult) cellDataFeatures.getValue();
                    // Login column: blank for the user header row and any divider row, the
                    // modification reason for an edited sheet, short hours for the total row, and
                    // the formatted login time otherwise.
                    if (holder.name.equals(TABLE_DIVIDER) || holder.userName != null) {
                        return new SimpleStringProperty(String.valueOf(""));
                    } else if (holder.userModified != null) {
                        return new SimpleStringProperty(holder.userModified);
                    } else if (holder.name.equals(TABLE_TOTAL)) {
                        return new SimpleStringProperty(FormatterUtils.buildHoursShortString(holder.loginTime));
                    } else {
                        return new SimpleStringProperty(FormatterUtils.buildHoursReportString(holder.loginTime, SettingsStorage.getInstance()));
                    }
                }
            });
            tbl_results.getColumns().add(tc);

            // filling print report arraylist
            ArrayList<String> arrayForXls1 = new ArrayList<String>();
            arrayForXls1.add(tc.getText());
            reportPrintHolder.setPaddingToRowValues(0, 0);
            i = 0;
            // Repeats the login column rules for the xls and print outputs. This loop writes
            // values only and sets no row padding.
            for (HolderResult holder : hldresults) {
                String result = "";
                if (holder.name.equals(TABLE_DIVIDER) || holder.userName != null) {
                    result = String.valueOf("");
                } else if (holder.userModified != null) {
                    result = holder.userModified;
                } else if (holder.name.equals(TABLE_TOTAL)) {
                    result = FormatterUtils.buildHoursShortString(holder.loginTime);
                } else {
                    result = FormatterUtils.buildHoursReportString(holder.loginTime, SettingsStorage.getInstance());
                }
                arrayForXls1.add(result);
                reportPrintHolder.addStringToRowValues(i++, result);
            }

            //  add list of values to arrayList for print report
            arraysForXls.add(arrayForXls1);

            TableColumn tc2 = new TableColumn<String, String>(resources.getString("tab_reports_table_logout"));
            // styling
            manageTableCellsStyle(tc2);
            // set tables parameters
            tc2.prefWidthProperty().bind(tbl_results.widthProperty().multiply(0.20));
            tc2.setCellValueFactory(new Callback<TableColumn.CellDataFeatures, ObservableValue>() {
                @Override
                public ObservableValue call(TableColumn.CellDataFeatures cellDataFeatures) {
                    HolderResult holder = (HolderResult) cellDataFeatures.getValue();
                    // Logout column: the modifying user for an edited sheet, total decimal hours
                    // for the total row, and the formatted logout time otherwise.
                    if (holder.name.equals(TABLE_DIVIDER) || holder.userName != null) {
                        return new SimpleStringProperty(String.valueOf(""));
                    } else if (holder.userModified != null) {
                        return new SimpleStringProperty(holder.userBy);
                    } else if (holder.name.equals(TABLE_TOTAL)) {
                        // Total milliseconds divided by 3,600,000.0 give hours as a double. For
                        // example, 27,000,000 ms becomes 7.5, which formatPrice then formats.
                        return new SimpleStringProperty(FormatterUtils.formatPrice(holder.loginTime / (1000 * 60 * 60.0)));
                    } else {
                        return new SimpleStringProperty(FormatterUtils.buildHoursReportString(holder.logoutTime, SettingsStorage.getInstance()));
                    }
                }
            });
            tbl_results.getColumns().add(tc2);

            // filling print report arraylist
            ArrayList<String> arrayForXls2 = new ArrayList<String>();
            arrayForXls2.add(tc2.getText());
            reportPrintHolder.setPaddingToRowValues(0, 0);
            i = 0;
            for (HolderResult holder : hldresults) {
                String result = "";
                if (holder.name.equals(TABLE_DIVIDER) || holder.userName != null) {
                    result = String.valueOf("");
                } else if (holder.userModified != null) {
                    result = String.valueOf(holder.userBy);
                } else if (holder.name.equals(TABLE_TOTAL)) {
                    result = FormatterUtils.formatPrice(holder.loginTime / (1000 * 60 * 60.0));
                } else {
                    result = FormatterUtils.buildHoursReportString(holder.logoutTime, SettingsStorage.getInstance());
                }
                arrayForXls2.add(result);
                // Here the index advances in the padding call, after both calls have used the same
                // row.
                reportPrintHolder.addStringToRowValues(i, result);
                reportPrintHolder.setPaddingToRowValues(i++, holder.nesting);
            }

            //  add list of values to arrayList for print report
            arraysForXls.add(arrayForXls2);

            TableColumn tc21 = new TableColumn<String, String>(resources.getString("tab_reports_table_hours"));
            // styling
            manageTableCellsBoldStyle(tc21);
            // set tables parameters
            tc21.prefWidthProperty().bind(tbl_results.widthProperty().multiply(0.20));
            tc21.setCellValueFactory(new Callback<TableColumn.CellDataFeatures, ObservableValue>() {
                @Override
                public ObservableValue call(TableColumn.CellDataFeatures cellDataFeatures) {
                    HolderResult holder = (HolderResult) cellDataFeatures.getValue();
                    // Hours column: blank for the header, divider and total rows, so the total
                    // hours appear only in the login and logout columns.
                    if (holder.name.equals(TABLE_DIVIDER) || holder.userName != null) {
                        return new SimpleStringProperty(String.valueOf(""));
                    } else if (holder.name.equals(TABLE_TOTAL)) {
                        return new SimpleStringProperty("");
                    } else {
                        // The shown duration is clipped to the period. A shift from 22:00 the day
                        // before to 06:00, with a period starting at 00:00, counts only 6 hours.
                        long startInterval = Math.max(holder.loginTime, startDate);
                        long endInterval = Math.min(holder.logoutTime, endDate);
                        return new SimpleStringProperty(FormatterUtils.buildHoursShortFullString((endInterval - startInterval),
                                ResManager.getInstance()));
                    }
                }
            });
            tbl_results.getColumns().add(tc21);

            // filling print report arraylist
            ArrayList<String> arrayForXls21 = new ArrayList<String>();
            arrayForXls21.add(tc21.getText());
            reportPrintHolder.setPaddingToRowValues(0, 0);
            i = 0;
            for (HolderResult holder : hldresults) {
                String result = "";
                if (holder.name.equals(TABLE_DIVIDER) || holder.userName != null) {
                    result = String.valueOf("");
                } else if (holder.name.equals(TABLE_TOTAL)) {
                    result = "";
                } else {
                    // The exported and printed values use the full logged interval, logoutTime
                    // minus loginTime, without clipping to the period. The same 22:00 to 06:00
                    // shift counts 8 hours here.
                    result = FormatterUtils.buildHoursShortFullString(holder.logoutTime - holder.loginTime, ResManager.getInstance());
                }
                arrayForXls21.add(result);
                // the print report uses the shortest hours format
                if (holder.name.equals(TABLE_DIVIDER) || holder.userName != null) {
                    result = String.valueOf("");
                } else if (holder.name.equals(TABLE_TOTAL)) {
                    result = "";
                } else {
                    result = FormatterUtils.buildHoursShortestFullString(holder.logoutTime - holder.loginTime, ResManager.getInstance());
                }
                reportPrintHolder.addStringToRowValues(i, result);
                reportPrintHolder.setPaddingToRowValues(i++, holder.nesting);

            }

            //  add list of values to arrayList for print report
            arraysForXls.add(arrayForXls21);

            TableColumn tc3 = new TableColumn<String, String>(resources.getString("tab_reports_table_earned"));
            // styling
            manageTableCellsStyle(tc3);
            // set tables parameters
            tc3.prefWidthProperty().bind(tbl_results.widthProperty().multiply(0.15));
            tc3.setCellValueFactory(new Callback<TableColumn.CellDataFeatures, ObservableValue>() {
                @Override
                public ObservableValue call(TableColumn.CellDataFeatures cellDataFeatures) {
                    HolderResult holder = (HolderResult) cellDataFeatures.getValue();
                    // Earned column: both the total row and sheet rows format the earned amount
                    // with formatPrice. The header row is blank and its earned value stays at 0.0.
                    if (holder.name.equals(TABLE_DIVIDER) || holder.userName != null) {
                        return new SimpleStringProperty(String.valueOf(""));
                    } else if (holder.name.equals(TABLE_TOTAL)) {
                        return new SimpleStringProperty(FormatterUtils.formatPrice(holder.earned));
                    } else {
                        return new SimpleStringProperty(FormatterUtils.formatPrice(holder.earned));
                    }
                }
            });
            tbl_results.getColumns().add(tc3);

            // filling print report arraylist
            ArrayList<String> arrayForXls3 = new ArrayList<String>();
            arrayForXls3.add(tc3.getText());
            reportPrintHolder.setPaddingToRowValues(0, 0);
            i = 0;
            for (HolderResult holder : hldresults) {
                String result = "";
                if (holder.name.equals(TABLE_DIVIDER) || holder.userName != null) {
                    result = String.valueOf("");
                } else if (holder.name.equals(TABLE_TOTAL)) {
                    result = FormatterUtils.formatPrice(holder.earned);
                } else {
                    result = FormatterUtils.formatPrice(holder.earned);
                }
                arrayForXls3.add(result);
                reportPrintHolder.addStringToRowValues(i++, result);
                reportPrintHolder.setPaddingToRowValues(i - 1, holder.nesting);
            }

            //  add list of values to arrayList for print report
            arraysForXls.add(arrayForXls3);

            //  set date range header
            reportPrintHolder.setDateRange(String.format("%s %s", ResManager.getInstance().getResources().getString("tab_reports_header_range"),
                    lbl_header_reprange.getText()));
        }
    }

    /**
     * Installs a cell factory for the hours column. Its cells' code matches manageTableCellsStyle:
     * each cell shows the row's string as plain text.
     */
    private void manageTableCellsBoldStyle(TableColumn tablec) {
        tablec.setCellFactory(new Callback<TableColumn, TableCell>() {
            @Override
            public TableCell call(TableColumn tableColumn) {

                // Empty or null values clear the cell text, so a reused cell does not keep
                // the text of a previous row.
                TableCell cell = new TableCell<String, String>() {
                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        setText(empty ? null : item);
                    }
                };

                return cell;
            }
        });
    }

    /**
     * Used for every column except hours. Each new cell shows the row's text, or no text when
     * empty, so a reused cell drops the previous row's text.
     */
    private void manageTableCellsStyle(TableColumn tablec) {
        tablec.setCellFactory(new Callback<TableColumn, TableCell>() {
            @Override
            public TableCell call(TableColumn tableColumn) {

                TableCell cell = new TableCell<String, String>() {
                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        setText(empty ? null : item);
                    }
                };

                return cell;
            }
        });
    }

    /**
     * A report row. The header row carries userName; sheet rows carry times, earnings and
     * modification details; the total row carries the summed time in both time fields and the
     * summed earnings.
     */
    private static class HolderResult {

        public final String name;
        public final List<String> parents;
        public int itemsNumber;
        public int nesting;
        public int sum;
        public final boolean isItem;
        public ArrayList<HolderResult> children;
        public float percent;
        public BillStatus status;
        public long userId;
        public long loginTime;
        public long logoutTime;
        public double earned;
        public String userName;
        public String userModified;
        public String userBy;

        /**
         * Every construction in this file passes null parents and false for isItem; nesting sets
         * the indent level and the print padding.
         */
        public HolderResult(String name, List<String> parents, int nesting, boolean isItem) {
            this.name = name;
            this.parents = parents;
            this.nesting = nesting;
            this.isItem = isItem;
        }

        /**
         * Equality compares only the name, so all sheet rows, which share the empty name, are
         * equal to each other.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            HolderResult that = (HolderResult) o;

            return name != null ? name.equals(that.name) : that.name == null;
        }

        /**
         * Matches equals by hashing only the name, with 0 for a null name.
         */
        @Override
        public int hashCode() {
            return name != null ? name.hashCode() : 0;
        }
    }

}
