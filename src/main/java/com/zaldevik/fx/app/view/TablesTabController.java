/*
 * Drives the tables tab: a grid of tables showing live orders, a ticket list for the selected
 * table, and an item list for the chosen ticket, with buttons to print, bill, move, name and open
 * an order. Server data reaches the screen in two steps. executeUpdateTask schedules an UpdateTask
 * on a background executor after 100 ms, merging requests that arrive before it starts. That task
 * fetches users, orders and table properties from DataService, then posts a RedrawTask to the FX
 * thread to repaint from those fields. Table clicks instead set selectedTableNum and repaint at
 * once through updateGUI. initialize must run first, because it sets orderManager, builds the
 * table columns and loads the initial data.
 */
package com.zaldevik.fx.app.view;

import com.zaldevik.bl.FormatterUtils;
import com.zaldevik.bl.SettingsFacade;
import com.zaldevik.bl.beans.Answer;
import com.zaldevik.bl.beans.BillStatus;
import com.zaldevik.bl.beans.Item;
import com.zaldevik.bl.beans.Order;
import com.zaldevik.bl.beans.TableProperty;
import com.zaldevik.bl.beans.Ticket;
import com.zaldevik.bl.beans.TicketStatus;
import com.zaldevik.bl.beans.User;
import com.zaldevik.bl.beans.data.SetNameToTableRequest;
import com.zaldevik.bl.beans.data.SetTablePropertyRequest;
import com.zaldevik.bl.beans.printing.PrintDocumentType;
import com.zaldevik.bl.beans.printing.PrinterReference;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.TemporaryRethrow;
import com.zaldevik.bl.service.events.registration.ListenerRegistration;
import com.zaldevik.bl.service.events.stream.events.EventListener;
import com.zaldevik.bl.service.events.stream.events.EventType;
import com.zaldevik.bl.service.events.stream.events.StreamEvent;
import com.zaldevik.bl.service.printing.PrintService;
import com.zaldevik.bl.util.Delegate;
import com.zaldevik.bl.util.reflect.Stub;
import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.TasksManager;
import com.zaldevik.fx.app.api.JavaOrderManager;
import com.zaldevik.fx.app.api.MenuUtils;
import com.zaldevik.fx.app.resources.R;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.utils.CommonPredicates;
import com.zaldevik.fx.app.utils.DevExceptionHandler;
import com.zaldevik.fx.app.utils.PlatformExecutor;
import com.zaldevik.fx.app.utils.Utils;
import com.zaldevik.fx.app.view.customviews.DesksView;
import com.zaldevik.fx.app.view.dialogs.DialogCallback;
import com.zaldevik.fx.app.view.dialogs.ErrorDialog;
import com.zaldevik.fx.app.view.dialogs.popups.PopupsFactory;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;
import javafx.stage.WindowEvent;
import javafx.util.Callback;

import org.apache.commons.lang.ArrayUtils;
import org.joda.time.DateTimeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ForceUpdatable hook is update(String...), which routes document names either to a narrow
 * refresh or to a full UpdateTask.
 */
public class TablesTabController implements Initializable, ForceUpdatable {

    private static final Logger log = LoggerFactory.getLogger(TablesTabController.class);

    /**
     * The grid owns the orders placed on each table; getSelectedOrder reads from it rather than
     * from the orders field.
     */
    @FXML
    DesksView tables_view;
    @FXML
    Label lbl_table_num;
    @FXML
    Label lbl_total;
    @FXML
    TableView<Ticket> table_tickets;
    @FXML
    TableView<Item> table_items;

    @FXML
    Label lbl_table_name;

    @FXML
    Button btn_print;
    @FXML
    Button btn_move;
    @FXML
    Button btn_bill;
    @FXML
    Button btn_name;

    @FXML
    ImageView iw_print;
    @FXML
    ImageView iw_order;
    @FXML
    ImageView iw_move;
    @FXML
    ImageView iw_bill;
    @FXML
    ImageView iw_name;
    /**
     * Keyed by table number. It stays null until initialize runs, and each UpdateTask with
     * UPDATE_TABLE_NAMES replaces the whole map from a background thread.
     */
    private Map<Integer, TableProperty> tableNames;
    private JavaOrderManager orderManager;

    /**
     * Zero means no table is selected. Both FX-thread handlers and the UpdateTask worker write
     * this field.
     */
    private int selectedTableNum;
    /**
     * Passed to updateTables so it keeps the current ticket selection; any other value makes it
     * select the first row.
     */
    private final int EXTERNAL_UPDATE = -1;

    /**
     * The range check is exclusive at both ends: 0, negatives and MAX_TABLE_NUMBER itself all
     * yield null. For example, with a maximum of 100, table 99 is looked up and table 100 is not.
     */
    private Order getSelectedOrder() {
        if (selectedTableNum > 0 && selectedTableNum < SettingsStorage.MAX_TABLE_NUMBER) {
            return tables_view.getOrderOnTable(selectedTableNum);
        }
        return null;
    }


    /**
     * Replaced by UpdateTask and initialize; the user column's cells resolve waiter names from
     * this list.
     */
    private List<User> users = new ArrayList<>();

    private Popup changeTableNamePopup;
    /**
     * Stays null until an UpdateTask carrying UPDATE_ORDERS runs; initialize hands its own list
     * straight to the grid without storing it here.
     */
    private List<Order> orders;

    private DataService dataService = Main.getDataService();

    /**
     * Selecting a table empties the side tables, records the table, resets any pending waiter call
     * on its order and repaints on the calling thread. The isManual argument is not read.
     */
    private final DesksView.OnTableClickListener tableClickListener = new DesksView.OnTableClickListener() {
        @Override
        public void onTableClick(int tableNum, boolean isManual) {

            log.info("Clicked on table {}", tableNum);

            // Clearing first matters because the ticket-selection listener returns early for
            // tickets without items, so a previous table's items could otherwise stay visible.
            clearTables();
            selectedTableNum = tableNum;

            Order selectedOrder = getSelectedOrder();
            // Opening a table acknowledges the waiter call; the changed order goes to the server,
            // and a ServiceException escapes the click handler as an unchecked TemporaryRethrow.
            if (selectedOrder != null && selectedOrder.getCallWaiter() != Order.NO_CALL) {
                selectedOrder.setCallWaiter(Order.NO_CALL);
                try {
                    dataService.sendOrder(selectedOrder);
                } catch (ServiceException e) {
                    throw new TemporaryRethrow(e);
                }
            }

            // Zero is not EXTERNAL_UPDATE, so updateTables selects the first row, which is the
            // synthetic all-tickets entry.
            updateGUI(0);
        }
    };

    /**
     * Shown in the table number label when selectedTableNum is 0.
     */
    private static final String INFO_PANEL_NOT_SELECTED_TABLE = " - ";
    /**
     * Passed through formatPriceCurrency when no order is selected, and in billCallback set raw as
     * the label text.
     */
    private static final String INFO_PANEL_ZERO = "0.00";

    public List<Order> getLiveOrders() {
        return tables_view.getLiveOrders();
    }


