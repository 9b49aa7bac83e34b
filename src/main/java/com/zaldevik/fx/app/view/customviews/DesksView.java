/*
 * Shows tables as a paged grid of tiles loaded from desks_view.fxml. One page's worth of
 * ItemTableView tiles is reused for every page, and toggle buttons choose which page they show.
 * Orders sit in a map keyed by table number, and updateContent fills each tile with its table's
 * order, name and last user name. Nothing is drawn until setData enables updates. Selection
 * changes, by mouse or through setActiveTableNum, go to a single OnTableClickListener via
 * Platform.runLater.
 */
package com.zaldevik.fx.app.view.customviews;

import com.zaldevik.bl.beans.Order;
import com.zaldevik.bl.beans.TableProperty;
import com.zaldevik.bl.beans.Ticket;
import com.zaldevik.bl.beans.User;
import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.view.BoxyGridPane;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.CacheHint;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;

public class DesksView extends BoxyGridPane {

    public static final int COLUMN_COUNT = 5;
    private GridPane tables_view;
    private GridPane pane_toggle_btn;

    /**
     * Page toggle buttons
     */
    private ToggleGroup toggleGroup;

    public int currentPage = 1; /* 1-based page index, 40 tables per page */
    private List<ItemTableView> desksViewList;

    /**
     * This map is null until setData runs, so getOrderOnTable and getLiveOrders give empty results
     * and addOrderOnTable fails before then.
     */
    private HashMap<Integer, Order> data; /* table number - order relation */
    private Map<Integer, TableProperty> tableNames; /* table number - properties relation */
    private OnTableClickListener listener;

    /* help fields */
    private ItemTableView selectedView;
    private boolean mousePressed; /* semaphore for selection algorithm*/
    private boolean isUpdatesEnabled; /* content is redrawn only when updates are enabled */
    private List<User> users;

    /**
     * Get table order from local storage
     */
    public Order getOrderOnTable(int tableNumber) {
        if (data != null) {
            return data.get(tableNumber);
        } else {
            return null;
        }
    }

    public void setUpdatesEnabled(boolean flag) {
        this.isUpdatesEnabled = flag;
    }

    /**
     * Order matters here: the layout must be loaded before lookup can find the grids by id. The
     * default selection notified in instantiateTables reaches no one, because no listener can be
     * set yet.
     */
    public DesksView() {
        URL location = getClass().getResource("desks_view.fxml");
        FXMLLoader fxmlLoader = new FXMLLoader(location);
        fxmlLoader.setResources(ResManager.getInstance().getResources());
        fxmlLoader.setRoot(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }

        tables_view = (GridPane) this.lookup("#tables_view");
        tables_view.setCache(true);
        tables_view.setCacheHint(CacheHint.SPEED);

        pane_toggle_btn = (GridPane) this.lookup("#pane_toggle_btn");
        configureToggleButtons();
        initializeConstraints();
        instantiateTables();
    }

    /**
     * Returns a new list holding one order per table, because the map is keyed by table number.
     */
    public List<Order> getLiveOrders() {
        if (data != null) {
            return Lists.newArrayList(data.values());
        } else {
            return new ArrayList<Order>();
        }
    }

    /**
     * Pages are 1-based: with 40 tables per page, tables 1 to 40 give page 1, and table 41 gives
     * (40 / 40) + 1 = 2.
     */
    private int getTablePage(int table) {
        return (table - 1) / SettingsStorage.TABLE_VIEW_TABLES_PER_PAGE + 1;
    }

    public boolean tableInCurrentPage(int table) {
        return getTablePage(table) == currentPage;
    }

    /**
     * @param activeTable active table
     */
    public void setActiveTableNum(int activeTable) {
        // Both branches give the tile index (activeTable - 1) % tables per page; with 40 per page,
        // table 45 maps to tile 4. Values below 1 return before any change. A table past the last
        // page makes get(currentPage - 1) throw.
        int tablePosition = activeTable <= SettingsStorage.TABLE_VIEW_TABLES_PER_PAGE ? activeTable - 1 : (activeTable - 1) % SettingsStorage.TABLE_VIEW_TABLES_PER_PAGE;
        if (activeTable < 1) {
            return;
        }
        currentPage = getTablePage(activeTable);
        // Switching to another page's toggle fires the toggle listener, which clears the selection
        // and redraws; if the page is already selected, nothing is redrawn. The listener is then
        // told twice, first with activeTable and then with the highlighted tile's number.
        toggleGroup.selectToggle(toggleGroup.getToggles().get(currentPage - 1));
        notifyListener(activeTable);
        setSelectedView(desksViewList.get(tablePosition));
    }

