/*
 * Draws one table's tile in a desks view from an FXML layout whose root is this pane, showing
 * number, name, user, total and status icons. setOrder stores the order and then, on the FX
 * thread, updates texts and icons. The tile's look is one of three states, selected, empty or
 * ordered, chosen from the selection flag and the stored order. setFont swaps size and color style
 * classes and reapplies the state so the chosen colors land on the labels.
 */
package com.zaldevik.fx.app.view.customviews;

import com.zaldevik.bl.FormatterUtils;
import com.zaldevik.bl.beans.Order;
import com.zaldevik.bl.beans.TicketStatus;
import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.view.BoxyGridPane;
import com.zaldevik.fx.app.view.FxStyle;

import java.io.IOException;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.CacheHint;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.Region;

public class ItemTableView extends BoxyGridPane {

    private static final String DEFAULT_FILLED_STYLE = "txt_fill_white_imp";
    private static final String DEFAULT_EMPTY_STYLE = "txt_fill_grey";

    private static final String WHITE_FILLED_STYLE = "white_fill";
    private static final String WHITE_EMPTY_STYLE = "white_empty";

    private static final String BLACK_FILLED_STYLE = "black_fill";
    private static final String BLACK_EMPTY_STYLE = "black_empty";


    /**
     * Child nodes found by id after the FXML load; the layout must contain each id with a matching
     * type or the constructor fails.
     */
    private final Label table_number;
    private final Label table_total;
    private final Label table_name;
    private final Label table_user;
    private final Region live_img;
    private final Region self_img;
    private final Region status_img;

    private boolean isSelected;

    private int tableNum;

    private String fontSizeStyle;

    /**
     * Current color classes, kept so setFont and the state methods can remove the previous pair
     * before adding the new one.
     */
    private String fontColorStyleFilled = DEFAULT_FILLED_STYLE;
    private String fontColorStyleEmpty = DEFAULT_EMPTY_STYLE;

    private Order order;

    private static Image imageSelfService = new Image("/com/zaldevik/fx/app/resources/icons/icon-selfservice.png");

    /**
     * An IOException from loading the layout is rethrown unchecked, so a missing or broken FXML
     * stops construction.
     */
    public ItemTableView() {
        final FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource("item_table_view.fxml"));
        fxmlLoader.setResources(ResManager.getInstance().getResources());
        fxmlLoader.setRoot(this);

        try {
            fxmlLoader.load();
        } catch (final IOException ex) {
            throw new RuntimeException(ex);
        }

        this.table_number = (Label) lookup("#table_number");
        this.table_total = (Label) lookup("#table_total");
        this.table_name = (Label) lookup("#table_name");
        this.table_user = (Label) lookup("#table_user");
        this.live_img = (Region) lookup("#live_img");
        this.self_img = (Region) lookup("#self_img");
        this.status_img = (Region) lookup("#status_img");


        // Texts stay empty until setOrder or setTableNumber fills them.
        table_number.setText(null);
        table_total.setText(null);
        table_name.setText(null);
        table_user.setText(null);

        // Font comes from the stored settings; this call also applies the initial state, which is
        // empty since no order is set yet.
        setFont(SettingsStorage.getInstance().getTableFontSize(), SettingsStorage.getInstance().getTableFontColor());

        configureCache(this);
        configureCache(table_number);
        configureCache(table_total);
        configureCache(table_name);
        configureCache(table_user);

        FxStyle.from(this).add("desksview_items_table_item_view");