    /**
     * Each order goes onto the grid, and the selection follows the loop, so it ends on the last
     * order's table: orders on tables 3 and 7 leave table 7 selected. With no arguments the
     * selection is unchanged. The repaint keeps the current ticket selection.
     */
    public void addOrdersToTableMatrix(Order... orders){

        for (Order order : orders) {
            tables_view.addOrderOnTable(order);
            selectedTableNum = order.getTable();
        }

        updateGUI(EXTERNAL_UPDATE);
    }

    public void setActiveTable(int activeTable) {
        tables_view.setActiveTableNum(activeTable);
    }

    /**
     * Builds the ticket list from the selected order: the order's tickets are copied, OPEN ones
     * are removed, the rest are sorted by Ticket's natural order, and an all-tickets entry is put
     * first. For tickets A (open), B and C the list becomes [all, B, C]. If nothing is left, the
     * side tables are emptied.
     */
    private void updateTables(int flag) {

        Ticket selTicket = null;

        // The selection is read before setItems swaps the list, because the swap resets the
        // selection model.
        if (flag == EXTERNAL_UPDATE) {
            selTicket = table_tickets.getSelectionModel().getSelectedItem();

            Item selItem = table_items.getSelectionModel().getSelectedItem();

            // The selected item is only logged here; it is not restored after the list is
            // replaced.
            log.debug("external upd called: sT: " + selTicket + " sI: " + selItem);

        }

        List<Ticket> tickets = new ArrayList<Ticket>();

        Order selectedOrder = getSelectedOrder();
        // A missing order, table 0, or an order without tickets all empty both side tables instead
        // of showing an empty list with only the all-tickets row.
        if (selectedOrder == null || selectedOrder.getTable() == 0 || selectedOrder.getTickets() == null || selectedOrder.getTickets().isEmpty()) {
            clearTables();
            return;
        }

        tickets.addAll(selectedOrder.getTickets());

        // filter out open tickets
        Iterables.removeIf(tickets, CommonPredicates.ticketStatus(TicketStatus.OPEN));

        if (tickets.isEmpty()) {
            clearTables();
            return;
        }

        // The all-tickets entry is built from the order's full ticket list, open tickets included,
        // not from the filtered copy.
        Ticket allTicket = Order.createAllTicket(selectedOrder.getTickets(), MenuUtils.getInstance());
        Collections.sort(tickets);

        tickets.add(0, allTicket);

        table_tickets.setItems(FXCollections.observableList(tickets));
        // Hiding and showing the first column again makes the TableView lay its columns out anew,
        // so the cells that read getTableRow() are rebuilt for the new rows.
        table_tickets.getColumns().get(0).setVisible(false);
        table_tickets.getColumns().get(0).setVisible(true);

        if (flag == EXTERNAL_UPDATE) {

            // The old ticket is matched against the new list by Ticket equality, since the list
            // holds freshly copied references.
            if (selTicket != null) {
                table_tickets.getSelectionModel().select(selTicket);
            } else {
                table_tickets.getSelectionModel().selectFirst();
            }

        } else {
            table_tickets.getSelectionModel().selectFirst();
        }


    }

    /**
     * New empty lists are set instead of calling clear(), because table_items wraps a ticket's own
     * item list and clearing it would empty that ticket.
     */
    private void clearTables() {
        table_tickets.setItems(FXCollections.<Ticket>observableArrayList());
        table_items.setItems(FXCollections.<Item>observableArrayList());
    }

    /**
     * Fills the table number, total and table name labels. Number and total are null-checked; the
     * name is looked up by the order's table if an order is selected, otherwise by
     * selectedTableNum.
     */
    private void updateInfoPanel() {

        Order selectedOrder = getSelectedOrder();

        if (lbl_table_num != null) {
            if (selectedTableNum != 0) {
                lbl_table_num.setText(String.valueOf(selectedTableNum));
            } else {
                lbl_table_num.setText(INFO_PANEL_NOT_SELECTED_TABLE);
            }
        }

        if (lbl_total != null && selectedOrder != null) {
                // The total covers sent tickets only, computed by the order with the two flags as
                // given and formatted with the stored currency settings.
                lbl_total.setText(FormatterUtils.formatPriceCurrency(selectedOrder.getSentTicketsTotal(true, false, SettingsStorage.getInstance()), SettingsStorage.getInstance()));
        } else if (lbl_total != null) {
            lbl_total.setText(FormatterUtils.formatPriceCurrency(INFO_PANEL_ZERO, SettingsStorage.getInstance()));
        }

        // Stays null when no entry exists for the table, and the name label is then blanked.
        TableProperty table = null;
        if (lbl_table_name != null && selectedOrder != null && tableNames != null) {
            table = tableNames.get(selectedOrder.getTable());
        } else if (lbl_table_name != null && tableNames != null) {
            table = tableNames.get(selectedTableNum);
        }

        if (table != null) {
            lbl_table_name.setText(table.getName());
        } else {
            lbl_table_name.setText("");
        }
    }

    /**
     * Print and bill need at least one non-open ticket. Move is blocked while any ticket is open.
     * Naming needs a selected table. For example, an order with one open and one sent ticket
     * enables print and bill but disables move.
     */
    private void updateButtonsState() {

        Order selectedOrder = getSelectedOrder();

        boolean orderIsEmpty = selectedOrder == null || Utils.isNullOrEmpty(selectedOrder.getTickets());

        btn_print.setDisable(orderIsEmpty || Order.hasOpenTicketsOnly(selectedOrder));
        btn_move.setDisable(orderIsEmpty || Order.hasOpenTickets(selectedOrder));
        btn_bill.setDisable(orderIsEmpty || Order.hasOpenTicketsOnly(selectedOrder));
        btn_name.setDisable(selectedTableNum == 0);
        // The button caption switches between two resource strings depending on whether table
        // seating is enabled.
        if (SettingsStorage.getInstance().isTableSeatingEnable()) {
            btn_name.setText(R.string("btn_tables_name_seats"));
        } else btn_name.setText(R.string("btn_tables_name"));

    }

    /**
     * Static, so redraws are serialised across every instance of this controller, not just this
     * one.
     */
    private static final Object redrawTaskLock = new Object();

    /**
     * Runs on the FX thread and repaints only the parts whose bits are set. Flags 3 (1 | 2), for
     * example, refresh the grid and the info panel but leave the side tables alone.
     */
    private class RedrawTask implements Runnable {
        public static final int REDRAW_NONE = 0;
        public static final int REDRAW_TABLES_VIEW = 1;
        public static final int REDRAW_INFO_PANEL = 1 << 1;
        public static final int REDRAW_TABLES = 1 << 2;

        /**
         * Equals 7: grid, info panel and side tables together.
         */
        public static final int REDRAW_ALL = REDRAW_TABLES_VIEW |
                REDRAW_INFO_PANEL | REDRAW_TABLES;

        private final int flags;
        private final int tablesUpdateType;

