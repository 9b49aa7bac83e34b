/*
 * Drives a JavaFX tab that lists orders for today or for a chosen date range and lets staff
 * inspect, undo, void, print and export them. A background update loads tables, users and orders
 * through DataService while holding exportLock, then posts updateUI to the FX thread, which fills
 * orders_table and selects its first row. That selection fills the info labels and tickets_table,
 * and a ticket selection fills items_table. Undo and void may first ask for a PIN, store the
 * matched user in SettingsStorage as the logged user, and send changed orders back before
 * refreshing. Export writes the loaded orders to an .xls file in a background task that shares
 * exportLock with the update, and every orders column carries the whole Order so manageCellStyle
 * can colour cells and row borders by bill status.
 */
package com.zaldevik.fx.app.view;

import com.zaldevik.bl.FormatterUtils;
import com.zaldevik.bl.SettingsFacade;
import com.zaldevik.bl.beans.BillStatus;
import com.zaldevik.bl.beans.Item;
import com.zaldevik.bl.beans.Order;
import com.zaldevik.bl.beans.TableProperty;
import com.zaldevik.bl.beans.Ticket;
import com.zaldevik.bl.beans.User;
import com.zaldevik.bl.beans.data.GetOrdersByPeriodRequest;
import com.zaldevik.bl.beans.data.SetNameToTableRequest;
import com.zaldevik.bl.beans.obsolete.PaymentMethodsDocument;
import com.zaldevik.bl.beans.printing.PrintDocumentType;
import com.zaldevik.bl.beans.printing.PrinterReference;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.TemporaryRethrow;
import com.zaldevik.bl.service.printing.PrintService;
import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.SynchronizedRunnable;
import com.zaldevik.fx.app.TasksManager;
import com.zaldevik.fx.app.api.MenuUtils;
import com.zaldevik.fx.app.api.calendar.DatePicker;
import com.zaldevik.fx.app.api.services.SecurityService;
import com.zaldevik.fx.app.resources.R;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.utils.BillUtils;
import com.zaldevik.fx.app.utils.CommonFx;
import com.zaldevik.fx.app.utils.DevExceptionHandler;
import com.zaldevik.fx.app.utils.PlatformExecutor;
import com.zaldevik.fx.app.utils.Utils;
import com.zaldevik.fx.app.view.dialogs.DialogCallback;
import com.zaldevik.fx.app.view.dialogs.ErrorDialog;
import com.zaldevik.fx.app.view.dialogs.popups.PopupsFactory;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.FileOutputStream;
import java.math.RoundingMode;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.stage.Popup;
import javafx.util.Callback;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;
import org.joda.time.DateTimeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("SameReturnValue")
public class TicketsTabController implements Initializable {
    private static final Logger log = LoggerFactory.getLogger(TicketsTabController.class);

    /**
     * Which period the update loads. TODAY always queries the current day, and HISTORY queries the
     * range in the two date pickers. The value also decides whether isOrderFromToday checks
     * timestamps at all.
     */
    private enum PeriodType {
        TODAY, HISTORY
    }

    /**
     * Nodes injected from FXML by field name. They are null until injection, and the controller
     * uses them only from initialize onward.
     */
    @FXML private Button btn_today_period, btn_history_period;
    @FXML private HBox date_picker_row;
    @FXML private GridPane info_labels;
    @FXML private TableView<Order> orders_table;
    @FXML private TableView<Ticket> tickets_table;
    @FXML private TableView<Item> items_table;
    /**
     * Info labels shown for the selected order. The order selection listener fills them, and
     * clearInfo resets them to null text.
     */
    @FXML private Label table_number, discount, total, discount_perc, waiter_name, waiter_name_lbl, lbl_from;
    @FXML private DatePicker dp_date_start;
    @FXML private Label lbl_to;
    @FXML private DatePicker dp_date_end;
    @FXML private Button tckts_query_btn;
    @FXML private Button btnPrintWithTax;
    /**
     * Toolbar icons. initIconHeight scales all five of them to the same fit height.
     */
    @FXML private ImageView iwVoid, iwUndo, iwPrint, iwExport, iwPrintTax;

    /**
     * Table properties, fetched again on every run of the update task.
     */
    private Map<Integer, TableProperty> tables;
    /**
     * Orders for the current period. The update task replaces and sorts this list under
     * exportLock, and updateUI and the export task read it. It stays null until the first update
     * finishes.
     */
    private List<Order> orders;
    /**
     * Current period mode. initialize sets it to TODAY, and only the two period buttons switch it
     * afterwards.
     */
    private PeriodType type;
    /**
     * Live users, refreshed by every update. Cell factories, comparators, getUserName and the
     * export search it by waiter id. It starts as an empty list, so lookups made before the first
     * load simply find nothing.
     */
    private List<User> users = new ArrayList<>();

    private Popup passwordPopup, accessErrorPopup;
    /**
     * Discount given to the copy created by an undo, so the reopened bill starts without the old
     * discount.
     */
    private static final Integer ZERO_DISCOUNT = 0;
    /**
     * Reference to the tax column, stored by setupOrdersTable. update() uses it to retitle the
     * column when the tax label in settings changes.
     */
    private TableColumn taxColumn;
    /**
     * Monitor shared by the update task and the export task. The update reassigns and sorts orders
     * inside it, and the export iterates orders inside it. As a result, an export always works on
     * one complete list.
     */
    private final Object exportLock = new Object();
    private Popup confirmPopup;
    /**
     * Service used for every read and write of orders, users, tables and printers. It is taken
     * from Main once, when the controller is created.
     */
    private DataService dataService = Main.getDataService();

    /**
     * Gives each of the three tables its own handler from CommonFx.requestFocusHandler for mouse
     * moves. initialize calls this once, after the tables are built.
     */
    private void setupWeirdHackForScrollableNodes() {
        /*
        Here very dirty fix for scrollable tables
        :(
         */
        orders_table.setOnMouseMoved(CommonFx.requestFocusHandler());
        tickets_table.setOnMouseMoved(CommonFx.requestFocusHandler());
        items_table.setOnMouseMoved(CommonFx.requestFocusHandler());
    }

    /**
     * Called by FXMLLoader after injection. The table columns must exist before any selection or
     * items are touched. The period type must be set before update() runs, because the update task
     * switches on it.
     */
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        initIconHeight();
        // Start time for the debug timing logged at the end of initialize.
        long t0 = System.currentTimeMillis();
        setupOrdersTable();
        setupTicketsTable();
        setupItemsTable();
        // The tab starts in TODAY mode, with the today button highlighted and the date row hidden.
        type = PeriodType.TODAY;
        btn_today_period.getStyleClass().add("btn_standard_sel");

        setVisibilityForDateStuff(false);
        // Links the start and end pickers through DatePicker.connectDates.
        DatePicker.connectDates(dp_date_start, dp_date_end);

        dp_date_start.getCalendarView().getStyleClass().add("txt_size_20");
        dp_date_start.getTextField().setId("txf_datepicker");
        // The binding keeps each picker's format in step with the date-format setting. A settings
        // change therefore reaches both pickers without rebuilding the tab.
        dp_date_start.dateFormatProperty().bind(SettingsStorage.getInstance()
                .dateFormatProperty());

        dp_date_end.getCalendarView().getStyleClass().add("txt_size_20");
        dp_date_end.getTextField().setId("txf_datepicker");
        dp_date_end.dateFormatProperty().bind(SettingsStorage.getInstance()
                .dateFormatProperty());
        // Both pickers default to yesterday. HISTORY queries use these dates until the user picks
        // others.
        initDatePickersWithDefault();
        // The tab starts with empty info labels and hidden waiter labels, because nothing is
        // selected yet.
        clearInfo();
        setupWeirdHackForScrollableNodes();

        // When an order is selected, this fills the info labels and the tickets table. When the
        // selection becomes null, for example after clearSelection or a reload, everything is
        // reset through clearInfo.
        orders_table.getSelectionModel().selectedItemProperty()
                .addListener(new ChangeListener<Order>() {
                    @Override
                    public void changed(
                            ObservableValue observableValue,
                            Order o,
                            Order selected) {
                        if (selected != null) {
                            //noinspection WeakerAccess,WeakerAccess
                            table_number.setText(String.valueOf(selected.getTable()));
                            // The discount shown is totalNet minus total. For example, totalNet
                            // 2500 and total 2250 give 250, which formatLongPriceCurr then formats
                            // with the currency settings.
                            discount.setText(FormatterUtils.formatLongPriceCurr(
                                    selected.getTotalNet() - selected.getTotal(
                                            SettingsStorage.getInstance()),
                                    SettingsStorage.getInstance()));
                            total.setText(FormatterUtils.formatLongPriceCurr(
                                    selected.getTotal(
                                            SettingsStorage.getInstance()),
                                    SettingsStorage.getInstance()));
                            // Looks the waiter up in the cached users. An unknown id hides both
                            // waiter labels.
                            handleWaiterInfoLabels(selected.getWaiter_id());
                            discount_perc.setText(
                                    FormatterUtils.formatIntPercent(selected.getDiscount()));
                            // An order without tickets empties the tickets table but leaves
                            // items_table as it was.
                            if (selected.getTickets() == null || selected.getTickets()
                                    .isEmpty()) {
                                if (tickets_table.getItems() != null) {
                                    tickets_table.getItems().clear();
                                }
                            } else {
                                // The order's own ticket list is sorted in place and then copied.
                                // The extra all-ticket can then be inserted into the copy without
                                // changing the order.
                                List<Ticket> tickets = new ArrayList<>();
                                Collections.sort(selected.getTickets());
                                tickets.addAll(selected.getTickets());
                                // Order.createAllTicket builds an extra ticket from the order's
                                // tickets. Placing it at index 0 makes it the row that selectFirst
                                // picks, so the tab opens on the whole order.
                                Ticket allTicket = Order.createAllTicket(
                                        selected.getTickets(),
                                        MenuUtils.getInstance());
                                tickets.add(0, allTicket);
                                tickets_table.setVisible(false);
                                if (tickets_table.getItems() != null) {
                                    tickets_table.getItems().clear();
                                }
                                tickets_table.setItems(
                                        FXCollections.observableList(tickets));

                                tickets_table.setVisible(true);
                                tickets_table.getSelectionModel()
                                        .selectFirst();
                                // The items table shows the all-ticket's items directly, matching
                                // the row that was just selected.
                                items_table.setItems(
                                        FXCollections.observableList(
                                                allTicket.getItems()));
                            }

                        } else {
                            clearInfo();
                        }

                    }
                });

        // Row factory for the orders table. Each row listens to its own selected state, so the
        // coloured border moves with the selection.
        orders_table.setRowFactory(new Callback<TableView<Order>, TableRow<Order>>() {
            @Override  public TableRow<Order> call(TableView<Order> tableView) {
                final TableRow<Order> row = new TableRow<Order>() {
                    @Override protected void updateItem(Order ord, boolean empty) {
                        super.updateItem(ord, empty);

                        if( ord == null ) {
                            setStyle("");
                        }else {
                            setStyle("");
                        }
                    }
                };
                // Cell factories read the row's selection only inside updateItem. This listener
                // restyles every cell of the row whenever that selection changes.
                row.selectedProperty().addListener(new ChangeListener<Boolean>() {
                    @Override
                    public void changed(ObservableValue<? extends Boolean> observableValue,
                            Boolean prev, Boolean selected) {
                        manageCellSelection(row,selected);
                    }
                });
                return row;
            }
        });

