/*
 * Runs a reports tab where the user picks a date range, an optional hour window and an optional
 * waiter filter, then a report type. The matching ReportRunnable from ReportFactory runs on the
 * shared background executor. It reads its orders, users and date settings back from this
 * controller, which is its ReportSource, and then calls back with a ReportBuilder. On the JavaFX
 * thread that builder fills the header labels, the results table and an export list. Once a
 * builder has arrived, the view, print and export buttons are enabled. Export writes the header
 * and the export list to an .xls file, and the multi-report button runs every checked report in
 * turn and prints them together.
 */
package com.zaldevik.fx.app.view;

import com.zaldevik.bl.FormatterUtils;
import com.zaldevik.bl.beans.BillStatus;
import com.zaldevik.bl.beans.Order;
import com.zaldevik.bl.beans.ProductMenuItem;
import com.zaldevik.bl.beans.RestaurantDetails;
import com.zaldevik.bl.beans.User;
import com.zaldevik.bl.beans.data.GetOrdersByPeriodRequest;
import com.zaldevik.bl.beans.printing.PrintDocumentType;
import com.zaldevik.bl.beans.printing.PrinterReference;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.TemporaryRethrow;
import com.zaldevik.bl.service.printing.PrintService;
import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.TasksManager;
import com.zaldevik.fx.app.api.calendar.DatePicker;
import com.zaldevik.fx.app.api.printing.BaseReportHolder;
import com.zaldevik.fx.app.api.printing.MultiReportHolder;
import com.zaldevik.fx.app.api.reports.HeaderLine;
import com.zaldevik.fx.app.api.reports.ReportBuilder;
import com.zaldevik.fx.app.api.reports.ReportFactory;
import com.zaldevik.fx.app.api.reports.ReportRunnable;
import com.zaldevik.fx.app.api.reports.ReportSource;
import com.zaldevik.fx.app.resources.R;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.utils.CommonPredicates;
import com.zaldevik.fx.app.utils.DevExceptionHandler;
import com.zaldevik.fx.app.utils.PlatformExecutor;
import com.zaldevik.fx.app.utils.ReportUtils;
import com.zaldevik.fx.app.utils.Utils;
import com.zaldevik.fx.app.view.dialogs.BaseDialog;
import com.zaldevik.fx.app.view.dialogs.DialogCallback;
import com.zaldevik.fx.app.view.dialogs.DialogFactory;
import com.zaldevik.fx.app.view.dialogs.ErrorDialog;
import com.zaldevik.fx.app.view.dialogs.popups.PopupsFactory;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;
import javafx.util.Callback;
import javafx.util.Duration;

import javax.annotation.Nullable;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;
import org.joda.time.DateTimeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The filter state (date pickers, hourStart/hourEnd, usersFilter and the two mode flags) is read
 * by report runnables through the ReportSource methods below, possibly on a background thread.
 */
public class ReportsTabController implements Initializable, Closeable, ReportSource {

    private static final Logger log = LoggerFactory.getLogger(ReportsTabController.class);

    @FXML
    private GridPane hld_right_side;
    @FXML
    private Label lbl_hour_data;
    @FXML
    private VBox hld_user_data;
    @FXML
    private VBox hld_header;

    private BaseDialog reportViewDialog;

    @FXML
    private DatePicker dp_date_start;
    @FXML
    private DatePicker dp_date_end;

    @FXML
    private Button btn_tax_report;

    private Popup timepickerPopup;

    /**
     * Only the hour and minute of hourStart and hourEnd are used; the calendar date is a fixed
     * placeholder set in resetDates or hoursCallback.
     */
    private GregorianCalendar hourStart;
    private GregorianCalendar hourEnd;

    private ResourceBundle resources = ResManager.getInstance().getResources();

    /**
     * Replaced by the list that the user-filter popup returns; getUsers and the order predicate
     * read it only while userFilterMode is true.
     */
    private List<User> usersFilter = new ArrayList<User>();

    /**
     * userFilterMode and hourFilterMode mirror chk_user and chk_hour; they are set only by the two
     * ...ChkBoxPressed handlers, so each code path that ticks a checkbox calls the handler too.
     */
    private boolean userFilterMode = false;
    private boolean hourFilterMode = false;

    @FXML
    private CheckBox cbVoid;
    @FXML
    private CheckBox cbDiscount;
    @FXML
    private CheckBox cbNonPay;
    @FXML
    private CheckBox cbPaymentMethod;
    @FXML
    private CheckBox cbSalesSumm;
    @FXML
    private CheckBox cbSalesDet;
    @FXML
    private CheckBox cbSalesDetPerc;
    @FXML
    private CheckBox cbTaxReport;
    @FXML
    private CheckBox cbHours;
    @FXML
    private CheckBox cbGrossProfit;

    @FXML
    private Button btn_multi;
    @FXML
    private Button btn_view;
    @FXML
    private Button btn_export;
    @FXML
    private Button btn_print;

    private DataService dataService = Main.getDataService();
    /**
     * Filled once by the constructor from the data service.
     */
    private final List<ProductMenuItem> rootMenus;