        public RedrawTask(int flags, int tablesUpdateType) {
            this.flags = flags;
            this.tablesUpdateType = tablesUpdateType;
        }

        @Override
        public void run() {
            synchronized (redrawTaskLock) {
                // A hidden tab skips the repaint entirely; the fields UpdateTask filled stay
                // current, but the screen only catches up on a later redraw.
                if (!Main.getInstance().getMainController().isTablesTabDisplayed()) {
                    log.debug("TablesTab is not displayed, avoiding redraw.");
                    return;
                }

                log.info("Executing redraw task. Table {}, flags {}, tablesUpdateType {}", selectedTableNum, flags, tablesUpdateType);

                if ((flags & REDRAW_TABLES_VIEW) != 0) {
                    log.debug("\t...redrawing tables view");
                    // The grid is rebuilt from the fields UpdateTask last wrote, not from a fresh
                    // service call.
                    tables_view.setData(orders, tableNames, users);
                }

                if ((flags & REDRAW_INFO_PANEL) != 0) {
                    log.debug("\t...redrawing info panel");
                    updateInfoPanel();
                }

                if ((flags & REDRAW_TABLES) != 0) {
                    log.debug("\t...redrawing tables (side)");
                    // UpdateTask always passes EXTERNAL_UPDATE here, so background refreshes keep
                    // the user's ticket selection.
                    updateTables(tablesUpdateType);
                    updateButtonsState();
                }
            }
        }
    }

    /**
     * Makes concurrent UpdateTask runs on the scheduler's threads execute one after another.
     */
    private static final Object updateTaskLock = new Object();

    /**
     * Background worker that fetches the data groups named by its bit flags, builds the matching
     * redraw flags and posts one RedrawTask. UPDATE_ALL is 15. UPDATE_INACTIVITY_ALERTS has no
     * fetch branch of its own, so a run with only that bit posts a redraw with no flags set.
     */
    private class UpdateTask implements Runnable {
        public static final int UPDATE_NONE = 0;
        public static final int UPDATE_ORDERS = 1;
        public static final int UPDATE_TABLE_NAMES = 1 << 1;
        public static final int UPDATE_INACTIVITY_ALERTS = 1 << 2;
        public static final int UPDATE_USERS = 1 << 3;

        public static final int UPDATE_ALL = UPDATE_ORDERS |
                UPDATE_TABLE_NAMES |
                UPDATE_INACTIVITY_ALERTS |
                UPDATE_USERS;


        /**
         * Set once by the constructor. When executeUpdateTask merges requests, this holds the
         * merged bits.
         */
        private int flags = UPDATE_NONE;

        public UpdateTask(int flags) {
            this.flags = flags;
        }

        @Override
        public void run() {
            synchronized (updateTaskLock) {

                try {

                    // While set, executeUpdateTask does not cancel the current future, so a
                    // running fetch is never interrupted.
                    updateTaskRunning = true;
                    log.info("Executing update task. Table {}, flags {}", selectedTableNum, flags);
                    log.debug("Updating TablesTab ...");
                    int redrawFlags = RedrawTask.REDRAW_NONE;

                    if ((flags & UPDATE_USERS) != 0) {
                        log.debug("\t... updating users");

                        try {
                            users = dataService.getLiveUsers();
                        } catch (ServiceException e) {
                            throw new TemporaryRethrow(e);
                        }
                        // New users affect waiter display on the grid and in the info panel, so
                        // those two are marked for repaint.
                        redrawFlags |= RedrawTask.REDRAW_TABLES_VIEW | RedrawTask.REDRAW_INFO_PANEL;
                    }

                    if ((flags & UPDATE_ORDERS) != 0) {
                        log.debug("\t... updating orders");

                        try {
                            orders = dataService.getLiveOrders();
                        } catch (ServiceException e) {
                            throw new TemporaryRethrow(e);
                        }
                        // Orders feed every area, so all three redraw bits are set.
                        redrawFlags |= RedrawTask.REDRAW_ALL;
                    }

                    if ((flags & UPDATE_TABLE_NAMES) != 0) {
                        log.debug("\t... updating table ");

                        try {
                            tableNames = dataService.getTablesProperty();
                        } catch (ServiceException e) {
                            throw new TemporaryRethrow(e);
                        }
                        redrawFlags |= RedrawTask.REDRAW_TABLES_VIEW | RedrawTask.REDRAW_INFO_PANEL;
                    }

                    // When no table is selected and the order manager holds a current order whose
                    // table is on the grid's visible page, that table becomes the selection. The
                    // field is written here on the worker thread, while the grid highlight is
                    // posted to the FX thread.
                    final Order order = orderManager.getCurrentOrder();
                    if (selectedTableNum == 0 && order != null)
                        if(tables_view.tableInCurrentPage(order.getTable())){
                            Platform.runLater(new Runnable() {
                                @Override
                                public void run() {
                                    setActiveTable(order.getTable());
                                }
                            });

                            selectedTableNum = order.getTable();
                        }

                    // A redraw is posted even when redrawFlags is 0; EXTERNAL_UPDATE keeps the
                    // ticket selection during the side-table refresh.
                    RedrawTask redrawTask = new RedrawTask(redrawFlags, EXTERNAL_UPDATE);
                    Platform.runLater(redrawTask);


                } finally {
                    // The state is reset even when a fetch throws, so the next executeUpdateTask
                    // starts a fresh cycle. A thrown exception skips posting the redraw and is
                    // held in the scheduled future.
                    accumulatedUpdateTaskFlags = UpdateTask.UPDATE_NONE;
                    updateTaskRunning = false;
                    updateTaskFuture = null;
                }
            }
        }
    }


    /**
     * Linear scan of the cached orders returning the first order on the table, or null. It needs
     * orders to be loaded, since it iterates the field directly.
     */
    private Order findInLiveOrders(int tableNumber){

        Order order = null;

        for (Order o : orders){
            if (o.getTable() == tableNumber){
                order = o;
                break;
            }
        }
        return order;
    }

    /**
     * Requests every data group through the debounced scheduler.
     */
    public void update() {
        executeUpdateTask(UpdateTask.UPDATE_ALL);
    }

    /**
     * Schedules a run with only the inactivity bit, which fetches nothing but still posts a
     * RedrawTask and checks the current order's table.
     */
    public void updateInactivityAlerts() {
        executeUpdateTask(UpdateTask.UPDATE_INACTIVITY_ALERTS);
    }

    /**
     * The pending or running task's future; the task's finally block sets it back to null.
     */
    private ScheduledFuture<?> updateTaskFuture = null;
    private boolean updateTaskRunning = false;
    /**
     * OR of all flags requested since the last task finished; it is used when a pending task is
     * replaced.
     */
    private int accumulatedUpdateTaskFlags = 0;