        // The live icon is turned on only by setOrder, when the order has open tickets.
        live_img.setVisible(false);
        self_img.setVisible(false);
    }

    /**
     * Size maps to a class name, so size 14 gives txt_size_14. Color 1 picks the black pair, 2 the
     * white pair and any other value the default pair; the old classes are removed first so only
     * one size and one color pair remain.
     */
    public void setFont(int size, int color) {
        FxStyle.from(table_number, table_name, table_user, table_total).remove(fontSizeStyle);
        fontSizeStyle = "txt_size_" + size;
        FxStyle.from(table_number, table_name, table_user, table_total).add(fontSizeStyle);

        FxStyle.from(table_number, table_name, table_user, table_total).remove(fontColorStyleFilled).remove(fontColorStyleEmpty);
        switch (color) {
            case 1: {
                fontColorStyleFilled = BLACK_FILLED_STYLE;
                fontColorStyleEmpty = BLACK_EMPTY_STYLE;
                break;
            }
            case 2: {
                fontColorStyleFilled = WHITE_FILLED_STYLE;
                fontColorStyleEmpty = WHITE_EMPTY_STYLE;
                break;
            }
            default: {
                fontColorStyleFilled = DEFAULT_FILLED_STYLE;
                fontColorStyleEmpty = DEFAULT_EMPTY_STYLE;
                break;
            }
        }
        refreshStyles();
    }

    private static void configureCache(final Node node) {
        node.setCache(true);
        node.setCacheHint(CacheHint.SPEED);
    }

    public void setTableNumber(int tableNumber) {
        this.tableNum = tableNumber;
        table_number.setText(String.valueOf(tableNumber));
    }

    /**
     * Same choice as refreshStyles but on the passed order; selection wins over both order states.
     */
    private void setFilled(final Order order) {
        if (isSelected) {
            setSelect();
        } else if (isEmpty(order)) {
            setEmpty();
        } else {
            setOrdered();
        }
    }

    /**
     * An order counts as empty when it is null, has no tickets, or its first ticket is still OPEN;
     * later tickets are not checked, so an OPEN first ticket makes the tile empty even if others
     * were sent.
     */
    private boolean isEmpty(final Order order) {
        return order == null || order.getTickets() == null || order.getTickets().size() == 0
                || order.getTickets().get(0).getTicketStatus() == TicketStatus.OPEN;
    }

    private void setSelect() {
        FxStyle.from(this).add("desksview_items_table_item_view_sel").remove("desksview_items_table_item_view",
                "desks_view_empty_button");
        FxStyle.from(table_number, table_name, table_user, table_total).add(fontColorStyleFilled);
    }

    private void setOrdered() {
        FxStyle.from(this).add("desksview_items_table_item_view").remove("desks_view_empty_button",
                "desksview_items_table_item_view_sel");
        FxStyle.from(table_number, table_name, table_user, table_total).remove(fontColorStyleFilled)
                .add(fontColorStyleEmpty);
    }

    /**
     * Only number and name get the empty color; user and total lose the filled color without a new
     * one.
     */
    private void setEmpty() {
        FxStyle.from(this).add("desks_view_empty_button")
                .remove("desksview_items_table_item_view", "desksview_items_table_item_view_sel");
        FxStyle.from(table_number, table_name, table_user, table_total).remove(fontColorStyleFilled);
        FxStyle.from(table_number, table_name).add(fontColorStyleEmpty);
    }

    public int getTableNumber() {
        return tableNum;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public Order getOrder() {
        return order;
    }

    /**
     * The order is stored at once on the calling thread, so getOrder returns it before the tile
     * redraws; all node changes run later on the FX thread.
     */
    public void setOrder(final Order order, final int table, final String tableName, final String userName) {
        this.order = order;
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                setTableNumber(table);
                setFilled(order);
                live_img.setVisible(Order.hasOpenTickets(order));
                table_name.setText(tableName);
                // Without an order the user line is blanked whatever name is passed.
                table_user.setText(order != null ? userName : "");
                // a guest's call for the waiter or the bill shows on the tile until the table is
                // selected, which answers it
                if (order != null && order.getCallWaiter() != Order.NO_CALL) {
                    FxStyle.from(ItemTableView.this).add("waiter_call");
                } else {
                    FxStyle.from(ItemTableView.this).remove("waiter_call");
                }
                // The total shows once at least one ticket is not open, that is when the open
                // count differs from the ticket count; with only open tickets it is blank.
                table_total.setText(order != null && order.countOfOpenTickets() != order.getTickets().size()
                        ? FormatterUtils.formatTotal(order.getTotalSendedTicketsInt(true, false, SettingsStorage.getInstance()), true, SettingsStorage.getInstance())
                        : "");
            }
        });
    }

    /**
     * Setting the same value again does nothing; otherwise the state styles are reapplied.
     */
    public void setTableSelected(final boolean value) {
        if (value == isSelected) {
            return;
        }
        isSelected = value;
        refreshStyles();
    }

    private void refreshStyles() {
        if (isSelected) {
            setSelect();
        } else if (isEmpty(order)) {
            setEmpty();
        } else {
            setOrdered();
        }
    }
}