    /**
     * Loads the root menu items during construction; a ServiceException is wrapped in
     * TemporaryRethrow, which must be unchecked because the constructor declares no throws clause.
     */
    public ReportsTabController() {
        try {
            rootMenus = dataService.getMenuItems();
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }
    }

    /**
     * Table cell that adds a fixed set of CSS style classes to non-empty cells only.
     */
    private static class ResultsTableCell extends TableCell<String, String> {
        private final String[] styleClass;

        ResultsTableCell(String... styleClass) {
            this.styleClass = styleClass;
        }

        @Override
        public void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            // Cells are reused while scrolling, so the classes are removed first; without this, a
            // cell that later shows an empty row would keep the styling, and repeated updates
            // would pile up duplicate class entries.
            getStyleClass().removeAll(styleClass);
            if (!empty && item != null) {
                setText(item);
                getStyleClass().addAll(styleClass);
            } else {
                // Empty or null items clear both text and graphic, so a recycled cell shows
                // nothing from its previous row.
                setText(null);
                setGraphic(null);
            }
        }
    }

    /**
     * The three cell factories differ only in their style classes: left-aligned, right-aligned,
     * and bold with no alignment class.
     */
    public static final Callback<TableColumn, TableCell> regularCellFactory =
            new Callback<TableColumn, TableCell>() {
                @Override
                public TableCell call(TableColumn tableColumn) {
                    return new ResultsTableCell("table-cell-left", "font_roboto_cond", "txt_size_18", "info_table");
                }
            };

    public static final Callback<TableColumn, TableCell> regularRightCellFactory =
            new Callback<TableColumn, TableCell>() {
                @Override
                public TableCell call(TableColumn tableColumn) {
                    return new ResultsTableCell("table-cell-right", "font_roboto_cond", "txt_size_18", "info_table");
                }
            };

    public static final Callback<TableColumn, TableCell> boldCellFactory =
            new Callback<TableColumn, TableCell>() {
                @Override
                public TableCell call(TableColumn tableColumn) {
                    return new ResultsTableCell("font_roboto_boldcond", "txt_size_18", "info_table");
                }
            };

    @FXML
    private TableView tbl_results;
    @FXML
    private Label lbl_header_restaurant_name;
    @FXML
    private Label lbl_header_printed;
    @FXML
    private Label lbl_header_reptype;
    @FXML
    private Label lbl_header_currency;
    @FXML
    private Label lbl_header_reprange;
    @FXML
    private Label lbl_header_first;
    @FXML
    private Label lbl_header_last;
    @FXML
    private Label lbl_header_bills;
    @FXML
    private Button btn_void;
    @FXML
    private CheckBox chk_hour;
    @FXML
    private Button btn_user_filt;
    @FXML
    private CheckBox chk_user;

    /**
     * Pulses loadingLabel between opacity 0.8 and 0.05 over 1000 ms each way, reversing without
     * end until fillReportView stops it.
     */
    private FadeTransition ft;
    Label loadingLabel;

    private Popup confirmPopup;

    /**
     * Export data for the shown report: a fresh list created in fillReportView and handed to the
     * builder. exportButtonPressed treats each inner list as one spreadsheet column.
     */
    List<List<String>> arraysForXls;

    /**
     * The report checkboxes in a fixed order. Each one carries its ReportRunnable as user data
     * (see makeListReports), and multiReportPressed runs them in this order.
     */
    private List<CheckBox> reports;

    private DialogFactory dialogFactory;

    /**
     * Field initializers run in textual order, so resources must be set above and this factory
     * must be created before the ReportRunnable fields further down, which call it. The factory
     * receives this controller before the constructor body has run.
     */
    private ReportFactory reportFactory = new ReportFactory(this, resources);

    public void initialize(URL url, ResourceBundle resourceBundle) {
        long t0 = System.currentTimeMillis();

        dp_date_start.setAlignment(Pos.CENTER);
        dp_date_start.getCalendarView().getStyleClass().add("txt_size_20");
        dp_date_start.getTextField().setId("txf_datepicker");

        dp_date_start.setShowHoursField(true);

        // Binding both pickers to the settings keeps their date and time display in step with the
        // stored formats whenever the formats change.
        dp_date_start.dateFormatProperty().bind(SettingsStorage.getInstance().dateFormatProperty());
        dp_date_start.timeFormatProperty().bind(SettingsStorage.getInstance().timeFormatProperty());

        dp_date_end.setAlignment(Pos.CENTER);
        dp_date_end.getTextField().setId("txf_datepicker");
        dp_date_end.getCalendarView().getStyleClass().add("txt_size_20");

        dp_date_end.setShowHoursField(true);

        dp_date_end.dateFormatProperty().bind(SettingsStorage.getInstance().dateFormatProperty());
        dp_date_end.timeFormatProperty().bind(SettingsStorage.getInstance().timeFormatProperty());

        // resetDates runs before connectDates, so the link between the pickers starts from the
        // default range.
        resetDates();

        DatePicker.connectDates(dp_date_start, dp_date_end);

        ft = new FadeTransition(Duration.millis(1000));
        ft.setFromValue(0.8);
        ft.setToValue(0.05);
        ft.setCycleCount(FadeTransition.INDEFINITE);
        ft.setAutoReverse(true);

        loadingLabel = new Label(resources.getString("tab_reports_loading"));
        loadingLabel.getStyleClass().add("txt_very_big");
        ft.setNode(loadingLabel);
        // The animation starts here and is also restarted by initReports; only fillReportView
        // stops it.
        ft.play();
        tbl_results.setPlaceholder(new Label(resources.getString("tab_reports_placeholder")));

        btn_tax_report.setText(SettingsStorage.getInstance().getTaxString().toUpperCase());

        // Must run after FXML injection because it reads the cb... checkboxes and stores the
        // report runnables, which are already set as field initializers, on them.
        makeListReports();

        log.debug("ReportsTabController initialize took " + (System.currentTimeMillis() - t0) + "ms");

        dialogFactory = new DialogFactory(Main.getInstance().getMainStage());
        // Output buttons stay disabled until a report builder arrives through the callback set in
        // initReports.
        setButtonOutDisable(true);
    }

    /**
     * Attaches each report runnable to its checkbox, so that multiReportPressed can get the
     * runnable back from the checkbox alone, and builds the ordered reports list.
     */
    private void makeListReports() {

        cbVoid.setUserData(voidRunnable);
        cbDiscount.setUserData(discountReportRunnable);
        cbNonPay.setUserData(nonPayReportRunnable);
        cbPaymentMethod.setUserData(paymentMethodsReportRunnable);
        cbSalesSumm.setUserData(salesRunnable);
        cbSalesDet.setUserData(salesDetReportRunnable);
        cbSalesDetPerc.setUserData(salesDetailedPercentRunnable);
        cbTaxReport.setUserData(taxReportRunnable);
        cbHours.setUserData(hoursReportRunnable);
        cbGrossProfit.setUserData(grossProfitReportRunnable);

        reports = new ArrayList<CheckBox>();

        reports.add(cbVoid);
        reports.add(cbDiscount);
        reports.add(cbNonPay);
        reports.add(cbPaymentMethod);
        reports.add(cbSalesSumm);
        reports.add(cbSalesDet);
        reports.add(cbSalesDetPerc);
        reports.add(cbTaxReport);
        reports.add(cbHours);
        reports.add(cbGrossProfit);

        // Starts disabled because no checkbox is selected yet; onCheck re-enables it.
        btn_multi.setDisable(true);
    }

    /**
     * Enables the multi-report button when at least one report checkbox is ticked and disables it
     * when none are.
     */
    @FXML
    private void onCheck() {
        boolean disable = true;
        for (CheckBox cb : reports) {
            if (cb.isSelected())
                disable = false;
        }
        btn_multi.setDisable(disable);
    }

    /**
     * Sets both pickers to periods derived from today through Utils, then resets the hour window
     * to 00:00 through 00:00 of the next day and shows it in lbl_hour_data. chk_hour and
     * hourFilterMode are not touched.
     */
    private void resetDates() {
        Calendar calendar = Calendar.getInstance();
        dp_date_end.setSelectedDate(new Date(Utils.prepareEndPeriodDate(calendar.getTime())));
        dp_date_start.setSelectedDate(new Date(Utils.prepareStartPeriodDate(calendar.getTime())));

        // The calendar dates are arbitrary; only HOUR_OF_DAY and MINUTE are read later, so this
        // window gives 0 as both the start and the end hour.
        hourStart = new GregorianCalendar(2000, 10, 10, 0, 0);
        hourEnd = new GregorianCalendar(2000, 10, 11, 0, 0);

        lbl_hour_data.setText(FormatterUtils.buildDateHoursString(hourStart.getTime().getTime())
                + "  -  " + FormatterUtils.buildDateHoursString(hourEnd.getTime().getTime()));
    }

    /**
     * Fills the header when the date range fails validation: restaurant name, print time, report
     * type and currency are shown as usual, while the range line shows the incorrect-range text in
     * red and the first, last and bills lines show only dividers.
     */
    private void fillValuesForIncorrectDateRange(String reportHeader) {
        try {
            RestaurantDetails restaurantDetails = dataService.getRestaurantDetails();

            lbl_header_restaurant_name.setText(restaurantDetails.getName());

            lbl_header_printed.setText(resources.getString("tab_reports_header_printed") + " "
                    + FormatterUtils.buildReportFullDateString(DateTimeUtils.currentTimeMillis(), SettingsStorage.getInstance()));

            lbl_header_reptype.setText(resources.getString("tab_reports_header_reptype") + " " + reportHeader);

            lbl_header_currency.setText(resources.getString("tab_reports_header_currency") + " " + SettingsStorage.getInstance().getCurrencyCode());

            lbl_header_reprange.setText(resources.getString("tab_reports_header_range") + " "
                    + resources.getString("tab_reports_header_incorrect_range"));

            // The red class is removed again by fillReportHeader when a valid report arrives;
            // lbl_txblack is not added back there.
            lbl_header_reprange.getStyleClass().removeAll("lbl_txblack");
            lbl_header_reprange.getStyleClass().add("lbl_txred_imp");

            tbl_results.setPlaceholder(new Label(ResManager.getInstance().getResources().getString("tab_reports_placeholder")));

            lbl_header_first.setText(resources.getString("tab_reports_table_divider") + " " + resources.getString("tab_reports_table_divider"));
            lbl_header_last.setText(resources.getString("tab_reports_table_divider") + " " + resources.getString("tab_reports_table_divider"));
            lbl_header_bills.setText(resources.getString("tab_reports_table_divider") + " " + resources.getString("tab_reports_table_divider"));
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }
    }

    /**
     * The builder of the most recently finished report, or null while a report is loading or
     * before any report has run. Print, view and export depend on it.
     */
    private ReportBuilder reportBuilder;

    /**
     * Clears the table and the current builder, then installs a callback on the runnable. The same
     * runnable instance is reused for each click, so each call replaces the earlier callback. The
     * runnable runs on the common executor only when the date range is valid; otherwise the header
     * shows the invalid range and no builder arrives, so the output buttons stay disabled.
     */
    private void initReports(final ReportRunnable reportRunnable) {
        setButtonOutDisable(true);
        tbl_results.getColumns().clear();
        tbl_results.getItems().clear();
        // Clearing the old builder here means the print handler does nothing until the new report
        // has finished.
        reportBuilder = null;
        reportRunnable.setCallback(new Callback<ReportBuilder, Void>() {
            @Override
            public Void call(final ReportBuilder reportBuilder) {
                // The runnable calls back on a background thread, so the builder is stored and
                // shown on the JavaFX thread.
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        ReportsTabController.this.reportBuilder = reportBuilder;
                        fillReportView(reportBuilder);
                        setButtonOutDisable(false);
                    }
                });
                return null;
            }
        });
        // Validated on the picker dates only; the hour window is not part of this check.
        if (Utils.isDateRangeCorrect(dp_date_start.getSelectedDate(), dp_date_end.getSelectedDate())) {
            ft.play();
            loadingLabel.setVisible(true);
            tbl_results.setPlaceholder(loadingLabel);
            // The report runs off the UI thread; while it runs, loadingLabel is the table
            // placeholder.
            TasksManager.getInstance().getCommonExecutorService().execute(reportRunnable);
        } else {
            fillValuesForIncorrectDateRange(reportRunnable.getReportTypeName());
        }
    }

    /**
     * View, export and print share one enabled state, tied to whether a finished report is
     * present.
     */
    private void setButtonOutDisable(boolean isDisable) {
        btn_view.setDisable(isDisable);
        btn_export.setDisable(isDisable);
        btn_print.setDisable(isDisable);
    }

    /**
     * Fetches all orders in the closed millisecond range from the data service into a new mutable
     * list; a ServiceException is rethrown wrapped in TemporaryRethrow.
     */
    private List<Order> getOrdersByPeriod(Range<Long> timeRange) {
        try {
            return Lists.newArrayList(
                    dataService.getOrdersByPeriod(new GetOrdersByPeriodRequest(timeRange.lowerEndpoint(), timeRange.upperEndpoint()))
            );
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }
    }

    /**
     * Builds the AND of all active order filters. LIVE bills are always excluded and UNDO bills
     * unless includeUndoBills is true. The waiter filter applies only while userFilterMode is on,
     * and the hour window only while hourFilterMode is on.
     */
    private Predicate<Order> newOrdersByPeriodPredicate(boolean includeUndoBills) {
        List<Predicate<Order>> predicates = new ArrayList<Predicate<Order>>();

        predicates.add(Predicates.not(CommonPredicates.orderBillStatus(BillStatus.LIVE)));
        if (!includeUndoBills) {
            predicates.add(Predicates.not(CommonPredicates.orderBillStatus(BillStatus.UNDO)));
        }

        if (userFilterMode && usersFilter != null) {
            // Turns the selected users into their numeric ids as a lazy Guava view; the view is
            // read each time the predicate is evaluated.
            predicates.add(CommonPredicates.orderWaiterIds(Collections2.transform(usersFilter, new Function<User, Long>() {
                @Nullable
                @Override
                public Long apply(@Nullable User input) {
                    return input.getNumericId();
                }
            })));
        }

        // Only whole hours are compared; the minutes picked in the timepicker are ignored here.
        if (hourFilterMode) {
            int startHour = hourStart.get(GregorianCalendar.HOUR_OF_DAY);
            int endHour = hourEnd.get(GregorianCalendar.HOUR_OF_DAY);
            // Example: 22:00–02:00 gives startHour 22 > endHour 2, so orders billed in hours
            // [22,23] or [0,2] match; 09:00–17:00 gives the single closed range [9,17].
            if (startHour > endHour) {
                // The window crosses midnight, so it is split into two ranges within the day.
                predicates.add(Predicates.or(
                        CommonPredicates.orderBilledBetweenHours(Range.closed(startHour, 23)),
                        CommonPredicates.orderBilledBetweenHours(Range.closed(0, endHour))));
            } else {
                predicates.add(CommonPredicates.orderBilledBetweenHours(getHourRange()));
            }
        }

        return CommonPredicates.allOf(predicates);
    }

    /**
     * Closed range of the start and end hours, e.g. 9 and 17 give [9,17]. It is used only when the
     * start hour is not after the end hour, so Range.closed never gets a lower bound above its
     * upper bound.
     */
    private Range<Integer> getHourRange() {
        return Range.closed(hourStart.get(GregorianCalendar.HOUR_OF_DAY), hourEnd.get(GregorianCalendar.HOUR_OF_DAY));
    }

    /**
     * Converts the two picker dates into a closed millisecond range through
     * Utils.prepare...PeriodDate. A picker that shows its hours field gets the narrower flag set
     * PD_SECOND | PD_MILLISECOND, without the hour and minute flags. initialize turns the hours
     * field on for both pickers.
     */
    private Range<Long> getTimeRange() {
        int pdFlagsForStartTime = Utils.PD_HOUR | Utils.PD_MINUTE | Utils.PD_SECOND | Utils.PD_MILLISECOND;
        int pdFlagsForEndTime = Utils.PD_HOUR | Utils.PD_MINUTE | Utils.PD_SECOND | Utils.PD_MILLISECOND;
        if (dp_date_start.getShowHoursField()) pdFlagsForStartTime = Utils.PD_SECOND | Utils.PD_MILLISECOND;
        if (dp_date_end.getShowHoursField()) pdFlagsForEndTime = Utils.PD_SECOND | Utils.PD_MILLISECOND;
        long startTime = Utils.prepareStartPeriodDate(dp_date_start.getSelectedDate(), pdFlagsForStartTime);
        long endTime = Utils.prepareEndPeriodDate(dp_date_end.getSelectedDate(), pdFlagsForEndTime);
        return Range.closed(startTime, endTime);
    }

    @Override
    public Collection<Order> getFilteredOrders(boolean includeUndoBills) {
        // Each call fetches a fresh order list for the current picker range. Collections2.filter
        // returns a live filtered view of that list, not a copy.
        return Collections2.filter(getOrdersByPeriod(getTimeRange()), newOrdersByPeriodPredicate(includeUndoBills));
    }

    @Override
    public DataService getDataService() {
        return dataService;
    }

    /**
     * Returns a copy of the selected users when the user filter is on and at least one user is
     * selected; otherwise returns all live users from the data service, rethrowing failures as
     * TemporaryRethrow.
     */
    @Override
    public List<User> getUsers() {
        List<User> users = new ArrayList<User>();
        if (userFilterMode && usersFilter != null && usersFilter.size() > 0) {
            users.clear();
            users.addAll(usersFilter);
        } else
            try {
                users = dataService.getLiveUsers();
            } catch (ServiceException e) {
                throw new TemporaryRethrow(e);
            }
        return users;
    }

    @Override
    public Date getFromDate() {
        return dp_date_start.getSelectedDate();
    }

    @Override
    public Date getToDate() {
        return dp_date_end.getSelectedDate();
    }

    @Override
    public boolean isHourFilterMode() {
        return hourFilterMode;
    }

    @Override
    public GregorianCalendar getHourStart() {
        return hourStart;
    }

    @Override
    public GregorianCalendar getHourEnd() {
        return hourEnd;
    }

    /**
     * Receives the users chosen in the filter popup. It ignores the result if no popup was opened;
     * otherwise it stores the selection and rebuilds the name labels. A null result leaves the
     * previous labels in place.
     */
    private final DialogCallback<List<User>> filterUsersCallback = new DialogCallback<List<User>>() {
        @Override
        public void onInputFinish(List<User> users) {
            if (filterUsersDialog != null) {
                filterUsersDialog.hide();
                usersFilter = users;
                if (users != null) {
                    hld_user_data.getChildren().clear();
                    Label newLabel;

                    for (User user : users) {
                        newLabel = new Label(user.getName());
                        newLabel.getStyleClass().add("txt_size_20");
                        newLabel.getStyleClass().add("font_roboto_bold");

                        hld_user_data.getChildren().add(newLabel);
                    }
                }
                // The checkbox is ticked only for a non-null, non-empty selection, so an empty
                // selection switches the user filter off.
                chk_user.setSelected(users == null ? false : !users.isEmpty());
                // Keeps userFilterMode in step with the checkbox just set; the flag would
                // otherwise change only on a manual click.
                userFiltChkBoxPressed();
            }
        }

        @Override
        public void onInputCancel() {
            if (filterUsersDialog != null) {
                filterUsersDialog.hide();
            }
        }
    };

    /**
     * Shows a finished report. It hands the builder a fresh export list, lets the builder fill
     * tbl_results, then hides and stops the loading pulse. The body is posted with
     * Platform.runLater again, so it runs on the JavaFX thread whoever calls it.
     */
    private void fillReportView(final ReportBuilder reportBuilder) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                Map<HeaderLine, String> header = reportBuilder.getHeader();

                fillReportHeader(header);

                // A new list for each report, so an export never mixes columns from an earlier
                // report.
                arraysForXls = new ArrayList<List<String>>();
                reportBuilder.setExportArray(arraysForXls);

                // Columns are cleared right before the builder fills the table, so columns from
                // the previous report do not stay.
                tbl_results.getColumns().clear();
                reportBuilder.setTableView(tbl_results);

                ft.getNode().setVisible(false);
                ft.stop();
            }
        });
    }

    /**
     * Copies the builder's header map into the eight header labels; a missing key gives a null
     * text, which shows as empty.
     */
    private void fillReportHeader(Map<HeaderLine, String> header) {
        lbl_header_restaurant_name.setText(header.get(HeaderLine.NAME));
        lbl_header_printed.setText(header.get(HeaderLine.PRINTED));
        lbl_header_reptype.setText(header.get(HeaderLine.REPORT_TYPE));
        lbl_header_currency.setText(header.get(HeaderLine.CURRENCY));

        lbl_header_reprange.getStyleClass().removeAll("lbl_txred_imp");

        lbl_header_reprange.setText(header.get(HeaderLine.RANGE));
        lbl_header_first.setText(header.get(HeaderLine.FIRST));
        lbl_header_last.setText(header.get(HeaderLine.LAST));
        lbl_header_bills.setText(header.get(HeaderLine.COUNT));
    }

    /**
     * Gives a column the bold cell style; it is public and static so that code outside this
     * controller can call it.
     */
    public static void manageTableCellsStyle(TableColumn tablec) {
        tablec.setCellFactory(boldCellFactory);
    }

    /**
     * Opens the time picker prefilled as [startHour, startMinute, endHour, endMinute];
     * hoursCallback reads the result back in that same order.
     */
    @FXML
    private void hourFiltButtonPressed() {
        List<Integer> values = new ArrayList<Integer>();
        values.add(hourStart.get(GregorianCalendar.HOUR_OF_DAY));
        values.add(hourStart.get(GregorianCalendar.MINUTE));
        values.add(hourEnd.get(GregorianCalendar.HOUR_OF_DAY));
        values.add(hourEnd.get(GregorianCalendar.MINUTE));
        timepickerPopup = PopupsFactory.getInstance().getTimepickerPopupDialog(hoursCallback, values);
        timepickerPopup.show(Main.getInstance().getMainStage(),
                timepickerPopup.getX(),
                timepickerPopup.getY());
    }

    /**
     * The open user-filter popup, or null before the first open; filterUsersCallback and onClose
     * check it for null.
     */
    private Popup filterUsersDialog;

    @FXML
    private void userFiltButtonPressed(MouseEvent event) {
        filterUsersDialog = PopupsFactory.getInstance().getFilterusersPopupDialog(filterUsersCallback);
        filterUsersDialog.show(Main.getInstance().getMainStage(), filterUsersDialog.getX(), filterUsersDialog.getY());
    }

    /**
     * The ReportRunnable fields are created once per controller and reused for every run of their
     * report.
     */
    private final ReportRunnable voidRunnable = reportFactory.getVoidRunnable();

    @FXML
    private void voidButtonPressed(MouseEvent mouseEvent) {
        initReports(voidRunnable);
    }

    @FXML
    private void resetDPButtonPressed(MouseEvent mouseEvent) {
        resetDates();
    }

    private final ReportRunnable salesRunnable = reportFactory.getSalesSummaryRunnable();

    @FXML
    private void salesSumButtonPressed(MouseEvent mouseEvent) {
        initReports(salesRunnable);
    }

    private final ReportRunnable hoursReportRunnable = reportFactory.getHoursRunnable();

    @FXML
    private void hoursButtonPressed(MouseEvent mouseEvent) {
        initReports(hoursReportRunnable);
    }

    private final ReportRunnable discountReportRunnable = reportFactory.getDiscountRunnable();

    @FXML
    private void discountButtonPressed(MouseEvent mouseEvent) {
        initReports(discountReportRunnable);
    }

    private final ReportRunnable salesDetailedPercentRunnable = reportFactory.getSalesDetailedPercentRunnable();

    private final ReportRunnable taxReportRunnable = reportFactory.getTaxRunnable();

    @FXML
    private void salesDetPercButtonPressed(MouseEvent mouseEvent) {
        initReports(salesDetailedPercentRunnable);
    }

    @FXML
    private void taxReportButtonPressed(MouseEvent mouseEvent) {
        initReports(taxReportRunnable);
    }

    private final ReportRunnable nonPayReportRunnable = reportFactory.getNonPayRunnable();

    @FXML
    private void nonpayButtonPressed(MouseEvent mouseEvent) {
        initReports(nonPayReportRunnable);
    }

    private final ReportRunnable paymentMethodsReportRunnable = reportFactory.getPaymentMethodsRunnable();

    @FXML
    private void paymentMethodsButtonPressed(MouseEvent mouseEvent) {
        initReports(paymentMethodsReportRunnable);
    }

    private final ReportRunnable salesDetReportRunnable = reportFactory.getSalesDetailedRunnable();

    @FXML
    private void salesDetButtonPressed(MouseEvent mouseEvent) {
        initReports(salesDetReportRunnable);
    }

    /**
     * Sends the current report's print holder to each printer reference registered for REPORT
     * documents. Failures are reported through an ErrorDialog callback run on the platform
     * executor. It does nothing while no builder is present.
     */
    @FXML
    private void printButtonPressed() {
        if (reportBuilder != null) {
            final BaseReportHolder reportPrintHolder = reportBuilder.getPrintHolder();
            DevExceptionHandler.safeRun(new DevExceptionHandler.ExceptionRunnable() {
                @Override
                public void run() throws Exception {
                    PrintService printService = Main.getPrintService();
                    // Each printer gets its own future and callback, so a failure names the
                    // printer it came from.
                    for (PrinterReference printerReference : dataService.getPrinterReferences().getForDocumentTypes(PrintDocumentType.REPORT)) {
                        ListenableFuture future = printService.print(reportPrintHolder, PrintDocumentType.REPORT, printerReference);
                        Futures.addCallback(future,
                                ErrorDialog.callback("print.error.title")
                                        .message(Exception.class, R.string("print.error.failed.report", printerReference.getName())).build(),
                                new PlatformExecutor());
                    }
                }
            });
        }
    }

    /**
     * Opens the report viewer for the current builder; this button is enabled only after a builder
     * has been stored.
     */
    @FXML
    private void viewButtonPressed() {
        reportViewDialog = dialogFactory.getReportViewDialog(reportBuilder);
        reportViewDialog.show();
    }

    /**
     * Runs each ticked report in the order of the reports list, all on one background task. Each
     * report's init() runs on that task, and its print holder is collected into one
     * MultiReportHolder. The combined holder then goes to each printer registered for
     * MULTI_REPORT.
     */
    @FXML
    private void multiReportPressed() {
        TasksManager.getInstance().getCommonExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                final MultiReportHolder multiReportHolder = new MultiReportHolder();
                for (CheckBox cb : reports) {
                    if (cb.isSelected()) {
                        // The cast relies on makeListReports having stored a ReportRunnable as
                        // this checkbox's user data.
                        ReportRunnable rr = (ReportRunnable) cb.getUserData();
                        rr.init();
                        BaseReportHolder reportHolder = rr.getReportBuilder().getPrintHolder();
                        // Reports whose builder gives no print holder are skipped, so they do not
                        // appear in the combined printout.
                        if (reportHolder != null)
                            multiReportHolder.getHolders().add(reportHolder);
                    }
                }
                DevExceptionHandler.safeRun(new DevExceptionHandler.ExceptionRunnable() {
                    @Override
                    public void run() throws Exception {
                        PrintService printService = Main.getPrintService();
                        for (PrinterReference printerReference : dataService.getPrinterReferences().getForDocumentTypes(PrintDocumentType.MULTI_REPORT)) {
                            ListenableFuture future = printService.print(multiReportHolder, PrintDocumentType.MULTI_REPORT, printerReference);
                            Futures.addCallback(future,
                                    ErrorDialog.callback("print.error.title")
                                            .message(Exception.class, R.string("print.error.failed.multi_report", printerReference.getName())).build(),
                                    new PlatformExecutor());
                        }
                    }
                });
            }
        });
    }

    /**
     * Writes the current report to a new .xls file in the reports directory and then shows its
     * path. It exports only when the export list has at least two columns and the first has at
     * least two entries; otherwise it does nothing. IOException from writing propagates to the
     * caller.
     */
    @FXML
    private void exportButtonPressed() throws IOException {
        if (arraysForXls != null && arraysForXls.size() > 1 && arraysForXls.get(0).size() > 1) {
            Workbook wb = new HSSFWorkbook();

            // The sheet is named after the picked range. The end date is shifted by 86399999 ms
            // (24*60*60*1000 - 1) before formatting, and WorkbookUtil.createSafeSheetName makes
            // the name a valid sheet name.
            Sheet sheet = wb.createSheet(WorkbookUtil.createSafeSheetName(FormatterUtils.buildDateString(dp_date_start.getSelectedDate().getTime(),
                    SettingsStorage.getInstance()) + " - " + FormatterUtils.buildDateString(new Date(dp_date_end.getSelectedDate().getTime() + 86399999).getTime(), SettingsStorage.getInstance())));

            // The header is written as rows 0 to 7 in column 0, one row per header line in this
            // order.
            List<HeaderLine> keys = new ArrayList<HeaderLine>(Arrays.asList(HeaderLine.NAME, HeaderLine.PRINTED,
                    HeaderLine.REPORT_TYPE, HeaderLine.CURRENCY, HeaderLine.RANGE, HeaderLine.FIRST, HeaderLine.LAST, HeaderLine.COUNT));
            Row row;
            for (int i = 0; i < keys.size(); i++) {
                row = sheet.createRow(i);
                row.createCell(0).setCellValue(reportBuilder.getHeader().get(keys.get(i)));
            }
            // With 8 header rows, the offset is 10, which leaves rows 8 and 9 blank before the
            // data.
            int rowOffset = keys.size() + 2;
            if (arraysForXls != null)
                for (int i = 0; i < arraysForXls.size(); i++) {
                    List<String> column = arraysForXls.get(i);
                    for (int row2 = 0; row2 < column.size(); row2++) {
                        final int realRowNumber = rowOffset + row2;
                        // Every inner list is one column, so later columns reach rows that an
                        // earlier column already created. A row is created only when it does not
                        // exist yet. Example: column 1, entry 0 goes to row 10, cell 1.
                        if (sheet.getLastRowNum() < realRowNumber) {
                            sheet.createRow(realRowNumber);
                        }
                        sheet.getRow(realRowNumber).createCell(i).setCellValue(column.get(row2));
                    }
                }
            File reportsDirectory = ReportUtils.createReportsDirectoryIfNotExists();
            File reportFile = new File(reportsDirectory, ReportUtils.constructReportFilename("report", ".xls"));
            // Try-with-resources closes the stream even when the write fails.
            try (FileOutputStream fileOut = new FileOutputStream(reportFile)) {
                wb.write(fileOut);
            }
            showMessageDialog(reportFile);
        }
    }

    @FXML
    private void hourFiltChkBoxPressed() {
        hourFilterMode = chk_hour.isSelected();
    }

    @FXML
    private void userFiltChkBoxPressed() {
        userFilterMode = chk_user.isSelected();
    }

    /**
     * Reacts to changed settings documents: when "common_settings" is among them, it refreshes the
     * tax report button label if the tax string differs from the current label.
     */
    public void update(String... documents) {
        if (Utils.arrayContains(documents, "common_settings")) {
            if (!btn_tax_report.getText().equals(SettingsStorage.getInstance().getTaxString()))
                btn_tax_report.setText(SettingsStorage.getInstance().getTaxString());
        }
    }

    public final DialogCallback<Integer> messageCallback = new DialogCallback<Integer>() {
        @Override
        public void onInputFinish(Integer value) {
            confirmPopup.hide();
        }

        @Override
        public void onInputCancel() {
            confirmPopup.hide();
        }
    };

    /**
     * Applies the time picker result as [startHour, startMinute, endHour, endMinute]. The filter
     * is enabled only when the start and end times differ; otherwise it is switched off.
     */
    public final DialogCallback<List<Integer>> hoursCallback = new DialogCallback<List<Integer>>() {
        @Override
        public void onInputFinish(List<Integer> value) {
            // Both times share one placeholder date, so comparing them in milliseconds compares
            // only their hour and minute.
            hourStart = new GregorianCalendar(2010, 10, 10, value.get(0), value.get(1));
            hourEnd = new GregorianCalendar(2010, 10, 10, value.get(2), value.get(3));

            if (hourStart.getTimeInMillis() != hourEnd.getTimeInMillis()) {
                lbl_hour_data.setText(FormatterUtils.buildDateHoursString(hourStart.getTime().getTime())
                        + "  -  " + FormatterUtils.buildDateHoursString(hourEnd.getTime().getTime()));
                chk_hour.setSelected(true);
            } else {
                // For equal times the label keeps its previous text; only the checkbox is cleared.
                chk_hour.setSelected(false);
            }

            // Keeps hourFilterMode in step with the checkbox just set by code.
            hourFiltChkBoxPressed();

            timepickerPopup.hide();
        }

        @Override
        public void onInputCancel() {
            timepickerPopup.hide();
        }
    };

    /**
     * Shows an OK popup with the exported file's path; messageCallback hides it on either answer.
     */
    private void showMessageDialog(File reports) {
        String message = resources.getString("tab_reports_export_message") + " " + reports.getPath();

        confirmPopup = PopupsFactory.getInstance().getOkConfirmDialog(message, resources.getString("btn_ok"), messageCallback);
        confirmPopup.show(Main.getInstance().getMainStage(),
                confirmPopup.getX(),
                confirmPopup.getY());
    }

    /**
     * Hides both date pickers and any popup that has been opened; popups never opened are still
     * null and are skipped.
     */
    @Override
    public void onClose() {
        if (dp_date_start != null) dp_date_start.hide();
        if (dp_date_end != null) dp_date_end.hide();
        if (filterUsersDialog != null) filterUsersDialog.hide();
        if (timepickerPopup != null) timepickerPopup.hide();
        if (confirmPopup != null) confirmPopup.hide();
    }

    /**
     * grossProfitReportRunnable is declared below this handler, but field initializers run at
     * construction, so the runnable is already set when this handler runs.
     */
    @FXML
    private void grossProfitButtonClicked(MouseEvent mouseEvent) {
        initReports(grossProfitReportRunnable);
    }

    private final ReportRunnable grossProfitReportRunnable = reportFactory.getGrossProfitRunnable();
}