    /**
     * Debounces refreshes. Trace: a call with UPDATE_ORDERS (1) schedules task A with flags 1. A
     * second call with UPDATE_TABLE_NAMES (2) within 100 ms finds A pending, cancels it and
     * schedules a task with 3. If A had already started, the new task gets only 2 and waits on
     * updateTaskLock until A finishes.
     */
    private void executeUpdateTask(int flags) {

        int updateFlags = flags;
        accumulatedUpdateTaskFlags |= flags;

        if (updateTaskFuture != null && !updateTaskRunning) {
            updateTaskFuture.cancel(true);
            updateFlags = accumulatedUpdateTaskFlags;
        }

        UpdateTask updateTask = new UpdateTask(updateFlags);
        updateTaskFuture = TasksManager.getInstance()
                .getScheduledExecutorService()
                .schedule(updateTask, 100L, TimeUnit.MILLISECONDS);
    }

    /**
     * Builds the ticket list's three columns, at 45, 30 and 20 percent of the table's width. Cells
     * take their ticket from getTableRow().getItem() rather than the cell value, because columns
     * one and three have no value factory and column two's factory yields an empty string.
     */
    private void setupOrderTable() {
        final double TIME_WIDTH = 0.45;
        final double USER_WIDTH = 0.3;
        final double TICKET_WIDTH = 0.2;

        TableColumn tc = new TableColumn(ResManager.getInstance().getResources().getString("tbl_tables_start_date"));
        tc.prefWidthProperty().bind(table_tickets.widthProperty().multiply(TIME_WIDTH));
        tc.setCellFactory(new Callback<TableColumn, TableCell>() {
            @Override
            public TableCell call(TableColumn tableColumn) {
                return new TableCell<String, Ticket>() {
                    final VBox textHolder = new VBox();

                    @Override
                    public void updateItem(final Ticket item, boolean empty) {
                        // GRAPHIC_ONLY is set first so that only the VBox of labels shows, never
                        // the cell's text.
                        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                        super.updateItem(item, empty);
                        textHolder.setAlignment(Pos.CENTER);

                        textHolder.setMaxHeight(Double.MAX_VALUE);

                        // Cells are reused across rows, so an empty row must drop its graphic, and
                        // a filled row rebuilds its labels from scratch.
                        if (getTableRow() != null && getTableRow().getItem() != null) {

                            textHolder.getChildren().clear();
                            if (getGraphic() == null) {
                                setGraphic(textHolder);
                            }

                            Ticket t = (Ticket) (Object) getTableRow().getItem();

                            // The synthetic first ticket carries ALL_TICKET_WAITER_ID, so it shows
                            // the all-tickets title in place of a formatted time.
                            textHolder.getChildren().add(getFormatedLabel(((Ticket) (Object) getTableRow().getItem()).getWaiterId() == SettingsFacade.ALL_TICKET_WAITER_ID
                                    ? ResManager.getInstance().getResources().getString("tbl_tables_all_ticket_title")
                                    : FormatterUtils.buildDateDefFullString(((Ticket) (Object) getTableRow().getItem()).getTime(), SettingsStorage.getInstance()), false));

                            // A moved ticket gets a second, smaller line naming the table it came
                            // from.
                            if (t.getMovedBy() != null) {

                                StringBuilder combinedText = new StringBuilder(ResManager.getInstance().getResources().getString("tckts_tables_move_info_number"));
                                combinedText.append(" ").append(((Ticket) (Object) getTableRow().getItem()).getMovedFrom());

                                textHolder.getChildren().add(getFormatedLabel(combinedText.toString(), true));
                            }
                        } else {
                            setGraphic(null);
                        }
                    }

                    // Main lines get the size and table style classes, sub-lines the sub-info
                    // class; both get padding.
                    private Label getFormatedLabel(final String text, boolean needAdditionalStyling) {
                        Label label = new Label(text);
                        label.setMaxWidth(Double.MAX_VALUE);
                        label.setAlignment(Pos.CENTER_LEFT);
                        label.setWrapText(true);
                        label.setPrefWidth(200.0);
                        if (needAdditionalStyling) {
                            label.getStyleClass().add("table_sub_ticketinfo");
                        } else {
                            label.getStyleClass().addAll("txt_size_16", "info_table");
                        }
                        label.getStyleClass().add("icon_text_padding_3");
                        return label;
                    }
                };
            }
        });
        table_tickets.getColumns().add(tc);
        TableColumn tc2 = new TableColumn(ResManager.getInstance().getResources().getString("tbl_tables_user"));
        tc2.prefWidthProperty().bind(table_tickets.widthProperty().multiply(USER_WIDTH));

        // The factory supplies an empty string as the cell value; the cell factory below draws
        // everything from the row's ticket.
        tc2.setCellValueFactory(new Callback<TableColumn.CellDataFeatures, ObservableValue>() {
            @Override
            public ObservableValue call(TableColumn.CellDataFeatures cellDataFeatures) {
                Ticket currentTicket = (Ticket) cellDataFeatures.getValue();
                return new SimpleStringProperty("");
            }
        });
        tc2.setCellFactory(new Callback<TableColumn, TableCell>() {
            @Override
            public TableCell call(TableColumn tableColumn) {
                return new TableCell<String, String>() {
                    final VBox textHolder = new VBox();


                    @Override
                    public void updateItem(final String item, boolean empty) {
                        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                        super.updateItem(item, empty);

                        textHolder.setAlignment(Pos.CENTER);
                        textHolder.setMaxHeight(Double.MAX_VALUE);


                        if (getTableRow() != null && getTableRow().getItem() != null) {
                            textHolder.getChildren().clear();
                            if (getGraphic() == null) {
                                setGraphic(textHolder);
                            }


                            // The waiter name is resolved against the users field, so it reflects
                            // the last UpdateTask or initialize fetch.
                            Label lbl_user = getFormatedLabel(Ticket.getWaiterNameByTicket((Ticket) (Object) getTableRow().getItem(), users, ResManager.getInstance()), false);
                            lbl_user.getStyleClass().add("waiter_color");
                            textHolder.getChildren().add(lbl_user);

                            if (((Ticket) (Object) getTableRow().getItem()).getMovedBy() != null) {
                                StringBuilder combinedText = new StringBuilder(ResManager.getInstance().getResources().getString("tckts_tables_move_info_user"));
                                combinedText.append(" ").append(((Ticket) (Object) getTableRow().getItem()).getMovedBy());
                                textHolder.getChildren().add(getFormatedLabel(combinedText.toString(), true));

                            }
                            // Each remark becomes its own sub-line; null and empty lists add
                            // nothing.
                            if (((Ticket) (Object) getTableRow().getItem()).getRemark() != null && !((Ticket) (Object) getTableRow().getItem()).getRemark().isEmpty()) {

                                for (String remark : ((Ticket) (Object) getTableRow().getItem()).getRemark()) {
                                    textHolder.getChildren().add(getFormatedLabel(remark, true));
                                }

                            }
                            // The discount line shows the percentage and the amount (totalNet
                            // minus total) divided by 100.0. For example, totalNet 2000 and total
                            // 1800 give formatPrice(20.0).
                            if (((Ticket) (Object) getTableRow().getItem()).getDiscount() > 0) {
                                StringBuilder builder = new StringBuilder();
                                builder.append("Discount - ").append(FormatterUtils.formatIntPercent(((Ticket) (Object) getTableRow().getItem()).getDiscount()));
                                builder.append("/").append(FormatterUtils.formatPrice((((Ticket) (Object) getTableRow().getItem()).getTotalNet() -  ((Ticket) (Object) getTableRow().getItem()).getTotal(SettingsStorage.getInstance()))/100.0));
                                Label discLabel = getFormatedLabel(builder.toString(), true);
                                discLabel.setStyle("-fx-text-fill: #ff6363;");
                                textHolder.getChildren().add(discLabel);
                            }

                        } else {
                            setGraphic(null);
                        }
                    }

                    // Same styling as the first column's labels, but without the padding class and
                    // with unlimited height.
                    private Label getFormatedLabel(final String text, boolean needAdditionalStyling) {
                        Label label = new Label(text);
                        label.setMaxWidth(Double.MAX_VALUE);
                        label.setMaxHeight(Double.MAX_VALUE);
                        label.setAlignment(Pos.CENTER_LEFT);
                        label.setWrapText(true);
                        label.setPrefWidth(200.0);
                        if (needAdditionalStyling) {
                            label.getStyleClass().add("table_sub_ticketinfo");
                        } else {
                            label.getStyleClass().addAll("txt_size_16", "info_table");
                        }
                        return label;
                    }
                };
            }
        });
        table_tickets.getColumns().add(tc2);
        TableColumn tc3 = new TableColumn(ResManager.getInstance().getResources().getString("tbl_tables_subticket"));
        tc3.prefWidthProperty().bind(table_tickets.widthProperty().multiply(TICKET_WIDTH));
        // Shows the ticket's total as a single label built from getTotalDblString.
        tc3.setCellFactory(new Callback<TableColumn, TableCell>() {
            @Override
            public TableCell call(TableColumn param) {
                return new TableCell<String, String>() {
                    final VBox textHolder = new VBox();

                    @Override
                    public void updateItem(final String item, boolean empty) {
                        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                        super.updateItem(item, empty);
                        // For an empty row, getTableRow() or its item is null, and the resulting
                        // NullPointerException is caught to remove the graphic.
                        try {
                            textHolder.setAlignment(Pos.CENTER);
                            textHolder.setMaxHeight(Double.MAX_VALUE);
                            textHolder.getChildren().clear();

                            if (getGraphic() == null) {
                                setGraphic(textHolder);
                                // Switches to TOP only on the update that first attaches the VBox;
                                // later updates reset to GRAPHIC_ONLY at the start.
                                setContentDisplay(ContentDisplay.TOP);

                            }

                            textHolder.getChildren().add(getFormatedLabel(((Ticket) (Object) getTableRow().getItem()).getTotalDblString()));

                        } catch (NullPointerException ex) {
                            setGraphic(null);
                        }

                    }

                    private Label getFormatedLabel(final String text) {
                        Label label = new Label(text);
                        label.setWrapText(true);
                        label.setPrefWidth(200.0);
                        label.getStyleClass().addAll("txt_size_16", "info_table");
                        label.setMaxWidth(Double.MAX_VALUE);
                        label.setMaxHeight(Double.MAX_VALUE);
                        label.setAlignment(Pos.CENTER_LEFT);
                        return label;
                    }
                };
            }
        });
        table_tickets.getColumns().add(tc3);
    }