        // When the ticket selection changes, this shows the selected ticket's items. If nothing is
        // selected it falls back to the first ticket, and if there are no tickets it does nothing.
        tickets_table.getSelectionModel().getSelectedIndices()
                .addListener(new ListChangeListener<Integer>() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public void onChanged(Change<? extends Integer> c) {
                        Ticket t = tickets_table.getSelectionModel()
                                .getSelectedItem();
                        if (t == null) {
                            if (tickets_table.getItems().size() <= 0) {
                                return;

                            }
                            t = tickets_table.getItems().get(0);
                        }
                        // A ticket whose item list is null or empty leaves the previous items in
                        // items_table instead of clearing it.
                        if (t.getItems() != null && !t.getItems().isEmpty()) {
                            items_table.setItems(FXCollections.observableList(t.getItems()));
                        }
                    }
                });

        // These selections are made before any orders are loaded. The real first-row selection
        // happens in updateUI, after the update task finishes.
        orders_table.getSelectionModel().selectFirst();
        tickets_table.getSelectionModel().selectFirst();
        // Queues the first load on the update executor and returns at once.
        update();
        dp_date_start.getTextField().setId("txf_datepicker");
        dp_date_end.getTextField().setId("txf_datepicker");
        // Only the orders table shows a localised empty-table text. The tickets and items tables
        // show an empty label.
        orders_table.setPlaceholder(
                new Label(ResManager.getInstance().getResources()
                        .getString("tbl_tables_placeholder_orders")));
        tickets_table.setPlaceholder(new Label(""));
        items_table.setPlaceholder(new Label(""));
        orders_table.getPlaceholder().getStyleClass().add("txt_size_20");

        // The taxed-bill button and its icon take part in layout only when the UI language code is
        // "de". setManaged(false) stops the parent from laying them out.
        btnPrintWithTax.setManaged("de".equals(ResManager.getInstance().getLanguageCode()));
        iwPrintTax.setManaged("de".equals(ResManager.getInstance().getLanguageCode()));

        log.debug("TicketsTabController initialize took " + (System.currentTimeMillis() - t0) + "ms");
    }

    /**
     * Resets the detail area. It empties the tickets, gives items_table a fresh empty list, blanks
     * the labels and passes waiter id 0. That id hides the waiter labels unless some cached user
     * has id 0.
     */
    private void clearInfo() {
        if (tickets_table.getItems() != null) {
            tickets_table.getItems().clear();
        }
        items_table.setItems(FXCollections.observableArrayList());
        //noinspection WeakerAccess
        table_number.setText(null);
        discount.setText(null);
        total.setText(null);
        handleWaiterInfoLabels(0l);
        discount_perc.setText(null);
    }

    /**
     * Scales the toolbar icons so they are 48 px at a ratio of 12. For example, a ratio of 9 from
     * Utils.calculateRatio gives 48 * 9 / 12 = 36, and a ratio of 16 gives 64.
     */
    public void initIconHeight() {
        double icon_height = 48.f * (Utils.calculateRatio(Main.getInstance()) / 12.f);
        iwVoid.setFitHeight(icon_height);
        iwExport.setFitHeight(icon_height);
        iwPrint.setFitHeight(icon_height);
        iwPrintTax.setFitHeight(icon_height);
        iwUndo.setFitHeight(icon_height);
    }

    /**
     * Sets both pickers to the day before today by subtracting one from DAY_OF_YEAR, keeping the
     * current time of day. On January 1 the value 0 rolls back to the last day of the previous
     * year, because GregorianCalendar is lenient by default.
     */
    private void initDatePickersWithDefault() {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) - 1);
        dp_date_start.setSelectedDate(calendar.getTime());
        dp_date_end.setSelectedDate(calendar.getTime());
    }

    /**
     * Shows or hides the query button and the picker row together. Only historyBtnPressed passes
     * true.
     */
    private void setVisibilityForDateStuff(boolean flag) {
        tckts_query_btn.setVisible(flag);
        date_picker_row.setVisible(flag);
    }

    /**
     * Runs on the FX thread, posted by the update task. It sets an observable list backed by
     * orders as the table items, then selects the first row. That selection fires the order
     * listener, which fills the labels and tickets.
     */
    private final SynchronizedRunnable updateUI = new SynchronizedRunnable(new Runnable() {
        @Override
        public void run() {
            ObservableList observableOrders = FXCollections.observableList(orders);
            orders_table.setItems(observableOrders);
            orders_table.getSelectionModel().selectFirst();
            tickets_table.getSelectionModel().selectFirst();
        }
    });

    /**
     * Background load run on the update executor. It fetches tables and users, picks the orders
     * for the current period, sorts them and hands off to updateUI. A ServiceException is wrapped
     * in TemporaryRethrow before updateUI is posted, so the tables keep their previous rows.
     */
    private final SynchronizedRunnable update = new SynchronizedRunnable(new Runnable() {
        @Override
        public void run() {
            try {
                // Names the worker thread, so the load can be identified in logs and thread dumps
                // while it runs.
                Thread.currentThread().setName("UpdatingTicketsThread");
                tables = dataService.getTablesProperty();
                users = dataService.getLiveUsers();
                // exportLock is held while orders is reassigned and sorted. An export that is
                // already running therefore finishes with the old list first.
                synchronized (exportLock) {
                    switch (type) {
                        case TODAY:
                            // TODAY uses the date at the moment the task runs, not the moment the
                            // button was pressed.
                            Date today = new Date();
                            orders = dataService.getOrdersByPeriod(new GetOrdersByPeriodRequest(Utils.prepareStartPeriodDate(
                                    today), Utils.prepareEndPeriodDate(today)));
                            break;
                        case HISTORY:
                            Date dateFrom = dp_date_start.getSelectedDate();
                            Date dateTo = dp_date_end.getSelectedDate();
                            // HISTORY loads only for a non-null range whose start is before or
                            // equal to its end. For example, start and end both set to yesterday
                            // is accepted and covers that one day. Any other range leaves orders
                            // as the previous run loaded it.
                            if ((dateFrom != null) && (dateTo != null) && (dateFrom.before(dateTo) || dateFrom
                                    .equals(dateTo))) {
                                orders = dataService.getOrdersByPeriod(new GetOrdersByPeriodRequest(Utils.prepareStartPeriodDate(
                                        dateFrom),
                                        Utils.prepareEndPeriodDate(
                                                dateTo)));
                            }
                            break;
                    }
                    // Sorts by the natural ordering of Order. Column comparators come into play
                    // only when the user sorts by a column.
                    Collections.sort(orders);
                }
                // JavaFX requires scene changes on the FX thread, so the table update is queued
                // instead of being run on this worker.
                Platform.runLater(updateUI);
            } catch (ServiceException e) {
                throw new TemporaryRethrow(e);
            }
        }
    });

    /**
     * Public refresh entry point, called from initialize, the period buttons, queryByDate and
     * after an undo or void. It retitles the tax column on the calling thread and leaves the
     * actual load to the update executor.
     */
    public void update() {
        // taxColumn is null only before setupOrdersTable has run.
        if (taxColumn != null) {
            taxColumn.setText(SettingsStorage.getInstance().getTaxString());
        }
        TasksManager.getInstance().executeOnUpdateExecutorService(update);
    }

    /**
     * Switches to TODAY. It clears both selections and hides the date controls even when already
     * in TODAY, but reloads only when the mode actually changes.
     */
    @FXML
    private void todayBtnPressed() {
        switch (type) {
            case HISTORY:
                btn_history_period.getStyleClass().remove("btn_standard_sel");
                break;
        }
        orders_table.getSelectionModel().clearSelection();
        tickets_table.getSelectionModel().clearSelection();
        setVisibilityForDateStuff(false);
        if (!type.equals(PeriodType.TODAY)) {
            btn_today_period.getStyleClass().add("btn_standard_sel");
            type = PeriodType.TODAY;
            update();
        }
    }

    /**
     * Switches to HISTORY and shows the date controls. On a mode change it reloads at once, using
     * whatever dates the pickers hold (yesterday by default).
     */
    @FXML private void historyBtnPressed() {
        switch (type) {
            case TODAY:
                btn_today_period.getStyleClass().remove("btn_standard_sel");
                break;
        }
        orders_table.getSelectionModel().clearSelection();
        tickets_table.getSelectionModel().clearSelection();
        setVisibilityForDateStuff(true);
        if (!type.equals(PeriodType.HISTORY)) {
            btn_history_period.getStyleClass().add("btn_standard_sel");
            type = PeriodType.HISTORY;
            update();
        }
    }

    /**
     * Table-choice popup for undo. makeSelectedOrderUndo creates it, and tableSelectionCallback
     * hides it.
     */
    private Popup dialogueTable;

    /**
     * Receives the table number chosen after an undo and moves the selected bill to that table.
     * The original is marked UNDO and sent, and then a copy is sent as a new LIVE order on the
     * chosen table.
     */
    private final DialogCallback<Integer> tableSelectionCallback = new DialogCallback<Integer>() {
        @Override
        public void onInputFinish(Integer value) {
            // A negative number throws IllegalArgumentException. A value of 0 returns without
            // hiding the popup or changing anything.
            if (value < 0) {
                throw new IllegalArgumentException();
            }
            if (value == 0) {
                return;
            }
            ResourceBundle resources = ResManager.getInstance().getResources();
            Order ord;
            try {
                // Current order on the target table, or null when there is none. This result
                // decides whether the move is allowed.
                ord = dataService.getOrderByTable(value);
            } catch (ServiceException e) {
                throw new TemporaryRethrow(e);
            }
            // A target with open tickets, or with any tickets at all, blocks the move. An error
            // naming the table number is shown, and the popup stays open.
            if (Order.hasOpenTickets(ord)) {
                showErrorPopup(String.format(resources.getString("table_contains_live_order"), value));
            } else if (ord != null && !ord.getTickets().isEmpty()) {
                showErrorPopup(String.format(resources.getString("table_contains_order"), value));
            } else {
                // A target order with an empty ticket list has its bill document deleted before
                // the moved order takes the table.
                if (ord != null && ord.getTickets().isEmpty()) {
                    try {
                        dataService.deleteBillDocument(ord.getBill_number());
                    } catch (ServiceException e) {
                        throw new TemporaryRethrow(e);
                    }
                }
                // The order to move is read from the orders selection here, not captured when undo
                // was pressed.
                Order order = orders_table.getSelectionModel().getSelectedItem();
                // The original is set to UNDO and sent first. new Order(order) copies it after
                // this change, so the copy's status is overwritten to LIVE below.
                order.setBill_status(BillStatus.UNDO, SettingsStorage.getInstance());
                try {
                    dataService.sendOrder(order);
                } catch (ServiceException e) {
                    throw new TemporaryRethrow(e);
                }
                // The copy gets the chosen table, LIVE status, zero discount, no user-friendly
                // number and no payment method. Its creation time, update time and bill number all
                // come from DateTimeUtils.currentTimeMillis(), so its bill number is new.
                Order newOrder = new Order(order);
                newOrder.setTable(value, SettingsStorage.getInstance());
                newOrder.setBill_status(BillStatus.LIVE, SettingsStorage.getInstance());
                newOrder.setDiscount(ZERO_DISCOUNT, SettingsStorage.getInstance());
                newOrder.setUserFriendlyNumber(null);
                newOrder.setCreation_time(DateTimeUtils.currentTimeMillis());
                newOrder.setLast_update_time(DateTimeUtils.currentTimeMillis());
                newOrder.setBill_number(DateTimeUtils.currentTimeMillis());
                newOrder.setPaymentMethod(null);
                // When a PIN was entered, the user stored by passwCallbackUndo becomes the copy's
                // waiter. Otherwise the waiter id copied from the original stays.
                if (SettingsStorage.getInstance().getCurrentlyLoggedUser() != null) {
                    newOrder.setWaiter_id(SettingsStorage.getInstance().getCurrentlyLoggedUser().getNumericId(),
                            SettingsStorage.getInstance());
                }
                // BillUtils derives a table name from the stored tables. A non-empty result is
                // written for the new table number before the order is sent.
                try {
                    BillUtils billUtils = new BillUtils(newOrder);
                    String tableName = billUtils.getUpdateTableNameFromTables(dataService);
                    if (tableName != null && !tableName.isEmpty()) {
                        dataService.setNameToTable(new SetNameToTableRequest(newOrder.getTable(), tableName));
                    }
                } catch (ServiceException e) {
                    throw new TemporaryRethrow(e);
                }
                try {
                    dataService.sendOrder(newOrder);
                } catch (ServiceException e) {
                    throw new TemporaryRethrow(e);
                }

                // After the order is stored, the main window switches to the tables tab for the
                // chosen table.
                try {
                    Main.getInstance().getMainController().displayTablesTab(value);
                } catch (ServiceException e) {
                    throw new TemporaryRethrow(e);
                }
                // Reloads this tab, clears any logged user that a PIN check set, and closes the
                // popup.
                update();
                SettingsStorage.getInstance().setCurrentlyLoggedUser(null);
                dialogueTable.hide();
            }
        }

        // Cancel also clears the logged user that passwCallbackUndo may have set before this popup
        // opened.
        @Override
        public void onInputCancel() {
            SettingsStorage.getInstance().setCurrentlyLoggedUser(null);
            dialogueTable.hide();
        }
    };

    /**
     * Undo runs only for a selected order that is not already UNDO and passes isOrderFromToday.
     * Whether a PIN is asked depends on the security setting for this action key.
     */
    @FXML
    private void undoBtnPressed() {
        Order order = orders_table.getSelectionModel().getSelectedItem();
        if (order != null) {
            if (order.getBill_status().equals(BillStatus.UNDO)) {
                showErrorPopup(
                        ResManager.getInstance().getResources().getString("tckts_undo_error"));
            } else {
                if (isOrderFromToday(order)) {
                    SecurityService securityService = new SecurityService(dataService);
                    if (securityService.getAskPinForAction("Tickets - Undo Bill Button")) {
                        showNumpadDialogForUndo();
                    } else {
                        makeSelectedOrderUndo();
                    }
                } else {
                    showErrorPopup(
                            ResManager.getInstance().getResources().getString("tckts_date_error"));
                }
            }
        }
    }

    /**
     * Builds the table popup from the tables tab's live orders, the table properties and the live
     * users. The popup is shown at 0,0 on the main stage, and its result goes to
     * tableSelectionCallback.
     */
    private void makeSelectedOrderUndo() {
        try {
            dialogueTable = PopupsFactory.getInstance().getTablePopupDialog(
                    Main.getInstance().getMainController().getTablesTab().getController().getLiveOrders(),
                    dataService.getTablesProperty(),
                    dataService.getLiveUsers(),
                    ResManager.getInstance().getResources().getString("ttl_select_table"),
                    tableSelectionCallback, false);
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }
        dialogueTable.show(Main.getInstance().getMainStage(), 0, 0);
    }

    /**
     * PIN callback for undo. No roles are passed, so any user with a matching PIN may continue.
     * That user is stored as the logged user, and tableSelectionCallback clears it later.
     */
    private final DialogCallback<String> passwCallbackUndo = new DialogCallback<String>() {
        @Override
        public void onInputFinish(String value) {
            doPrivelegedOperation(value, null, null, new Callback<User, Void>() {
                @Override
                public Void call(User user) {
                    SettingsStorage.getInstance().setCurrentlyLoggedUser(user);
                    makeSelectedOrderUndo();
                    return null;
                }
            });
        }

        @Override
        public void onInputCancel() {
            passwordPopup.hide();
        }
    };

    /**
     * Most recent error popup. Its own callback hides it on OK or cancel.
     */
    private Popup errorPopup;

    /**
     * Creates a new password popup on every press and shows it at the position the popup reports
     * for itself.
     */
    private void showNumpadDialogForUndo() {
        passwordPopup = PopupsFactory.getInstance().getPasswordPopup(passwCallbackUndo);
        passwordPopup.show(Main.getInstance().getMainStage(), passwordPopup.getX(), passwordPopup.getY());
    }

    /**
     * Shows a one-button message popup. The field is reassigned on every call, so the callback
     * hides the most recently shown error popup.
     */
    private void showErrorPopup(String errorText) {
        errorPopup = PopupsFactory.getInstance().getOkConfirmDialog(
                errorText,
                ResManager.getInstance().getResources().getString("btn_ok"),
                new DialogCallback<Integer>() {
                    @Override
                    public void onInputFinish(Integer value) {
                        errorPopup.hide();
                    }

                    @Override
                    public void onInputCancel() {
                        errorPopup.hide();
                    }
                });
        errorPopup.show(Main.getInstance().getMainStage(), errorPopup.getX(), errorPopup.getY());
    }

    /**
     * Voids the selected order: sets RESOLVED_VOID, optionally sets the acting user as waiter,
     * sends the order and reloads. A userId of -1 means no PIN was asked, and the waiter stays as
     * it was. Orders that fail isOrderFromToday get a date error instead.
     */
    private void makeSelectedOrderVoid(long userId) {
        Order order = orders_table.getSelectionModel().getSelectedItem();
        if (isOrderFromToday(order)) {
            order.setBill_status(BillStatus.RESOLVED_VOID, SettingsStorage.getInstance());
            if (userId != -1) {
                order.setWaiter_id(userId, SettingsStorage.getInstance());
            }
            try {
                dataService.sendOrder(order);
            } catch (ServiceException e) {
                throw new TemporaryRethrow(e);
            }
            update();
        } else {
            showErrorPopup(ResManager.getInstance().getResources().getString("tckts_date_error"));
        }
    }

    /**
     * In TODAY mode, every order counts as today without any time check. In HISTORY mode, the last
     * update time must lie strictly between the start and end values Utils derives from the
     * current date. An order from an earlier day in the history list is therefore refused.
     */
    private boolean isOrderFromToday(Order order) {
        Date today = new Date();
        return type.equals(PeriodType.TODAY) || (order.getLast_update_time
                () > Utils.prepareStartPeriodDate(today) && order.getLast_update_time() < Utils
                .prepareEndPeriodDate(today));
    }

    /**
     * PIN callback for void. Only users with the Admin or Manager role pass, unless
     * doPrivelegedOperation finds no such users at all. The user is logged in only while
     * makeSelectedOrderVoid runs and is cleared right after.
     */
    private final DialogCallback<String> passwCallbackVoid = new DialogCallback<String>() {
        @Override
        public void onInputFinish(String value) {
            Set<String> roles = new HashSet<String>();
            roles.add("Admin");
            roles.add("Manager");
            doPrivelegedOperation(value,
                    roles,
                    ResManager.getInstance().getResources().getString("tckts_lbl_access_error"),
                    new Callback<User, Void>() {
                        @Override
                        public Void call(User user) {
                            SettingsStorage.getInstance().setCurrentlyLoggedUser(user);
                            makeSelectedOrderVoid(user.getNumericId());
                            SettingsStorage.getInstance().setCurrentlyLoggedUser(null);
                            return null;
                        }
                    }
            );
        }

        @Override
        public void onInputCancel() {
            passwordPopup.hide();
        }
    };

    /**
     * Checks a PIN and then runs callback with the matched user. value must have exactly
     * SettingsStorage.PIN_LENGTH characters, otherwise the password popup shows an auth error and
     * stays open. A roles value of null lets any matched user through.
     */
    private void doPrivelegedOperation(String value, Set<String> roles, String wrongAccessMessage,
            Callback<User, Void> callback) {
        if ((value != null) && (value.length() == SettingsStorage.PIN_LENGTH)) {
            User currentUser = null;
            try {
                // Looks the user up by PIN. The parsed comparison below runs only when a user was
                // found, because && short-circuits.
                currentUser = dataService.getUserByPIN(value);
            } catch (ServiceException e) {
                throw new TemporaryRethrow(e);
            }
            // Compares the stored numeric PIN with the parsed input, so leading zeros do not
            // matter. For example, input 0042 parses to 42.
            if ((currentUser != null) && (currentUser.getPin() == Integer.parseInt(value))) {
                // The password popup closes as soon as the PIN matches, before the role check.
                passwordPopup.hide();

                List<User> adminAndManagerUsers = null;
                try {
                    adminAndManagerUsers = dataService.getAdminAndManagerUsers();
                } catch (ServiceException e) {
                    throw new TemporaryRethrow(e);
                }

                // When no Admin or Manager users are stored, the role restriction is skipped and
                // any PIN holder passes.
                boolean adminOrManagerUserExists = !adminAndManagerUsers.isEmpty();
                // A user whose role is not in roles gets the access error popup with
                // wrongAccessMessage, and callback does not run.
                if (roles != null && adminOrManagerUserExists && !roles
                        .contains(currentUser.getRole())) {
                    accessErrorPopup = PopupsFactory.getInstance().getAccessErrorPopup(
                            AccessErrorPopupCallback,
                            wrongAccessMessage);
                    accessErrorPopup.show(Main.getInstance().getMainStage(),
                            accessErrorPopup.getX(),
                            accessErrorPopup.getY());
                } else {
                    callback.call(currentUser);
                }
            } else {
                // An unknown or mismatched PIN leaves the popup open and shows the wrong-password
                // text.
                PopupsFactory.getInstance().updatePasswordPopup(
                        ResManager.getInstance().getResources().getString("nmpd_error_wrongPassword"),
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null);
            }
        } else {
            // Input of the wrong length never reaches the user lookup. It only shows the auth
            // error text in the open popup.
            PopupsFactory.getInstance().updatePasswordPopup(
                    ResManager.getInstance().getResources().getString("sett_users_auth_err_message"),
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null);
        }
    }

    /**
     * The access error popup reacts only to cancel, which hides it. Finishing input does nothing.
     */
    private final DialogCallback<String> AccessErrorPopupCallback = new DialogCallback<String>() {
        @Override public void onInputFinish(String value) {/* do nothing */}
        @Override public void onInputCancel() {accessErrorPopup.hide();}
    };

    /**
     * Same pattern as showNumpadDialogForUndo, but with the void callback.
     */
    private void showPasswDialogForVoid() {
        passwordPopup = PopupsFactory.getInstance().getPasswordPopup(passwCallbackVoid);
        passwordPopup.show(Main.getInstance().getMainStage(), passwordPopup.getX(),
                passwordPopup.getY());
    }

    /**
     * Void asks for a PIN when the security setting for this key says so. Otherwise it voids
     * directly with userId -1. No bill-status check is made before voiding.
     */
    @FXML private void voidBtnPressed() {
        Order order = orders_table.getSelectionModel().getSelectedItem();
        if (order != null) {
            SecurityService securityService = new SecurityService(dataService);
            if (securityService.getAskPinForAction("Tickets - Void Button")) {
                showPasswDialogForVoid();
            } else {
                makeSelectedOrderVoid(-1);
            }

        }
    }

    /**
     * Prints the selected order as BILL on every printer reference configured for that document
     * type. With none configured, nothing prints. Each print returns a future, and a failure opens
     * an error dialog naming the table and the printer.
     */
    @FXML private void printBtnPressed() {
        final Order order = orders_table.getSelectionModel().getSelectedItem();
        if (order != null) {
            // Exceptions thrown while listing printers or starting a print go to
            // DevExceptionHandler.safeRun instead of the FX event handler.
            DevExceptionHandler.safeRun(new DevExceptionHandler.ExceptionRunnable() {
                @Override public void run() throws Exception {
                    PrintService printService = Main.getPrintService();
                    for (PrinterReference printerReference : dataService.getPrinterReferences()
                            .getForDocumentTypes(PrintDocumentType.BILL)) {

                        ListenableFuture future = printService.print(order, PrintDocumentType.BILL, printerReference);

                        // One callback is added per printer, so each failing printer reports
                        // separately under its own name.
                        Futures.addCallback(future,
                                ErrorDialog.callback("print.error.title")
                                        .message(Exception.class, R.string("print.error.failed.print_bill", order.getTable(), printerReference.getName()))
                                        .build(),
                                new PlatformExecutor()
                        );
                    }
                }
            });

        }
    }

    /**
     * Same flow as printBtnPressed, but for TAXED_BILL printers. The button is laid out only for
     * the "de" language code.
     */
    @FXML private void printWithTax() {
        final Order order = orders_table.getSelectionModel().getSelectedItem();
        if (order != null) {
            DevExceptionHandler.safeRun(new DevExceptionHandler.ExceptionRunnable() {
                @Override public void run() throws Exception {
                    PrintService printService = Main.getPrintService();
                    for (PrinterReference printerReference : dataService.getPrinterReferences()
                            .getForDocumentTypes(PrintDocumentType.TAXED_BILL)
                            ) {
                        ListenableFuture future = printService.print(order, PrintDocumentType.TAXED_BILL, printerReference);

                        Futures.addCallback(future,
                                ErrorDialog.callback("print.error.title")
                                        .message(Exception.class, R.string("print.error.failed.print_bill", order.getTable(), printerReference.getName()))
                                        .build(),
                                new PlatformExecutor()
                        );
                    }
                }
            });
        }
    }

    /**
     * Opens the cash drawer named in settings. When a PIN is required, the matched user must have
     * the cash-drawer permission, or an access error is shown. Without a PIN the drawer opens
     * directly.
     */
    @FXML private void openCashDrawer() {
        SecurityService securityService = new SecurityService(dataService);
        if (securityService.getAskPinForAction("open_cash_driver")) {
            passwordPopup = PopupsFactory.getInstance().getPasswordPopup(new DialogCallback<String>() {
                @Override
                public void onInputFinish(String value) {
                    User currentUser = null;
                    try {
                        // Unlike doPrivelegedOperation, there is no length check here. An
                        // unmatched PIN leaves the popup open and shows no message.
                        currentUser = dataService.getUserByPIN(value);
                    } catch (ServiceException e) {
                        throw new TemporaryRethrow(e);
                    }
                    if ((currentUser != null) && (currentUser.getPin() == Integer.parseInt(value))) {
                        passwordPopup.hide();
                        // The name of the user opening the drawer is logged.
                        if (currentUser.getCanOpenCashDrawer()) {
                            log.info("User {} open cash drawer.", currentUser.getName());
                            try {
                                // The drawer printer is found by the name stored in settings. If
                                // no reference matches, nothing happens and no message is shown.
                                PrinterReference reference = dataService.getPrinterReferences()
                                        .getByName(SettingsStorage.getInstance().getCashDrawerName());
                                if (reference != null) {
                                    dataService.openCashDrawer(reference);
                                }
                            } catch (ServiceException e) {
                                // Service failures are printed to standard error and are not shown
                                // to the user.
                                e.printStackTrace();
                            }
                        } else {
                            accessErrorPopup = PopupsFactory.getInstance()
                                    .getAccessErrorPopup(AccessErrorPopupCallback, R.string("tckts_lbl_cash_access_error"));
                            accessErrorPopup.show(Main.getInstance().getMainStage(),
                                    accessErrorPopup.getX(),
                                    accessErrorPopup.getY());
                        }
                    }
                }

                @Override
                public void onInputCancel() {
                    passwordPopup.hide();
                }
            });
            passwordPopup.show(Main.getInstance().getMainStage(), passwordPopup.getX(), passwordPopup.getY());
        } else {
            try {
                PrinterReference reference = dataService.getPrinterReferences()
                        .getByName(SettingsStorage.getInstance().getCashDrawerName());
                if (reference != null) {
                    dataService.openCashDrawer(reference);
                }
            } catch (ServiceException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Exports the loaded orders to an .xls file on the common executor. Rows follow the current
     * order of the orders list. The sheet name always uses the picker dates, in either mode.
     */
    @FXML private void exportBtnPressed() {
        Runnable exportRunnable = new Runnable() {
            @Override
            public void run() {
                // Holding exportLock stops the update task from replacing orders until every row
                // is written.
                synchronized (exportLock) {
                    log.info(
                            "Exporting BILLS to excel, export orders count = {}, type = {}, start date = {}, end date = {}",
                            orders.size(),
                            type,
                            dp_date_start.getSelectedDate(),
                            dp_date_end.getSelectedDate());
                    // HSSFWorkbook produces the binary .xls format, which matches the file
                    // extension used below. createSafeSheetName turns the title and date range
                    // into a name Excel accepts, replacing forbidden characters and trimming the
                    // length.
                    Workbook workbook = new HSSFWorkbook();
                    //noinspection deprecation
                    Sheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(R.string
                            ("main_tickets_tab_title") + " " + FormatterUtils.buildDateString(
                            dp_date_start.getSelectedDate().getTime(),
                            SettingsStorage.getInstance())
                            + " - " + FormatterUtils.buildDateString(
                            dp_date_end.getSelectedDate().getTime
                                    (), SettingsStorage.getInstance
                                    ())));
                    // Row 0 is the header. Its ten labels match the cell indexes 0 to 9 written
                    // for each order below.
                    Row header = sheet.createRow(0);
                    header.createCell(0).setCellValue(R.string("tckts_tble_clmn_bill"));
                    header.createCell(1).setCellValue(R.string("tckts_tble_clmn_time"));
                    header.createCell(2).setCellValue(R.string("tckts_tble_clmn_total"));
                    header.createCell(3).setCellValue(
                            SettingsStorage.getInstance().getTaxString());
                    header.createCell(4).setCellValue(R.string("tckts_tble_clmn_discount"));
                    header.createCell(5).setCellValue(R.string("tckts_tble_clmn_paid"));
                    header.createCell(6).setCellValue(R.string("tckts_tble_clmn_payment"));
                    header.createCell(7).setCellValue(R.string("tckts_tble_clmn_table"));
                    header.createCell(8).setCellValue(R.string("tckts_tble_clmn_table_name"));
                    header.createCell(9).setCellValue(R.string("tckts_tble_clmn_bill_by"));
                    // Data rows start at index 1, directly under the header.
                    int i = 1;
                    Row row;
                    for (Order order : orders) {
                        row = sheet.createRow(i++);
                        // A missing user-friendly number is written as 0.
                        row.createCell(0).setCellValue(Optional.fromNullable(order.getUserFriendlyNumber())
                                .or(0l));
                        row.createCell(1).setCellValue(new Date(
                                order.getLast_update_time()));
                        // Totals are stored as long values and divided by 100 for the sheet. For
                        // example, 1250 becomes 12.5.
                        row.createCell(2).setCellValue(
                                order.getTotal(
                                        SettingsStorage.getInstance()) / 100.);
                        // Tax is written as returned, without division, matching the tax column,
                        // which also formats it without dividing.
                        row.createCell(3).setCellValue(order.getTotalyPayedVAT(
                                SettingsStorage.getInstance()));
                        // Discount is totalNet minus total, scaled like the total. For example,
                        // 2000 net and 1800 total give 2.0.
                        row.createCell(4).setCellValue((order.getTotalNet() - order.getTotal(
                                SettingsStorage.getInstance())) / 100.);
                        // The status column holds the localised status name, so the file's text
                        // depends on the UI language.
                        row.createCell(5).setCellValue(
                                ResManager.getInstance().getBillStatusName(order.getBill_status()));
                        row.createCell(6).setCellValue(
                                PaymentMethodsDocument.getPaymentMethodsMultiString(
                                        order.getPaymentMethod()));
                        row.createCell(7).setCellValue(order.getTable());
                        row.createCell(8).setCellValue(Optional.fromNullable(order.getTableName()).or(""));
                        // The waiter name comes from the cached users. An unknown id gives an
                        // empty cell.
                        Optional<User> userOptional = Optional.fromNullable(User.findUserById(users, order.getWaiter_id()));
                        String username = userOptional.isPresent() ? userOptional.get().getName() : "";
                        row.createCell(9).setCellValue(username);
                    }

                    // Reports go to Desktop/Reports under the user's home folder, created with its
                    // parents if missing. If the folder cannot be created, the task throws on the
                    // executor thread and no file is written.
                    String userHomeFolder = System.getProperty("user.home");
                    File checkFolder = new File(userHomeFolder + "/Desktop/Reports/");

                    if (!checkFolder.exists() && !checkFolder.mkdirs()) {
                        throw new RuntimeException(
                                "Could not create directory " + checkFolder.toPath()
                                        .toAbsolutePath()
                                        .toString());
                    }

                    // The file name carries the current millisecond time, so each export normally
                    // gets a new file. try-with-resources closes the stream even when writing
                    // fails.
                    try (FileOutputStream fileOut = new FileOutputStream(
                            System.getProperty("user.home") + "/Desktop/Reports/report" + System.currentTimeMillis() + ".xls")) {
                        workbook.write(fileOut);
                        // This code runs on an executor thread, so the confirmation popup is
                        // posted to the FX thread.
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                showMessageDialog(userHomeFolder);
                            }
                        });
                    } catch (Exception e) {
                        // Write errors are logged and handed to DevExceptionHandler, and no
                        // confirmation is shown.
                        log.error("Error while trying to export BILLS!", e);
                        DevExceptionHandler.handle(e);
                    }
                }
            }
        };
        TasksManager.getInstance().getCommonExecutorService().execute(exportRunnable);
    }

    /**
     * Builds the confirmation text from the home folder path plus a backslash-separated
     * Desktop\Reports suffix, and shows it in an OK popup that hides on either button.
     */
    private void showMessageDialog(String path) {
        String message = R.string(
                "tab_reports_export_message") + " " + path + "\\Desktop\\Reports" + "\\";

        confirmPopup = PopupsFactory.getInstance().getOkConfirmDialog(
                message,
                R.string("btn_ok"),
                new DialogCallback<Integer>() {
                    @Override
                    public void onInputFinish(Integer value) {
                        confirmPopup.hide();
                    }

                    @Override
                    public void onInputCancel() {
                        confirmPopup.hide();
                    }
                });
        confirmPopup.show(Main.getInstance().getMainStage(), confirmPopup.getX(), confirmPopup.getY());

    }

    /**
     * Query button handler. In HISTORY mode it checks the picker range with
     * Utils.isDateRangeCorrect and shows an error instead of loading when the check fails. In
     * every other case it simply reloads.
     */
    @SuppressWarnings("UnusedParameters")
    @FXML
    private void queryByDate() {
        if (type
                .compareTo(PeriodType.HISTORY) == 0 && dp_date_start != null && dp_date_end != null) {
            if (!Utils.isDateRangeCorrect(dp_date_start.getSelectedDate(),
                    dp_date_end.getSelectedDate())
                    ) {
                showErrorPopup(ResManager.getInstance()
                        .getResources()
                        .getString("incorrect_date"));
            } else {
                update();
            }
        } else {
            update();
        }
    }

    /**
     * Returns the name of the waiter with this id in the cached users, or null when none is found.
     * A null result makes handleWaiterInfoLabels hide the labels.
     */
    private String getUserName(long userId) {
        User u = User.findUserById(users, userId);
        return u != null ? u.getName() : null;
    }

    /**
     * Builds the three ticket columns with widths of 43%, 28% and 20% of the table width, 91% in
     * total. The cells read their Ticket from the row item rather than from a cell value.
     */
    private void setupTicketsTable() {
        final double TIME_WIDTH = 0.43;
        final double USER_WIDTH = 0.28;
        final double TICKET_WIDTH = 0.2;
        tickets_table.getColumns().clear();
        // The time column has no cell value factory, so updateItem gets a null item. Everything
        // shown is drawn from getTableRow().getItem().
        TableColumn tc = new TableColumn<>(
                (ResManager.getInstance().getResources().getString("tbl_tables_start_date")));
        tc.prefWidthProperty().bind(tickets_table.widthProperty().multiply(TIME_WIDTH));
        tc.setSortable(false);
        tc.setCellFactory(new Callback<TableColumn, TableCell>() {
            @SuppressWarnings("unchecked")
            @Override public TableCell call(TableColumn tableColumn) {
                // The row type is declared as String, so the row's Ticket is reached through a
                // cast via Object.
                return new TableCell<String, Ticket>() {
                    final VBox textHolder = new VBox();

                    @Override
                    public void updateItem(Ticket item, boolean empty) {
                        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                        super.updateItem(item, empty);
                        textHolder.setAlignment(Pos.CENTER);
                        // Rows without an item lose their graphic. Filled rows rebuild the VBox
                        // children on every update, because cells are reused for different
                        // tickets.
                        if (getTableRow().getItem() != null) {
                            textHolder.setMaxHeight(Double.MAX_VALUE);
                            textHolder.getChildren().clear();
                            if (getGraphic() == null) {
                                setGraphic(textHolder);
                            }
                            // The extra ticket from Order.createAllTicket is recognised by
                            // SettingsFacade.ALL_TICKET_WAITER_ID, and shows a fixed title instead
                            // of its time.
                            textHolder.getChildren()
                                    .add(getFormatedLabel(((Ticket) (Object) getTableRow().getItem())
                                            .getWaiterId() == SettingsFacade.ALL_TICKET_WAITER_ID ?
                                            ResManager.getInstance()
                                                    .getResources()
                                                    .getString("tbl_tables_all_ticket_title") :
                                            FormatterUtils.buildDateDefFullString(
                                                    ((Ticket) (Object) getTableRow().getItem())
                                                            .getTime(),
                                                    SettingsStorage.getInstance()), false));
                            // Selected rows get white text through a style class, which is removed
                            // again when the row is not selected.
                            if (getTableRow().isSelected()) {
                                getStyleClass().add("txt_fill_white_imp");
                            } else {
                                getStyleClass().remove("txt_fill_white_imp");
                            }
                            // A ticket with a movedBy value gets a second, smaller line showing
                            // its moved-from value.
                            if (((Ticket) (Object) getTableRow().getItem())
                                    .getMovedBy() != null) {
                                StringBuilder combinedText = new StringBuilder(ResManager.getInstance()
                                        .getResources()
                                        .getString("tckts_tables_move_info_number"));
                                combinedText.append(" ")
                                        .append(((Ticket) (Object) getTableRow().getItem()).getMovedFrom());
                                textHolder.getChildren().add(getFormatedLabel(combinedText.toString(), true));
                            }
                        } else {
                            setGraphic(null);
                        }
                    }

                    private Label getFormatedLabel(String text, boolean needAdditionalStyling) {
                        Label label = new Label(text);
                        label.setMaxWidth(Double.MAX_VALUE);
                        label.setAlignment(Pos.CENTER_LEFT);
                        label.setWrapText(true);
                        label.setPrefWidth(200);
                        if (needAdditionalStyling) {
                            label.getStyleClass().add("table_sub_ticketinfo");
                        } else {
                            label.getStyleClass().add("txt_size_16");
                        }
                        label.getStyleClass().add("icon_text_padding_3");
                        return label;
                    }
                };
            }
        });
        //noinspection unchecked
        tickets_table.getColumns().add(tc);
        // The user column's value is a fixed empty string. The cell content comes from the row's
        // Ticket.
        tc = new TableColumn<>(ResManager.getInstance().getResources().getString("tbl_tables_user"));
        tc.prefWidthProperty().bind(tickets_table.widthProperty().multiply(USER_WIDTH));
        tc.setCellValueFactory(new Callback<TableColumn.CellDataFeatures, ObservableValue>() {

            @Override public ObservableValue call(
                    TableColumn.CellDataFeatures cellDataFeatures) {
                return new SimpleStringProperty("");
            }
        });
        tc.setCellFactory(new Callback<TableColumn, TableCell>() {
            @SuppressWarnings("unchecked")
            @Override public TableCell call(TableColumn tableColumn) {
                return new TableCell<String, String>() {
                    // Each cell keeps one VBox and replaces its children on every update.
                    final VBox textHolder = new VBox();

                    @Override public void updateItem(String item, boolean empty) {
                        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                        super.updateItem(item, empty);
                        textHolder.setAlignment(Pos.CENTER);
                        if (getTableRow().getItem() != null) {
                            textHolder.setMaxHeight(Double.MAX_VALUE);
                            textHolder.getChildren().clear();
                            if (getGraphic() == null) {
                                setGraphic(textHolder);
                            }
                            // The first line is the waiter name from Ticket.getWaiterNameByTicket,
                            // looked up in the cached users and styled with waiter_color.
                            Label lbl_user = getFormatedLabel(Ticket.getWaiterNameByTicket(
                                            ((Ticket) (Object) getTableRow().getItem()),
                                            users, ResManager.getInstance()),
                                    false);
                            lbl_user.getStyleClass().add("waiter_color");
                            textHolder.getChildren().add(lbl_user);
                            // Each remark adds its own line. A null or empty remark list adds
                            // nothing.
                            if ((((Ticket) (Object) getTableRow().getItem()).getRemark() != null) &&
                                    (!((Ticket) (Object) getTableRow().getItem()).getRemark()
                                            .isEmpty())) {
                                for (String remark : ((Ticket) (Object) getTableRow().getItem())
                                        .getRemark()) {
                                    textHolder.getChildren().add(getFormatedLabel(remark, true));
                                }
                            }

                            if (((Ticket) (Object) getTableRow().getItem())
                                    .getMovedBy() != null) {
                                StringBuilder combinedText = new StringBuilder(" " + ResManager.getInstance()
                                        .getResources()
                                        .getString("tckts_tables_move_info_user"));
                                combinedText.append(" ")
                                        .append(((Ticket) (Object) getTableRow().getItem()).getMovedBy());
                                textHolder.getChildren().add(getFormatedLabel(combinedText.toString(), true));

                            }
                            // A positive ticket discount adds a line with the percent and the
                            // amount (totalNet - total) / 100. For example, 3000 net and 2700
                            // total give 300 / 100 = 3.0.
                            if (((Ticket) (Object) getTableRow().getItem()).getDiscount() > 0d) {
                                StringBuilder builder = new StringBuilder();
                                builder.append("Discount - ")
                                        .append(FormatterUtils.formatIntPercent(
                                                ((Ticket) (Object) getTableRow().getItem()).getDiscount().doubleValue()));
                                builder.append('/')
                                        .append(FormatterUtils.formatPrice(
                                                (((Ticket) (Object) getTableRow().getItem()).getTotalNet() - ((Ticket) (Object) getTableRow()
                                                        .getItem())
                                                        .getTotal(
                                                                SettingsStorage
                                                                        .getInstance()
                                                        )) / 100.d));

                                Label discLabel = getFormatedLabel(builder.toString(), true);
                                discLabel.setStyle("-fx-text-fill: #ff6363;");
                                textHolder.getChildren().add(discLabel);
                            }
                        } else {
                            setGraphic(null);
                        }
                    }

                    private Label getFormatedLabel(String text, boolean needAdditionalStyling) {
                        Label label = new Label(text);
                        label.setMaxWidth(Double.MAX_VALUE);
                        label.setMaxHeight(Double.MAX_VALUE);
                        label.setAlignment(Pos.CENTER_LEFT);
                        label.setWrapText(true);
                        label.setPrefWidth(200);
                        if (needAdditionalStyling) {
                            label.getStyleClass().add("table_sub_ticketinfo");
                        } else {
                            label.getStyleClass().add("txt_size_16");
                        }

                        return label;
                    }
                };
            }
        });
        //noinspection unchecked
        tickets_table.getColumns().add(tc);
        // The subtotal column shows Ticket.getTotalDblString in a label inside a reused VBox.
        tc = new TableColumn<>(ResManager.getInstance().getResources().getString("tbl_tables_subticket"));
        tc.prefWidthProperty().bind(tickets_table.widthProperty().multiply(TICKET_WIDTH));
        tc.setCellValueFactory(new Callback<TableColumn.CellDataFeatures, ObservableValue>() {

            @Override public ObservableValue call(
                    TableColumn.CellDataFeatures cellDataFeatures) {
                Ticket currentTicket = (Ticket) cellDataFeatures.getValue();
                return new SimpleStringProperty(currentTicket.getTotalDblString());
            }
        });
        tc.setCellFactory(new Callback<TableColumn, TableCell>() {
            @Override public TableCell call(TableColumn param) {
                return new TableCell<String, String>() {
                    @Override public void updateItem(String item, boolean empty) {
                        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                        super.updateItem(item, empty);
                        VBox textHolder = null;
                        Node someNode = getGraphic();
                        // A recycled cell reuses the VBox already set as its graphic, and a new
                        // one is created only the first time.
                        if (someNode instanceof VBox) {
                            textHolder = (VBox) someNode;
                        }
                        if (item != null) {
                            if (textHolder == null) {
                                textHolder = new VBox();
                                textHolder.setAlignment(Pos.CENTER);
                                textHolder.setMaxHeight(Double.MAX_VALUE);
                                setGraphic(textHolder);
                                setContentDisplay(ContentDisplay.TOP);
                            } else {
                                textHolder.getChildren().clear();
                            }
                            textHolder.getChildren().add(getFormatedLabel(item));
                        } else {
                            // A null value clears both text and graphic, so a recycled cell shows
                            // nothing.
                            setText("");
                            setGraphic(null);
                        }
                    }

                    private Label getFormatedLabel(String text) {
                        Label label = new Label(text);
                        label.setWrapText(true);
                        label.setPrefWidth(200);
                        label.getStyleClass().addAll(new String[]{"txt_size_16"});
                        label.setMaxWidth(Double.MAX_VALUE);
                        label.setMaxHeight(Double.MAX_VALUE);
                        label.setAlignment(Pos.CENTER_LEFT);
                        return label;
                    }
                };
            }
        });
        //noinspection unchecked
        tickets_table.getColumns().add(tc);
    }

    /**
     * Builds the item columns for quantity, product (with remarks and discounts) and price. Their
     * widths are 10%, 65% and 20% of tickets_table's width.
     */
    private void setupItemsTable() {
        TableColumn tc = new TableColumn<>("#");
        tc.prefWidthProperty().bind(tickets_table.widthProperty().multiply(0.10));
        tc.setCellValueFactory(new Callback<TableColumn.CellDataFeatures, ObservableValue>() {

            @Override public ObservableValue call(
                    TableColumn.CellDataFeatures cellDataFeatures) {
                Item currentTicket = (Item) cellDataFeatures.getValue();
                // Quantity is shown as an integer property read from each Item.
                return new SimpleIntegerProperty(currentTicket.getQuantity());
            }
        });
        //noinspection unchecked
        items_table.getColumns().add(tc);

        tc = new TableColumn<>(ResManager.getInstance().getResources().getString("tckts_tble_clmn_product"));
        tc.prefWidthProperty().bind(tickets_table.widthProperty().multiply(0.65));
        tc.setCellFactory(new Callback<TableColumn, TableCell>() {
            @SuppressWarnings("unchecked")
            @Override public TableCell call(TableColumn tableColumn) {
                return new TableCell<String, Item>() {
                    final VBox textHolder = new VBox();

                    @Override public void updateItem(Item item, boolean empty) {
                        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                        super.updateItem(item, empty);
                        // The product cell also reads its Item from the row, because this column
                        // has no value factory.
                        Item rowItem = ((Item) (Object) getTableRow().getItem());
                        if (rowItem != null) {
                            textHolder.setMaxHeight(Double.MAX_VALUE);
                            textHolder.getChildren().clear();
                            if (getGraphic() == null) {
                                setGraphic(textHolder);
                            }
                            // The first line is the text of the item's nested item. Remark lines
                            // follow, and null remarks are skipped.
                            textHolder.getChildren().add(getFormatedLabel(rowItem.getItem().getText(), false));
                            if ((rowItem.getRemark() != null) && (!rowItem.getRemark()
                                    .isEmpty())) {
                                for (String remark : rowItem.getRemark()) {
                                    if (remark != null) {
                                        textHolder.getChildren().add(getFormatedLabel(remark, true));
                                    }
                                }
                            }

                            // The item discount amount is totalNet * percent / 100, divided by 100
                            // again for display. For example, 1500 net at 10% gives 1500 * 0.1 /
                            // 100 = 1.5.
                            if (rowItem.getDiscount() != null &&
                                    rowItem.getDiscount() > 0d) {
                                StringBuilder builder = new StringBuilder();
                                builder.append("Discount - ").append(FormatterUtils.formatIntPercent
                                        (rowItem.getDiscount().doubleValue()));
                                builder.append('/').append(FormatterUtils.formatPrice
                                        (rowItem
                                                .getTotalNet() *
                                                (rowItem.getDiscount().doubleValue() / 100.d) / 100.d));

                                Label discLabel = getFormatedLabel(builder.toString(), true);
                                discLabel.setStyle("-fx-text-fill: #ff6363;");
                                textHolder.getChildren().add(discLabel);

                            }

                            // A second positive discount percent adds a line from its own resource
                            // format, using the same percent-of-net formula.
                            if (rowItem.getFacebookLikeDiscount() > 0) {
                                String discountString = String.format(R.string("item_facebook_like_discount"),
                                        FormatterUtils.formatIntPercent(rowItem.getFacebookLikeDiscount()),
                                        FormatterUtils.formatPrice(rowItem.getTotalNet() * (rowItem.getFacebookLikeDiscount() / 100.d) / 100d)
                                );

                                Label facebookLikeDiscountLabel = getFormatedLabel(discountString, true);

                                facebookLikeDiscountLabel.setStyle("-fx-text-fill: #ff6363;");

                                textHolder.getChildren().add(facebookLikeDiscountLabel);
                            }

                        } else {
                            setGraphic(null);
                        }
                    }

                    private Label getFormatedLabel(String text, boolean needAdditionalStyling) {
                        Label label = new Label(text);
                        label.setWrapText(true);
                        label.setPrefWidth(200);
                        label.setMaxWidth(Double.MAX_VALUE);
                        label.setAlignment(Pos.CENTER_LEFT);
                        label.getStyleClass().add("font_roboto_cond");
                        label.getStyleClass().addAll(new String[]{"txt_size_18"});
                        if (needAdditionalStyling) {
                            label.setStyle("-fx-text-fill:#6c9b35;");
                        }
                        return label;
                    }
                };
            }
        });
        //noinspection unchecked
        items_table.getColumns().add(tc);

        // The price column passes Item.getTotal directly to FormatterUtils.formatPrice.
        tc = new TableColumn<>(ResManager.getInstance().getResources().getString("tckts_tble_clmn_price"));
        tc.prefWidthProperty().bind(tickets_table.widthProperty().multiply(0.20));
        tc.setCellFactory(new Callback<TableColumn, TableCell>() {
            @Override public TableCell call(TableColumn param) {
                return new TableCell<String, String>() {
                    @Override public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        // The style classes are added on every non-empty update. Empty rows get
                        // null text.
                        if (getTableRow().getItem() != null) {
                            getStyleClass().add("custom_left");
                            getStyleClass().add("font_roboto_cond");
                            getStyleClass().add("txt_size_18");
                            setText(item);
                        } else {
                            setText(null);
                        }
                    }
                };
            }
        });

        tc.setCellValueFactory(new Callback<TableColumn.CellDataFeatures, ObservableValue>() {

            @Override public ObservableValue call(
                    TableColumn.CellDataFeatures cellDataFeatures) {
                Item currentItem = (Item) cellDataFeatures.getValue();
                return new SimpleStringProperty(FormatterUtils.formatPrice(
                        currentItem.getTotal()));
            }
        });
        //noinspection unchecked
        items_table.getColumns().add(tc);
    }

    private Pane ordersHeader;

    /**
     * Rebuilds all orders columns from scratch. Every column's value is the whole Order, so each
     * cell factory formats its own field. Numeric columns sort on the underlying values rather
     * than on the displayed text. The column widths add up to 97% of the table width.
     */
    public void setupOrdersTable() {
        orders_table.getColumns().clear();

        TableColumn tc2 = new TableColumn<>("#");
        tc2.prefWidthProperty().bind(orders_table.widthProperty().multiply(0.04));
        tc2.setResizable(false);
        tc2.setSortable(true);
        // Preset to descending, so sorting by this column lists the highest numbers first.
        tc2.setSortType(TableColumn.SortType.DESCENDING);
        tc2.setCellValueFactory(new Callback<TableColumn.CellDataFeatures, ObservableValue>() {
            @Override public ObservableValue call(
                    TableColumn.CellDataFeatures cellDataFeatures) {
                Order order = (Order) cellDataFeatures.getValue();
                return new SimpleObjectProperty(order);
            }
        });
        tc2.setCellFactory(new Callback<TableColumn, TableCell>() {
            @Override public TableCell call(TableColumn param) {
                return new TableCell<String, Order>() {
                    @Override public void updateItem(Order item, boolean empty) {
                        super.updateItem(item, empty);
                        // Shows the user-friendly number when there is one, otherwise the bill
                        // number.
                        if (!isEmpty()) {
                            manageCellStyle(this,
                                    item,
                                    (getTableRow() != null) && getTableRow().isSelected());

                            setTextAlignment(TextAlignment.CENTER);
                            if (item.getUserFriendlyNumber() != null) {
                                setText(String.valueOf(item.getUserFriendlyNumber()));
                            } else {
                                setText(
                                        String.valueOf(item.getBill_number()));
                            }
                        } else {
                            setText(null);
                        }
                    }
                };
            }
        });
        // Sorts by user-friendly number only, counting null as 0. Orders without one therefore
        // sort together at the low end, whatever their bill numbers.
        tc2.setComparator(new Comparator<Order>() {
            @Override
            public int compare(Order o1,
                    Order o2) {
                Long o1UserFriendlyNumber = o1.getUserFriendlyNumber() == null ? 0 : o1.getUserFriendlyNumber();
                Long o2UserFriendlyNumber = o2.getUserFriendlyNumber() == null ? 0 : o2.getUserFriendlyNumber();
                return o1UserFriendlyNumber.compareTo(o2UserFriendlyNumber);
            }
        });
        //noinspection unchecked
        orders_table.getColumns().add(tc2);

        TableColumn tc5 = new TableColumn<>(ResManager.getInstance().getResources().getString("tckts_tble_clmn_time"));
        tc5.prefWidthProperty().bind(orders_table.widthProperty().multiply(0.12));
        tc5.setResizable(false);
        tc5.setSortable(true);
        tc5.setCellValueFactory(new Callback<TableColumn.CellDataFeatures, ObservableValue>() {
            @Override public ObservableValue call(
                    TableColumn.CellDataFeatures cellDataFeatures) {
                Order order = (Order) cellDataFeatures.getValue();
                return new SimpleObjectProperty(order);
            }
        });
        tc5.setCellFactory(new Callback<TableColumn, TableCell>() {
            @Override public TableCell call(TableColumn param) {
                return new TableCell<String, Order>() {
                    @Override public void updateItem(Order item, boolean empty) {
                        super.updateItem(item, empty);
                        setTextAlignment(TextAlignment.CENTER);
                        if (!isEmpty()) {
                            manageCellStyle(this,
                                    item,
                                    (getTableRow() != null) && getTableRow().isSelected());

                            // An order with a non-positive last update time gets no new text.
                            if (item.getLast_update_time() > 0) {
                                setText(FormatterUtils.buildDateDefFullString(
                                        item.getLast_update_time(),
                                        SettingsStorage
                                                .getInstance()
                                ));
                            }
                        } else {
                            setText(null);
                        }
                    }
                };
            }
        });
        // Sorts by the raw last update time, not by the formatted string.
        tc5.setComparator(new Comparator<Order>() {
            @Override
            public int compare(Order o1,
                    Order o2) {
                return Long.compare(o1.getLast_update_time(),
                        o2.getLast_update_time());
            }
        });
        //noinspection unchecked
        orders_table.getColumns().add(tc5);
        TableColumn tc3 = new TableColumn<>(
                ResManager.getInstance().getResources().getString("tckts_tble_clmn_total"));
        tc3.prefWidthProperty().bind(orders_table.widthProperty().multiply(0.09));
        tc3.setResizable(false);
        tc3.setSortable(true);
        tc3.setCellFactory(new Callback<TableColumn, TableCell>() {
            @Override public TableCell call(TableColumn param) {
                return new TableCell<String, Order>() {
                    @Override public void updateItem(Order item, boolean empty) {
                        super.updateItem(item, empty);
                        setTextAlignment(TextAlignment.CENTER);
                        if (!isEmpty()) {
                            manageCellStyle(this,
                                    item,
                                    (getTableRow() != null) && getTableRow().isSelected());

                            setText(FormatterUtils.formatLongPriceCurr(
                                    item.getTotal(
                                            SettingsStorage.getInstance()),
                                    SettingsStorage.getInstance()));
                        } else {
                            setText(null);
                        }
                        // The bold class is added on every update, whether the cell is filled or
                        // empty.
                        getStyleClass().add("font_bold");
                    }
                };
            }
        });
        tc3.setCellValueFactory(new Callback<TableColumn.CellDataFeatures, ObservableValue>() {
            @Override public ObservableValue call(
                    TableColumn.CellDataFeatures cellDataFeatures) {
                Order order = (Order) cellDataFeatures.getValue();
                return new SimpleObjectProperty(order);
            }
        });
        tc3.setComparator(new Comparator<Order>() {
            @Override
            public int compare(Order o1,
                    Order o2) {
                return Long.compare(o1.getTotal(SettingsStorage.getInstance()),
                        o2.getTotal(SettingsStorage.getInstance()));
            }
        });
        //noinspection unchecked
        orders_table.getColumns().add(tc3);
        // The header is the tax label from settings. The column is stored in taxColumn so update()
        // can retitle it.
        final TableColumn tc11 = new TableColumn<>(SettingsStorage.getInstance().getTaxString());
        tc11.prefWidthProperty().bind(orders_table.widthProperty().multiply(0.09));
        taxColumn = tc11;
        tc11.setResizable(false);
        tc11.setSortable(true);
        tc11.setCellValueFactory(new Callback<TableColumn.CellDataFeatures, ObservableValue>() {
            @Override public ObservableValue call(
                    TableColumn.CellDataFeatures cellDataFeatures) {
                Order order = (Order) cellDataFeatures.getValue();
                return new SimpleObjectProperty(order);
            }
        });
        tc11.setCellFactory(new Callback<TableColumn, TableCell>() {
            @SuppressWarnings("unchecked")
            @Override public TableCell call(TableColumn param) {
                return new TableCell<String, Order>() {
                    @Override public void updateItem(Order item, boolean empty) {
                        super.updateItem(item, empty);
                        setTextAlignment(TextAlignment.CENTER);
                        if (!isEmpty()) {
                            manageCellStyle(this,
                                    item,
                                    (getTableRow() != null) && getTableRow().isSelected());

                            // Tax values are formatted directly with HALF_UP rounding, without the
                            // division by 100 that the discount column applies.
                            setText(FormatterUtils.formatPriceCurrency(
                                    item.getTotalyPayedVAT(
                                            SettingsStorage.getInstance()),
                                    RoundingMode.HALF_UP,
                                    SettingsStorage.getInstance()));
                        } else {
                            setText(null);
                        }
                    }
                };
            }
        });
        tc11.setComparator(new Comparator<Order>() {
            @Override
            public int compare(Order o1,
                    Order o2) {
                // Double.compare orders the tax values numerically.
                return Double.compare(o1.getTotalyPayedVAT(SettingsStorage.getInstance()),
                        o2.getTotalyPayedVAT(SettingsStorage.getInstance()));
            }
        });
        //noinspection unchecked
        orders_table.getColumns().add(tc11);
        TableColumn tc8 = new TableColumn<>(ResManager.getInstance().getResources().getString("tckts_tble_clmn_discount"));
        tc8.prefWidthProperty().bind(orders_table.widthProperty().multiply(0.1));
        tc8.setResizable(false);
        tc8.setSortable(true);
        tc8.setCellValueFactory(new Callback<TableColumn.CellDataFeatures, ObservableValue>() {
            @Override public ObservableValue call(
                    TableColumn.CellDataFeatures cellDataFeatures) {
                Order order = (Order) cellDataFeatures.getValue();
                return new SimpleObjectProperty(order);
            }
        });
        tc8.setCellFactory(new Callback<TableColumn, TableCell>() {
            @Override public TableCell call(TableColumn param) {
                return new TableCell<String, Order>() {
                    @Override public void updateItem(Order item, boolean empty) {
                        super.updateItem(item, empty);
                        setTextAlignment(TextAlignment.CENTER);
                        if (!isEmpty()) {
                            try {
                                manageCellStyle(this,
                                        item,
                                        (getTableRow() != null) && getTableRow().isSelected());

                                // The discount amount is (totalNet - total) / 100. For example,
                                // 4200 net and 3780 total give 4.2.
                                double itemDiscount = (item.getTotalNet() - item.getTotal(
                                        SettingsStorage.getInstance())) / 100.d;
                                setText(FormatterUtils.formatPriceCurrency(itemDiscount, SettingsStorage.getInstance()));
                            } catch (NullPointerException e) {
                                // A NullPointerException raised while styling or computing is
                                // passed to DevExceptionHandler, and the cell text is not updated.
                                DevExceptionHandler.handle(e);
                            }
                        } else {
                            setText(null);
                        }
                    }
                };
            }
        });
        // Compares discounts in the stored long units, which matches the displayed order.
        tc8.setComparator(new Comparator<Order>() {
            @Override
            public int compare(Order o1,
                    Order o2) {
                return Long.compare(
                        o1.getTotalNet() - o1.getTotal(SettingsStorage.getInstance()),
                        o2.getTotalNet() - o2.getTotal(SettingsStorage.getInstance()));
            }
        });
        //noinspection unchecked
        orders_table.getColumns().add(tc8);


        // The tip column is built by getTipColumn and only sized here.
        TableColumn tcTip = getTipColumn();
        tcTip.prefWidthProperty().bind(orders_table.widthProperty().multiply(0.09));
        //noinspection unchecked
        orders_table.getColumns().add(tcTip);

        TableColumn tc4 = new TableColumn<>(ResManager.getInstance().getResources().getString("tckts_tble_clmn_paid"));
        tc4.prefWidthProperty().bind(orders_table.widthProperty().multiply(0.1));
        tc4.setResizable(false);
        tc4.setSortable(true);
        tc4.setCellValueFactory(new Callback<TableColumn.CellDataFeatures, ObservableValue>() {
            @Override public ObservableValue call(
                    TableColumn.CellDataFeatures cellDataFeatures) {
                Order order = (Order) cellDataFeatures.getValue();
                return new SimpleObjectProperty(order);
            }
        });
        tc4.setCellFactory(new Callback<TableColumn, TableCell>() {
            @Override public TableCell call(TableColumn param) {
                return new TableCell<String, Order>() {
                    @Override public void updateItem(Order item, boolean empty) {
                        super.updateItem(item, empty);
                        if (!empty) {
                            setTextAlignment(TextAlignment.CENTER);
                            manageCellStyle(this,
                                    item,
                                    (getTableRow() != null) && getTableRow().isSelected());

                            // Shows the localised bill status name.
                            setText(String.valueOf(ResManager.getInstance()
                                    .getBillStatusName(item.getBill_status())));
                        } else {
                            setText(null);
                        }
                    }
                };
            }
        });
        // Sorts by the localised name, so the order is alphabetical in the current language rather
        // than the declaration order of BillStatus.
        tc4.setComparator(new Comparator<Order>() {
            @Override
            public int compare(Order o1,
                    Order o2) {
                return ResManager.getInstance()
                        .getBillStatusName(o1.getBill_status())
                        .compareTo(ResManager.getInstance()
                                .getBillStatusName(o2.getBill_status()));
            }
        });
        //noinspection unchecked
        orders_table.getColumns().add(tc4);


        TableColumn tc7 = new TableColumn<>(ResManager.getInstance().getResources().getString("tckts_tble_clmn_payment"));
        tc7.prefWidthProperty().bind(orders_table.widthProperty().multiply(0.08));
        tc7.setResizable(false);
        tc7.setSortable(true);
        tc7.setCellValueFactory(new Callback<TableColumn.CellDataFeatures, ObservableValue>() {
            @Override public ObservableValue call(
                    TableColumn.CellDataFeatures cellDataFeatures) {
                Order order = (Order) cellDataFeatures.getValue();
                return new SimpleObjectProperty(order);
            }
        });
        tc7.setCellFactory(new Callback<TableColumn, TableCell>() {
            @SuppressWarnings("unchecked")
            @Override public TableCell call(TableColumn param) {
                return new TableCell<String, Order>() {
                    @Override public void updateItem(Order item, boolean empty) {
                        super.updateItem(item, empty);
                        setTextAlignment(TextAlignment.CENTER);
                        if (!isEmpty()) {
                            manageCellStyle(this,
                                    item,
                                    (getTableRow() != null) && getTableRow().isSelected());

                            // The cell shows the multi-method string, while the comparator below
                            // sorts by getPaymentMethodsName.
                            setText(PaymentMethodsDocument.getPaymentMethodsMultiString(
                                    item.getPaymentMethod()));
                            setTextAlignment(TextAlignment.CENTER);
                        } else {
                            setText(null);
                        }
                    }
                };
            }
        });
        // Orders with a payment name sort before those without one, and two orders without names
        // compare as equal.
        tc7.setComparator(new Comparator<Order>() {
            @Override
            public int compare(Order o1,
                    Order o2) {
                if (PaymentMethodsDocument.getPaymentMethodsName(o1.getPaymentMethod(),
                        ResManager.getInstance()) != null && PaymentMethodsDocument.getPaymentMethodsName(
                        o2.getPaymentMethod(),
                        ResManager.getInstance()) != null) {
                    return PaymentMethodsDocument.getPaymentMethodsName(o1.getPaymentMethod(),
                            ResManager.getInstance())
                            .compareTo(PaymentMethodsDocument.getPaymentMethodsName(o2.getPaymentMethod(),
                                    ResManager.getInstance()));
                } else if (PaymentMethodsDocument.getPaymentMethodsName(o1.getPaymentMethod(),
                        ResManager.getInstance()) != null) {
                    return -1;
                } else if (PaymentMethodsDocument.getPaymentMethodsName(o2.getPaymentMethod(),
                        ResManager.getInstance()) != null) {
                    return 1;
                }
                return 0;

            }
        });
        //noinspection unchecked
        orders_table.getColumns().add(tc7);

        TableColumn tc6 = new TableColumn<>(ResManager.getInstance().getResources().getString("tckts_tble_clmn_table"));
        tc6.prefWidthProperty().bind(orders_table.widthProperty().multiply(0.06));
        tc6.setResizable(false);
        tc6.setSortable(true);
        tc6.setCellValueFactory(new Callback<TableColumn.CellDataFeatures, ObservableValue>() {
            @Override public ObservableValue call(
                    TableColumn.CellDataFeatures cellDataFeatures) {
                Order order = (Order) cellDataFeatures.getValue();
                return new SimpleObjectProperty(order);
            }
        });
        tc6.setCellFactory(new Callback<TableColumn, TableCell>() {
            @Override public TableCell call(TableColumn param) {
                return new TableCell<String, Order>() {
                    @Override public void updateItem(Order item, boolean empty) {
                        super.updateItem(item, empty);
                        setTextAlignment(TextAlignment.CENTER);
                        if (!isEmpty()) {
                            manageCellStyle(this,
                                    item,
                                    (getTableRow() != null) && getTableRow().isSelected());

                            setText(String.valueOf(item.getTable()));
                        } else {
                            setText(null);
                        }
                    }
                };
            }
        });
        // Sorts table numbers numerically, so table 2 comes before table 10.
        tc6.setComparator(new Comparator<Order>() {
            @Override
            public int compare(Order o1,
                    Order o2) {
                return Integer.compare(o1.getTable(), o2.getTable());
            }
        });
        //noinspection unchecked
        orders_table.getColumns().add(tc6);
        TableColumn tc9 = new TableColumn<>(
                ResManager.getInstance().getResources().getString("tckts_tble_clmn_table_name"));
        tc9.prefWidthProperty().bind(orders_table.widthProperty().multiply(0.1));
        tc9.setResizable(false);
        tc9.setSortable(true);
        tc9.setCellValueFactory(new Callback<TableColumn.CellDataFeatures, ObservableValue>() {
            @Override public ObservableValue call(
                    TableColumn.CellDataFeatures cellDataFeatures) {
                Order order = (Order) cellDataFeatures.getValue();
                return new SimpleObjectProperty(order);
            }
        });
        tc9.setCellFactory(new Callback<TableColumn, TableCell>() {
            @Override public TableCell call(TableColumn param) {
                return new TableCell<String, Order>() {
                    @Override public void updateItem(Order item, boolean empty) {
                        super.updateItem(item, empty);
                        setTextAlignment(TextAlignment.CENTER);
                        setWrapText(true);
                        if (!isEmpty()) {
                            manageCellStyle(this,
                                    item,
                                    (getTableRow() != null) && getTableRow().isSelected());

                            // A null table name is shown as empty text.
                            setText(String.valueOf(item.getTableName() != null ? item.getTableName() : ""));
                        } else {
                            setText(null);
                        }
                    }
                };
            }
        });
        // Named tables sort before unnamed ones. Names are compared with String.compareTo, which
        // is case-sensitive.
        tc9.setComparator(new Comparator<Order>() {
            @Override
            public int compare(Order o1,
                    Order o2) {
                if (o1.getTableName() != null && o2.getTableName() != null) {
                    return o1.getTableName().compareTo(o2.getTableName());
                } else if (o1.getTableName() != null) {
                    return -1;
                } else if (o2.getTableName() != null) {
                    return 1;
                }
                return 0;
            }
        });

        //noinspection unchecked
        orders_table.getColumns().add(tc9);
        TableColumn tc12 = new TableColumn<>(ResManager.getInstance().getResources().getString("tckts_tble_clmn_bill_by"));
        tc12.prefWidthProperty().bind(orders_table.widthProperty().multiply(0.10));
        tc12.setResizable(false);
        tc12.setSortable(true);
        tc12.setCellValueFactory(new Callback<TableColumn.CellDataFeatures, ObservableValue>() {
            @Override public ObservableValue call(
                    TableColumn.CellDataFeatures cellDataFeatures) {
                Order order = (Order) cellDataFeatures.getValue();
                return new SimpleObjectProperty(order);
            }
        });
        tc12.setCellFactory(new Callback<TableColumn, TableCell>() {
            @SuppressWarnings("unchecked")
            @Override public TableCell call(TableColumn param) {
                return new TableCell<String, Order>() {
                    @Override public void updateItem(Order item, boolean empty) {
                        super.updateItem(item, empty);
                        setTextAlignment(TextAlignment.CENTER);
                        setWrapText(true);
                        if (!isEmpty()) {
                            // Shows the waiter name from the cached users, or " - " when the id is
                            // unknown.
                            User u = User.findUserById(users, item.getWaiter_id());
                            setText(u == null ? " - " : u.getName());
                            manageCellStyle(this,
                                    item,
                                    (getTableRow() != null) && getTableRow().isSelected());

                        } else {
                            setText(null);
                        }
                    }
                };
            }
        });
        // Two known waiters are compared by name. If either waiter is unknown, the pair compares
        // as equal.
        tc12.setComparator(new Comparator<Order>() {
            @Override
            public int compare(Order o1,
                    Order o2) {
                User u1 = User.findUserById(users, o1.getWaiter_id());
                User u2 = User.findUserById(users, o2.getWaiter_id());
                if (u1 != null && u2 != null) {
                    return u1.getName()
                            .compareTo(u2.getName());
                }else{
                    return 0;
                }
            }
        });
        //noinspection unchecked
        orders_table.getColumns().add(tc12);
    }

    /**
     * Builds the tip column of the orders table.
     *
     * @return tip column
     */
    @SuppressWarnings("unchecked")
    private TableColumn getTipColumn() {
        TableColumn column = new TableColumn<>(ResManager.getInstance().getResources().getString("tckts_tble_clmn_tip"));
        column.setResizable(false);
        column.setSortable(true);
        column.setCellValueFactory(new Callback<TableColumn.CellDataFeatures, ObservableValue>() {
            @Override public ObservableValue call(
                    TableColumn.CellDataFeatures cellDataFeatures) {
                Order order = (Order) cellDataFeatures.getValue();
                return new SimpleObjectProperty(order);
            }
        });
        column.setCellFactory(new Callback<TableColumn, TableCell>() {
            @Override public TableCell call(TableColumn param) {
                return new TableCell<String, Order>() {
                    @Override public void updateItem(Order item, boolean empty) {
                        super.updateItem(item, empty);
                        setTextAlignment(TextAlignment.CENTER);
                        if (!isEmpty()) {
                            try {
                                manageCellStyle(this,
                                        item,
                                        (getTableRow() != null) && getTableRow().isSelected());

                                // Only positive tips are formatted with the currency. A tip of
                                // zero or less shows " - ".
                                if (item.getTip() > 0)
                                    setText(FormatterUtils.formatLongPriceCurr(item.getTip(), SettingsStorage.getInstance()));
                                else
                                    setText(" - ");
                            } catch (NullPointerException e) {
                                DevExceptionHandler.handle(e);
                            }
                        } else {
                            setText(null);
                        }
                    }
                };
            }
        });
        // Sorts by the stored tip value.
        column.setComparator(new Comparator<Order>() {
            @Override
            public int compare(Order o1,
                    Order o2) {
                return Long.compare(o1.getTip(), o2.getTip());
            }
        });
        return column;
    }

    /**
     * When the id is found in users, both waiter labels are shown along with the name. Otherwise
     * both are hidden.
     */
    private void handleWaiterInfoLabels(long waiterId) {
        String waiterName = getUserName(waiterId);
        if (waiterName == null) {
            waiter_name_lbl.setVisible(false);
            waiter_name.setVisible(false);
        } else {
            waiter_name_lbl.setVisible(true);
            waiter_name.setVisible(true);
            waiter_name.setText(waiterName);
        }
    }

    /**
     * Restyles one orders cell. It first strips every text-colour class from the cell and every
     * border class from its row, then adds one pair chosen by bill status. Cells and rows are
     * reused for different orders and selection states, so without the stripping, old colours
     * would pile up.
     */
    private void manageCellStyle(TableCell cell, Order item, boolean isSelected) {
        cell.getStyleClass().remove("txt_fill_red_imp");
        cell.getStyleClass().remove("txt_fill_blue_imp");
        cell.getStyleClass().remove("txt_fill_violet_imp");
        cell.getStyleClass().remove("txt_fill_grey_imp");
        cell.getStyleClass().remove("txt_fill_black_imp");
        cell.getStyleClass().remove("txt_fill_white_imp");
        cell.getStyleClass().remove("txt_fill_dark_blue_imp");
        cell.getStyleClass().remove("txt_fill_dark_green_imp_strike");
        cell.getStyleClass().remove("txt_fill_yellow_imp");

        // A cell not yet attached to a row skips the border handling.
        if(cell.getTableRow()!=null) {
            cell.getTableRow().getStyleClass().remove("border_row_default_imp");
            cell.getTableRow().getStyleClass().remove("border_row_dark_green_imp");
            cell.getTableRow().getStyleClass().remove("border_row_black_imp");
            cell.getTableRow().getStyleClass().remove("border_row_red_imp");
            cell.getTableRow().getStyleClass().remove("border_row_blue_imp");
            cell.getTableRow().getStyleClass().remove("border_row_violet_imp");
            cell.getTableRow().getStyleClass().remove("border_row_grey_imp");
            cell.getTableRow().getStyleClass().remove("border_row_yellow_imp");
        }
        // A null order leaves the cell with no colour class at all.
        if (item != null) {
            BillStatus status = item.getBill_status();
            // UNDO, RESOLVED_VOID, RESOLVED_FOR_DEMO, RESOLVED_OWN_USE and RESOLVED_TRASH each get
            // their own colour, and every other status uses black. A selected row gets its border
            // in the status colour, and an unselected row gets the default border.
            switch (status) {
                case UNDO:
                    cell.getStyleClass().add("txt_fill_dark_green_imp_strike");
                    if(cell.getTableRow()!=null) {
                        cell.getTableRow().getStyleClass().add(isSelected ? "border_row_dark_green_imp" : "border_row_default_imp");
                    }
                    break;
                case RESOLVED_VOID:
                    cell.getStyleClass().add("txt_fill_red_imp");
                    if(cell.getTableRow()!=null) {
                        cell.getTableRow().getStyleClass().add(isSelected ? "border_row_red_imp" : "border_row_default_imp");
                    }
                    break;
                case RESOLVED_FOR_DEMO:
                    cell.getStyleClass().add("txt_fill_blue_imp");
                    if(cell.getTableRow()!=null) {
                        cell.getTableRow().getStyleClass().add(isSelected ? "border_row_blue_imp" : "border_row_default_imp");
                    }
                    break;
                case RESOLVED_OWN_USE:
                    cell.getStyleClass().add("txt_fill_violet_imp");
                    if(cell.getTableRow()!=null) {
                        cell.getTableRow().getStyleClass().add(isSelected ? "border_row_violet_imp" : "border_row_default_imp");
                    }
                    break;
                case RESOLVED_TRASH:
                    cell.getStyleClass().add("txt_fill_yellow_imp");
                    if(cell.getTableRow()!=null) {
                        cell.getTableRow().getStyleClass().add(isSelected ? "border_row_yellow_imp" : "border_row_default_imp");
                    }
                    break;
                default:
                    cell.getStyleClass().add("txt_fill_black_imp");
                    if(cell.getTableRow()!=null) {
                        cell.getTableRow().getStyleClass().add(isSelected ? "border_row_black_imp" : "border_row_default_imp");
                    }
                    break;
            }
        }

    }

    /**
     * Called when a row's selection changes. It restyles every TableCell under the row with the
     * row's Order, so the border and text colours follow the new selection without waiting for
     * updateItem.
     */
    final void manageCellSelection(TableRow row, boolean isSelected) {
        // lookupAll finds the nodes that carry the table-cell style class, and the instanceof
        // check skips any that are not TableCell instances.
        for (Node c : row.lookupAll(".table-cell")) {
            if (c instanceof TableCell) {
                manageCellStyle((TableCell) c, (Order) row.getItem(), isSelected);
            }
        }

    }

}