    /**
     * Sets orders, table properties and users and redraws the tables
     *
     * @param liveOrders
     * @param tableNames
     */
    public void setData(List<Order> liveOrders, Map<Integer, TableProperty> tableNames, List<User> users) {
        // The fields are replaced on the calling thread, while the redraw is posted to the JavaFX
        // thread, so tableNames must not be null when it runs.
        setUpdatesEnabled(true);
        this.data = prepareData(liveOrders);
        this.tableNames = tableNames;
        this.users = users;
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                updateContent();
            }
        });
    }


    /**
     * Creates one stretched toggle per page, stores its page number as user data, and selects page
     * 1 at start.
     */
    private void configureToggleButtons() {
        toggleGroup = new ToggleGroup();
        RowConstraints rc = new RowConstraints();
        rc.setVgrow(Priority.ALWAYS); /*toggle row can expand */
        pane_toggle_btn.getRowConstraints().add(rc);
        for (int i = 1; i <= SettingsStorage.TABLE_VIEW_PAGES_COUNT; i++) {
            ToggleButton b = new ToggleButton(String.valueOf(i));
            if (i == 1)
                b.setSelected(true);
            b.setMaxWidth(Double.MAX_VALUE);
            b.setMaxHeight(Double.MAX_VALUE);
            b.setToggleGroup(toggleGroup);
            b.setUserData(i);
            b.getStyleClass().add("tables_tab_toggles");
            b.getStyleClass().add("font_roboto_bold");
            b.getStyleClass().add("txt_size_20");

            ColumnConstraints cc = new ColumnConstraints();
            cc.setHgrow(Priority.ALWAYS);
            pane_toggle_btn.getColumnConstraints().add(cc);
            pane_toggle_btn.add(b, i - 1, 0);
        }
        toggleGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
            @Override
            public void changed(ObservableValue<? extends Toggle> observable, Toggle oldValue, Toggle newValue) {
                // Clicking the selected toggle deselects it and reports null, which is ignored, so
                // the page stays the same. A real page change drops the selected tile so that
                // updateContent clears its highlight and tells the listener 0.
                if (newValue != null) {
                    currentPage = (Integer) newValue.getUserData();
                    selectedView = null;
                    updateContent();
                }
            }
        });
    }


    /**
     * A later order for the same table replaces the earlier one. Unlike setData, this redraws at
     * once on the calling thread.
     */
    public void addOrderOnTable(Order ...orders){
        for(Order order:orders){
            data.put(order.getTable(), order);
        }
        updateContent();
    }

    /**
     * If table numbers repeat, the last order in the list wins; an empty list gives an empty map.
     */
    public static HashMap<Integer, Order> prepareData(List<Order> liveOrders) {
        HashMap<Integer, Order> result = new HashMap<Integer, Order>();
        for (Order ord : liveOrders) {
            result.put(ord.getTable(), ord);
        }
        return result;
    }

    private void initializeConstraints() {
        // Builds an 8 by 5 grid: every pass adds a row, but only the first COLUMN_COUNT passes add
        // a column, and all rows and columns get identical growth settings.
        int rows = 8;
        for (int i = 0; i < rows; i++) {
            if (i < COLUMN_COUNT) {
                ColumnConstraints cc = new ColumnConstraints();
                cc.setHgrow(Priority.ALWAYS);
                cc.setFillWidth(true);
                cc.setPercentWidth(100.0);
                cc.setMaxWidth(Double.MAX_VALUE);
                tables_view.getColumnConstraints().add(cc);
            }

            RowConstraints rc = new RowConstraints();
            rc.setVgrow(Priority.ALWAYS);
            rc.setFillHeight(true);
            rc.setPercentHeight(100.0);
            rc.setMaxHeight(Double.MAX_VALUE);
            tables_view.getRowConstraints().add(rc);
        }
    }

    private void updateContent() {
        this.tables_view.setVisible(true);
        if (isUpdatesEnabled) {
            if (data == null) {
                return;
            }
            // selectedView is null after a page change, so any tile still highlighted is cleared
            // and the listener hears table 0.
            boolean clearSelection = selectedView == null;
            for (int i = 0; i < desksViewList.size(); i++) {
                ItemTableView view = desksViewList.get(i);
                if (clearSelection && view.isSelected()) {
                    view.setTableSelected(false);
                    notifyListener(0);
                }
                // Maps a tile to its table number: on page 2 with 40 tiles, tile 0 shows table 1 +
                // 40 = 41. Tables with no order get a null order and user name.
                int tableNum = i + 1 + (currentPage - 1) * desksViewList.size();
                Order orderForTable = data.get(tableNum);
                String userName = orderForTable != null ? Ticket.findLastUserNameInTickets(orderForTable.getTickets(), users) : null;

                /*extract table name from local holder*/
                TableProperty table = tableNames.get(tableNum);
                final String tableName = table != null ? table.getName() : null;
                view.setOrder(orderForTable, tableNum, tableName, userName);
            }
        }
    }

    private void instantiateTables() {
        desksViewList = new ArrayList<ItemTableView>();
        for (int i = 1; i <= SettingsStorage.TABLE_VIEW_TABLES_PER_PAGE; i++) {

            final ItemTableView view = new ItemTableView();

            view.setOnMousePressed(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent mouseEvent) {
                    // A press highlights the tile at once, but the listener is told only on
                    // release.
                    mousePressed = true;
                    ItemTableView currentSelectedView = (ItemTableView) mouseEvent.getSource();
                    if (selectedView != null) {
                        selectedView.setTableSelected(false);
                    }
                    currentSelectedView.setTableSelected(true);
                    selectedView = currentSelectedView;
                }
            });
            view.setOnMouseReleased(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent mouseEvent) {
                    mouseEvent.consume();
                    // A release reports a manual selection only after a press, and only once per
                    // press, because the flag is cleared here.
                    if (mousePressed) {
                        mousePressed = false;
                        if (selectedView != null) {
                            notifyListener(selectedView.getTableNumber(), true);
                        }
                    }
                }
            });
            /* desk element will fit blocks*/
            view.setMaxWidth(Double.MAX_VALUE);
            view.setMaxHeight(Double.MAX_VALUE);
            desksViewList.add(view);
            // Tile 12 lands in row (11 / 5) = 2 and column 11 - 10 = 1.
            int y = (i - 1) / COLUMN_COUNT;
            int x = (i - 1) - y * COLUMN_COUNT;
            tables_view.add(view, x, y);
        }
        selectedView = desksViewList.get(0); /* this is the default selected table */
        selectedView.setTableSelected(true);
        selectedView.setTableNumber(1);
        notifyListener(selectedView.getTableNumber());
    }

    /**
     * @param fontSize  size of font
     * @param fontColor color of font
     */
    public void setFont(int fontSize, int fontColor) {
        for (ItemTableView view : desksViewList) {
            view.setFont(fontSize, fontColor);
        }
    }


    /**
     * Order click listening interface
     */
    public interface OnTableClickListener {
        /**
         * isManuallySelected is true only for a mouse release on a tile; tableNumber is 0 when a
         * page change clears the highlight.
         */
        public void onTableClick(int tableNumber, boolean isManuallySelected);
    }

    /**
     * Passing null clears the highlight without notifying; otherwise the new tile is reported as a
     * non-manual selection.
     */
    private void setSelectedView(ItemTableView newView) {
        if (selectedView != null) {
            selectedView.setTableSelected(false);
        }
        selectedView = newView;
        if (selectedView != null) {
            selectedView.setTableSelected(true);
            notifyListener(selectedView.getTableNumber());
        }
    }

    /**
     * Returns 0 when nothing is selected, the same value the listener receives when a selection is
     * cleared.
     */
    public int getSelectedTable() {
        if (selectedView != null) {
            return selectedView.getTableNumber();
        }
        return 0;
    }


    /**
     * Only one listener is kept: a new one replaces the old, and null stops notifications.
     */
    public void setTableClickListener(OnTableClickListener listener) {
        this.listener = listener;
    }

    /**
     * @param tableNumber table number
     */
    private void notifyListener(int tableNumber) {
        notifyListener(tableNumber, false);
    }

    /**
     * @param tableNumber table number
     * @param isManual    flag that shows if Manually click&selection
     */
    private void notifyListener(final int tableNumber, final boolean isManual) {
        // The callback is queued for the JavaFX thread, so it runs after the current mouse handler
        // or redraw finishes.
        if (listener != null) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    listener.onTableClick(tableNumber, isManual);
                }
            });
        }
    }
}