    /**
     * Builds the item list's columns, at 10, 65 and 20 percent of the width: quantity from a value
     * factory, a product cell drawn from the row's item, and the formatted price from a value
     * factory.
     */
    private void setupTicketTable() {
        final double COUNT_WIDTH = 0.1;
        final double PRODUCT_WIDTH = 0.65;
        final double PRICE_WIDTH = 0.2;
        TableColumn tc = new TableColumn("#");
        tc.prefWidthProperty().bind(table_items.widthProperty().multiply(COUNT_WIDTH));
        tc.setCellValueFactory(new Callback<TableColumn.CellDataFeatures, ObservableValue>() {
            @Override
            public ObservableValue call(TableColumn.CellDataFeatures cellDataFeatures) {
                Item currentItem = (Item) cellDataFeatures.getValue();
                // The quantity is wrapped as an integer property, so the default cell renders it
                // as plain text.
                return new SimpleIntegerProperty(currentItem.getQuantity());
            }
        });
        table_items.getColumns().add(tc);

        TableColumn tc2 = new TableColumn(ResManager.getInstance().getResources().getString("tbl_tables_product"));
        tc2.prefWidthProperty().bind(table_items.widthProperty().multiply(PRODUCT_WIDTH));
        tc2.setCellFactory(new Callback<TableColumn, TableCell>() {
            @Override
            public TableCell call(TableColumn tableColumn) {
                return new TableCell<String, Item>() {
                    final VBox textHolder = new VBox();

                    @Override
                    public void updateItem(final Item item, boolean empty) {
                        super.updateItem(item, empty);
                        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                        // Reads the row item rather than the item parameter, because this column
                        // has no value factory.
                        if (getTableRow().getItem() != null) {
                            textHolder.getChildren().clear();
                            if (getGraphic() == null) {
                                setGraphic(textHolder);
                            }
                            final Item ticketItem = (Item) (Object) getTableRow().getItem();
                            textHolder.getChildren().add(createFormattedLabel(ticketItem.getItem().getText(), false));
                            // Optional.fromNullable(...).or(emptyList) lets null answer or remark
                            // lists add no lines instead of failing.
                            for (Answer answer : Optional.fromNullable(ticketItem.getAnswers()).or(Collections.<Answer>emptyList())) {
                                textHolder.getChildren().add(createFormattedLabel(answer.toString(), false));
                            }

                            for (String remark : Optional.fromNullable(ticketItem.getRemark()).or(Collections.<String>emptyList())) {
                                textHolder.getChildren().add(createFormattedLabel(remark, true));
                            }

                            // The discount is boxed, hence the null check. The amount is totalNet
                            // × discount / 100 / 100.0; for example, totalNet 1500 and discount 10
                            // give 1500 × 0.1 / 100 = 1.5, formatted by formatPrice.
                            if (ticketItem.getDiscount() != null && ticketItem.getDiscount() > 0) {
                                StringBuilder builder = new StringBuilder();
                                builder.append(R.string("item_discount")).append(" - ").append(FormatterUtils.formatIntPercent(ticketItem.getDiscount()));
                                builder.append("/").append(FormatterUtils.formatPrice(((double)ticketItem.getTotalNet())*(ticketItem.getDiscount()/100.0)/100.0));
                                Label discountLabel = createFormattedLabel(builder.toString(), true);
                                discountLabel.setStyle("-fx-text-fill: #ff6363;");
                                textHolder.getChildren().add(discountLabel);
                            }

                            // This second item discount uses the same formula, with its percent
                            // and amount passed as the two format arguments of the resource
                            // string.
                            if (ticketItem.getFacebookLikeDiscount() > 0) {
                                String discountString = String.format(R.string("item_facebook_like_discount"),
                                        FormatterUtils.formatIntPercent(ticketItem.getFacebookLikeDiscount()),
                                        FormatterUtils.formatPrice(((double)ticketItem.getTotalNet())*(ticketItem.getFacebookLikeDiscount()/100.0)/100.0));
                                Label facebookLikeDiscountLabel = createFormattedLabel(discountString, true);
                                facebookLikeDiscountLabel.setStyle("-fx-text-fill: #ff6363;");
                                textHolder.getChildren().add(facebookLikeDiscountLabel);
                            }

                        } else {
                            setGraphic(null);
                        }
                    }

                    // needAdditionalStyling sets an inline text colour for remark lines; the
                    // discount labels then call setStyle again, which replaces that inline style
                    // rather than adding to it.
                    private Label createFormattedLabel(final String text, boolean needAdditionalStyling) {
                        Label label = new Label(text);
                        label.setWrapText(true);
                        label.setMaxWidth(Double.MAX_VALUE);
                        label.setAlignment(Pos.CENTER_LEFT);
                        label.setPrefWidth(200.0);
                        label.getStyleClass().add("font_roboto_cond");
                        label.getStyleClass().addAll("txt_size_18", "info_table");
                        if (needAdditionalStyling){
                            label.setStyle("-fx-text-fill:#6c9b35;");
                        }
                        return label;
                    }
                };
            }
        });
        table_items.getColumns().add(tc2);
        TableColumn tc3 = new TableColumn(ResManager.getInstance().getResources().getString("tbl_tables_price"));
        tc3.prefWidthProperty().bind(table_items.widthProperty().multiply(PRICE_WIDTH));
        tc3.setCellFactory(new Callback<TableColumn, TableCell>() {
            @Override
            public TableCell call(TableColumn param) {
                return new TableCell<String, String>() {
                    @Override
                    public void updateItem(final String item, boolean empty) {
                        super.updateItem(item, empty);
                        // Rows with an item show the value factory's formatted price; the style
                        // classes are added to the cell on each such update.
                        if (getTableRow().getItem() != null) {
                            getStyleClass().add("custom_left");
                            getStyleClass().add("font_roboto_cond");
                            getStyleClass().addAll("txt_size_18", "info_table");
                            setText(item);
                        } else {
                            setText(null);
                        }
                    }
                };
            }
        });
        tc3.setCellValueFactory(new Callback<TableColumn.CellDataFeatures, ObservableValue>() {
            @Override
            public ObservableValue call(TableColumn.CellDataFeatures cellDataFeatures) {
                Item currentItem = (Item) cellDataFeatures.getValue();
                // The price text is formatPrice applied to the item's total.
                return new SimpleStringProperty(FormatterUtils.formatPrice(currentItem.getTotal()));
            }
        });
        table_items.getColumns().add(tc3);
    }

    /**
     * After a bill completes, the dialog closes and a non-sticky table name is cleared on the
     * server. The open tickets split off in billButtonPressed, if any, become the current order;
     * otherwise it is reset. That state is then pushed at once, and a full refresh is scheduled.
     */
    private final DialogCallback<Order> billCallback = new DialogCallback<Order>() {
        @Override
        public void onInputFinish(Order value) {

            log.info("Bill dialog finished for order ID {} on table {}", value.getId(), value.getTable());

            billDialog.hide();

            TableProperty tableProperty = tableNames.get(value.getTable());
            if (tableProperty != null){
                if (!tableProperty.isSticky()){
                    // name("") yields the property with an empty name, and that result is what the
                    // request sends.
                    tableProperty = tableProperty.name("");
                    try {
                        dataService.setTableProperty(new SetTablePropertyRequest(value.getTable(), tableProperty));
                    } catch (ServiceException e) {
                        throw new TemporaryRethrow(e);
                    }
                }
            }

            // unsentOrder keeps any open tickets that were not part of the bill, so they survive
            // as a new current order.
            if (unsentOrder != null) {
                orderManager.setCurrentOrder(unsentOrder);
            } else {
                orderManager.setCurrentOrder(null);
            }

            // Sent without the manager's delay, so the server sees the restored or cleared current
            // order before the scheduled refresh runs.
            orderManager.sendIntermediateStateToServerNoDelay();
            update();
            clearTables();
            // Raw text without formatPriceCurrency; it stays until the next info panel redraw.
            lbl_total.setText(INFO_PANEL_ZERO);
        }

        @Override
        public void onInputCancel() {

            log.info("Bill dialog canceled");

            billDialog.hide();
        }
    };


    /**
     * Bills the selected table. Totals are recalculated first, and a fully discounted order gets a
     * 100 percent discount set. Then three cases are handled: an empty or missing order is cleaned
     * up, an order whose tickets are all open is left alone, and any other order opens the bill
     * dialog.
     */
    @FXML
    public void billButtonPressed(final Event event) {
        event.consume();

        final Order selectedOrder = getSelectedOrder();

        log.info("Bill button pressed on table {} order ID {}", selectedTableNum,
                selectedOrder != null ? selectedOrder.getId() : "null");

        if (selectedOrder != null) {
            selectedOrder.recalculateTotal(SettingsStorage.getInstance());

            if (selectedOrder.isFullyDiscounted())
                selectedOrder.setDiscount(100.0, SettingsStorage.getInstance());
        }

        // With nothing to bill, the table's name is cleared, and any existing order's bill
        // document is deleted before a refresh. With no order, the name request is still sent for
        // selectedTableNum, which may be 0.
        if (selectedOrder == null || selectedOrder.getTable() == 0 || selectedOrder.getTickets() == null || selectedOrder.getTickets().isEmpty()) {

            try {
                dataService.setNameToTable(new SetNameToTableRequest(selectedTableNum, ""));
            } catch (ServiceException e) {
                throw new TemporaryRethrow(e);
            }

            if (selectedOrder != null) {
                try {
                    dataService.deleteBillDocument(selectedOrder.getBill_number());
                } catch (ServiceException e) {
                    throw new TemporaryRethrow(e);
                }

                update();
            }

            return;
        }

        // For example, three tickets of which three are open gives a count of 3, which is not less
        // than the size, so there is nothing sent to bill.
        long openTicketsCount = Iterables.size(
                Iterables.filter(selectedOrder.getTickets(), CommonPredicates.ticketStatus(TicketStatus.OPEN)));

        if (openTicketsCount >= selectedOrder.getTickets().size()) {
            // no need to bill
            return;
        }


        // Open tickets are split into a copy of the order with a new bill number and timestamps
        // from the current millis; for example, tickets A (open) and B give a copy holding only A.
        // billCallback restores that copy as the current order.
        if (selectedOrder.hasOpenTickets()) {
            Order unsentOrder = new Order(selectedOrder);
            unsentOrder.setBill_number(DateTimeUtils.currentTimeMillis());
            unsentOrder.setCreation_time(DateTimeUtils.currentTimeMillis());
            unsentOrder.setLast_update_time(DateTimeUtils.currentTimeMillis());
            unsentOrder.setTickets(
                    Lists.newArrayList(
                            Iterables.filter(unsentOrder.getTickets(),
                                    CommonPredicates.ticketStatus(TicketStatus.OPEN))), SettingsStorage.getInstance());

            this.unsentOrder = unsentOrder;
        } else {
            this.unsentOrder = null;
        }

        try {

            // The dialog callbacks are created before the listener exists, so they hold
            // listenerRegistration, built from this reference, which starts with a stub and
            // receives the real registration afterwards.
            final AtomicReference<ListenerRegistration> listenerRegistrationRef =
                    new AtomicReference<>(Stub.of(ListenerRegistration.class));
            final ListenerRegistration listenerRegistration = Delegate.fromReference(ListenerRegistration.class, listenerRegistrationRef);

            billDialog = PopupsFactory.getInstance().getBillPopupDialog(new DialogCallback<Order>() {
                @Override
                public void onInputFinish(Order value) {
                    listenerRegistration.remove();
                    billCallback.onInputFinish(value);
                }

                @Override
                public void onInputCancel() {
                    listenerRegistration.remove();
                    billCallback.onInputCancel();
                }
            }, selectedOrder);

            // Listens for UPDATE events on this order's id, delivered through PlatformExecutor,
            // and hides the dialog once the server reports a bill status other than LIVE.
            listenerRegistrationRef.set(
                    Main.getServiceEventStream().addListener(EventType.UPDATE, Order.class, selectedOrder.getId(), new EventListener<Order>() {
                        @Override
                        public void notify(StreamEvent<Order> event) {
                            // close the bill dialog once the order is no longer live
                            if (!BillStatus.LIVE.equals(event.getContent().getBill_status())) {
                                billDialog.hide();
                            }
                        }
                    }, new PlatformExecutor()));

            // The popup is shown on the main stage at its own current coordinates.
            billDialog.show(Main.getInstance().getMainStage(), billDialog.getX(), billDialog.getY());


        } catch (ServiceException e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty table gets a new order holding one empty ticket, which is pushed to the server as
     * intermediate state; an occupied table's order becomes the manager's current order.
     */
    public void selectOrderOrCreateNew() {
        if (getSelectedOrder() == null) {
            orderManager.createNewOrderNoSending(selectedTableNum);
            orderManager.getCurrentOrder().getTickets().add(orderManager.createEmptyTicket());
            orderManager.sendIntermediateStateToServer();
        } else {
            orderManager.setCurrentOrder(getSelectedOrder());
        }
    }

    @FXML
    public void orderButtonPressed() {
        log.info("Order button has been pressed, table {}", selectedTableNum);

        selectOrderOrCreateNew();

        try {
            // The products tab is opened for the current order's bill number, which either branch
            // above leaves set.
            Main.getInstance().getMainController().displayProductsTab(orderManager.getCurrentOrder().getBill_number(), true);
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }
    }


    /**
     * updateGUI runs before the property is sent and reads the cached tableNames, so the new name
     * appears only after a later UpdateTask fetches table properties.
     */
    private final DialogCallback<TableProperty> tableNameEnteredCallBack = new DialogCallback<TableProperty>() {
        @Override
        public void onInputFinish(TableProperty value) {
            log.info("Setting name on table {} to {}, count of seats: {}", selectedTableNum, value.getName(), value.getCountSeats());
            updateGUI(EXTERNAL_UPDATE);

            try {
                dataService.setTableProperty(new SetTablePropertyRequest(selectedTableNum, value));
            } catch (ServiceException e) {
                throw new TemporaryRethrow(e);
            }

            changeTableNamePopup.hide();
        }

        @Override
        public void onInputCancel() {
            log.info("Canceled table name change for table {}", selectedTableNum);
            changeTableNamePopup.hide();
        }
    };

    /**
     * Repaints on the calling thread without the tab-displayed check that RedrawTask makes; both
     * the click and dialog handlers call it directly.
     */
    private void updateGUI(int flag) {
        updateTables(flag);
        updateInfoPanel();
        updateButtonsState();
    }

    /**
     * Routes server notifications. A lone "inactivity_alerts" or a lone "common_settings" gets a
     * narrow refresh; ["inactivity_alerts", "order"] does not, since its length is 2. When "order"
     * is present, updateTables runs with 15, which is not EXTERNAL_UPDATE and so selects the first
     * ticket; a full update is then scheduled.
     */
    @Override
    public void update(final String... documents) {
        log.debug("Tables tab received update of documents: " + Arrays.toString(documents));

        if (ArrayUtils.contains(documents, "inactivity_alerts") && documents.length == 1) {
            updateInactivityAlerts();
            return;
        }

        if (ArrayUtils.contains(documents, "common_settings") && documents.length == 1) {
            // Only the button state depends on common settings, and it is changed on the FX
            // thread.
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    updateButtonsState();
                }
            });
            return;
        }


        if (ArrayUtils.contains(documents, "order")) {
            updateTables(UpdateTask.UPDATE_ALL);
        }

        update();
    }

    @FXML
    public void tablenameButtonPressed() {
        log.info("NAME button pressed on table {}", selectedTableNum);
        showChangeTableNamePopup();
    }

    /**
     * Prints the selected ticket as a bill. A copy of the order has its tickets replaced by the
     * selection. The all-tickets entry is added as is; a real ticket is added as a new Ticket
     * built from it.
     */
    @FXML
    public void printButtonPressed() {
        log.info("Print button has been pressed on table {} order ID {}", selectedTableNum, getSelectedOrder() == null ? "null" : getSelectedOrder().getId());

        if (getSelectedOrder() == null) {
            // dont print empty table
            return;
        }

        final Order order = new Order(getSelectedOrder());
        order.getTickets().clear();

        if (table_tickets.getSelectionModel().getSelectedItem().getWaiterId() == SettingsFacade.ALL_TICKET_WAITER_ID) {

            order.getTickets().add(table_tickets.getSelectionModel().getSelectedItem());

        }else {

            order.getTickets().add(new Ticket(table_tickets.getSelectionModel().getSelectedItem()));

        }

        // Prints the one-ticket order as a BILL on the chosen printer; a failure shows an error
        // dialog naming the table and printer, on the FX thread.
        final Callback<PrinterReference, Void> printCallback = new Callback<PrinterReference, Void>() {
            @Override
            public Void call(final PrinterReference printerReference) {

                PrintService printService = Main.getPrintService();

                ListenableFuture future = printService.print(order, PrintDocumentType.BILL, printerReference);

                Futures.addCallback(future,
                        ErrorDialog.callback("print.error.title")
                                .message(Exception.class,
                                        R.string("print.error.failed.print_bill", order.getTable(), printerReference.getName())
                                ).build()
                        , new PlatformExecutor()
                );
                return null;
            }
        };



        DevExceptionHandler.safeRun(new DevExceptionHandler.ExceptionRunnable() {
            @Override
            public void run() throws Exception {
                // No BILL printer means nothing happens, a single one prints directly, and several
                // open a selection popup that calls the same callback.
                Collection<PrinterReference> printerReferences = dataService.getPrinterReferences().getForDocumentTypes(PrintDocumentType.BILL);
                if (printerReferences.isEmpty()) {
                    return;
                }

                if (printerReferences.size() > 1) {
                    showSelectionPrinterPopup(printerReferences, printCallback);
                } else {
                    printCallback.call(printerReferences.iterator().next());
                }
            }
        });

    }

    /**
     * Handles the move dialog's result: it hides the dialog and selects the target table.
     */
    private final DialogCallback moveDialogueCallBack = new DialogCallback() {
        @Override
        public void onInputFinish(final Object value) {

            moveDialogue.hide();
            // The dialog value is a position, used as the table number by both the click handler
            // and the grid's active table.
            int tablePosition = (Integer) value;
            log.info("Move dialog finished with table position {}", tablePosition);
            // Reusing the click handler clears the side tables, moves the selection and resets any
            // waiter call, and then the grid highlight and a full refresh follow.
            tableClickListener.onTableClick(tablePosition, false);
            setActiveTable(tablePosition);
            update();
        }

        @Override
        public void onInputCancel() {
            log.info("Move dialog was canceled.");
            moveDialogue.hide();
        }
    };

    /**
     * Opens the move dialog only for an order that has tickets and at least one non-open ticket.
     * Two tickets that are both open return early, and an empty ticket list does too, since the
     * count 0 equals the size 0.
     */
    @FXML
    public void moveButtonPressed() {

        final Order order = tables_view.getOrderOnTable(selectedTableNum);

        log.info("Move button pressed on table {} for order {}", selectedTableNum,
                order == null ? "null" : order.getId());

        if (order != null && order.getTickets() != null) {
            int counter = 0;
            for (Ticket ticket : order.getTickets()) {
                if (TicketStatus.OPEN.equals(ticket.getTicketStatus())) {
                    counter++;
                }
            }

            if (counter == order.getTickets().size()) {
                return;
            }

            moveDialogue = PopupsFactory.getInstance().getMovePopupDialog(moveDialogueCallBack, order);
            moveDialogue.show(Main.getInstance().getMainStage(), moveDialogue.getX(), moveDialogue.getY());
        }
    }

    private Popup moveDialogue;
    private Popup billDialog;

    /**
     * Set by billButtonPressed and read by billCallback; it holds the open tickets split off the
     * billed order, or null.
     */
    private Order unsentOrder;

    /**
     * Requires loaded table properties and a selected table. Auto-hide is off while the popup
     * opens and is turned on in a later FX pulse after it is shown, so it applies only to events
     * after the popup is on screen.
     */
    public void showChangeTableNamePopup() {

        if (tableNames != null && selectedTableNum != 0) {
            changeTableNamePopup = PopupsFactory.getInstance().getTableNamePopup(tableNameEnteredCallBack, tableNames.get(selectedTableNum));
            changeTableNamePopup.setAutoHide(false);
            changeTableNamePopup.setOnShown(new EventHandler<WindowEvent>() {
                                                @Override
                                                public void handle(final WindowEvent event) {
                                                    Platform.runLater(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            ((Popup) event.getSource()).setAutoHide(true);
                                                        }
                                                    });
                                                }
                                            }

            );
            changeTableNamePopup.show(Main.getInstance().getMainStage(), changeTableNamePopup.getX(), changeTableNamePopup.getY());
        }

    }

    /**
     * Scales the five button icons: the height is 48 × ratio / 12, so a ratio of 12 gives 48 and a
     * ratio of 6 gives 24.
     */
    public void initIconHeight() {
        final double icon_height = 48.0F * (Utils.calculateRatio(Main.getInstance()) / 12.0F);
        iw_print.setFitHeight(icon_height);
        iw_order.setFitHeight(icon_height);
        iw_move.setFitHeight(icon_height);
        iw_bill.setFitHeight(icon_height);
        iw_name.setFitHeight(icon_height);

    }


    /**
     * FXML entry point. It sets icon sizes, the order manager and the click listener, then loads
     * users, table properties and orders synchronously on the FX thread and fills the grid. After
     * that it builds the columns, wires ticket selection to the item list, and selects table 1. A
     * ServiceException aborts initialisation as a TemporaryRethrow.
     */
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {

        long t0 = System.currentTimeMillis();
        initIconHeight();

        orderManager = JavaOrderManager.getInstance();

        tables_view.setTableClickListener(tableClickListener);

        try {
            users = dataService.getLiveUsers();
            tableNames = dataService.getTablesProperty();

            final List<Order> liveOrders = dataService.getLiveOrders();

            tables_view.setData(liveOrders, tableNames, users);

        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }

        setupOrderTable();
        setupTicketTable();

        // Each change of the selected ticket index refills the item list; a cleared selection
        // falls back to the first row, and an empty ticket list does nothing.
        table_tickets.getSelectionModel().getSelectedIndices().addListener(new ListChangeListener<Integer>() {
            @Override
            public void onChanged(final Change<? extends Integer> c) {

                Ticket t = table_tickets.getSelectionModel().getSelectedItem();
                if (t == null) {
                    if (table_tickets.getItems().size() > 0) {
                        t = table_tickets.getItems().get(0);
                    } else {
                        return;
                    }
                }


                // A ticket without items leaves table_items as it was rather than emptying it.
                if (t.getItems() == null || t.getItems().isEmpty()) {
                    return;
                }


                // The list wraps the ticket's own item list, which is why clearTables replaces it
                // instead of clearing it.
                table_items.setItems(FXCollections.observableList(t.getItems()));
            }
        });
        table_items.setOnMouseMoved(new EventHandler<MouseEvent>() {
            @Override
            public void handle(final MouseEvent mouseEvent) {
            }
        });
        // Empty labels replace the default placeholder text in both tables.
        table_tickets.setPlaceholder(new Label(""));
        table_items.setPlaceholder(new Label(""));

        // Starting on table 1 runs the full click path, including a server send if that table's
        // order has a waiter call pending.
        tableClickListener.onTableClick(1, false);

        log.debug("TablesTabController initialize took " + (System.currentTimeMillis() - t0) + "ms");
    }

    /**
     * The grid takes its font size and colour from the stored settings.
     */
    public void updateFont() {
        tables_view.setFont(SettingsStorage.getInstance().getTableFontSize(), SettingsStorage.getInstance().getTableFontColor());
    }

    /**
     * Lets the user pick one of several printers; choosing one runs the print callback, and
     * cancelling does nothing.
     */
    private void showSelectionPrinterPopup(Collection<PrinterReference> printerReferences, final Callback<PrinterReference, Void> onPrinterSelect) {
        final Popup popup = PopupsFactory.getInstance().getSelectPrinterDialog(printerReferences, new DialogCallback<PrinterReference>() {
            @Override
            public void onInputFinish(PrinterReference value) {
                onPrinterSelect.call(value);
            }

            @Override
            public void onInputCancel() {
            }
        });

        popup.show(Main.getInstance().getMainStage(), popup.getX(), popup.getY());
    }
}
