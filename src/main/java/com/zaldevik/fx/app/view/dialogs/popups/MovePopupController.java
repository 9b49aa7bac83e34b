/*
 * Drives a popup that moves order items from one order to another, either to a separate bill on
 * the same table or to a different table. Each call to setOrderFrom builds a Transfer, the shared
 * state that holds the 'from' and 'to' orders, and every refresh reads both orders back from it.
 * Moves between the two sides go through addMovedItem and restoreMovedItem, followed by a redraw
 * of the info panel and the four tables. Finishing a move runs through a PIN check that depends on
 * the security settings, then through a bill or table dialog, and the outcome is reported to the
 * DialogCallback. Popups opened along the way are kept in fields so that resetPopup and the later
 * callbacks can hide them.
 */
package com.zaldevik.fx.app.view.dialogs.popups;

import com.zaldevik.bl.FormatterUtils;
import com.zaldevik.bl.SettingsFacade;
import com.zaldevik.bl.beans.Item;
import com.zaldevik.bl.beans.Order;
import com.zaldevik.bl.beans.Ticket;
import com.zaldevik.bl.beans.User;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.TemporaryRethrow;
import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.api.JavaOrderManager;
import com.zaldevik.fx.app.api.MenuUtils;
import com.zaldevik.fx.app.api.services.SecurityService;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.utils.Utils;
import com.zaldevik.fx.app.view.dialogs.DialogCallback;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.TextAlignment;
import javafx.stage.Popup;
import javafx.util.Callback;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the main controller for Move action popup.
 *
 */
public class MovePopupController implements Initializable {

	/**
	 * Shared logger, used by the quantity click handler to record quantity changes at debug level.
	 */
	static final Logger log = LoggerFactory.getLogger(MovePopupController.class);

    /**
     * Info panel section
     */

    @FXML
    private Label lbl_table_num;

    @FXML
    private Label lbl_table_name;

    @FXML
    private Label lbl_total;

    @FXML
    private Label lbl_table_num_to;

    @FXML
    private Label lbl_table_name_to;

    @FXML
    private Label lbl_total_to;

    /**
     * Tickets and items tables section
     */

    @FXML
    TableView<Ticket> tableTicketsFrom;

    /**
     * Lists the tickets of the destination order; its selection decides which items appear in
     * tableItemsTo.
     */
    @FXML
    private TableView<Ticket> tableTicketsTo;

    /**
     * Items of the selected 'from' ticket. It is the only items table that gets the editable split
     * column, set up in initialize.
     */
    @FXML
    private TableView<Item> tableItemsFrom;

    @FXML
    private TableView<Item> tableItemsTo;

    /**
     * Holds the 'from' and 'to' orders of the move in progress. It is null until setOrderFrom runs
     * and again after resetPopup, and most methods below dereference it without a null check.
     */
    private Transfer transfer;

    /**
     * <h1>Transfer type enumerator</h1>
     *
     */

    public enum MoveType {
        /**
         * Items go to an existing order on another table; tableSelectedCallback sets this after a
         * table has been chosen.
         */
        TO_TABLE,
        /**
         * Items go to a separate bill on the source table; this is the default and is restored on
         * every setOrderFrom.
         */
        TO_BILL
    }

    /**
     * <h1>Transfer type</h1>
     *
     * Whether the user wants to move to another table
     * or move to the bill
     */

    private MoveType type = MoveType.TO_BILL;
	/**
	 * Taken once from Main when the controller is created and used for the security settings, PIN
	 * lookups, tables and live users.
	 */
	private DataService dataService = Main.getDataService();


    /**
     * <h1>Set transfer type</h1>
     *
     * @param type the transfer type desired
     */

    public void setType(MoveType type) {

        // Switching to a bill drops any 'to' order set earlier on the transfer. The null guard is
        // needed because initialize calls this before any transfer exists.
        if(MoveType.TO_BILL.equals(type)) {
            if(transfer != null)
                transfer.setOrderTo(null);
        }
        this.type = type;
    }

    public MoveType getType() {
        return type;
    }

    /**
     * <h1>Custom table cell</h1>
     *
     * Shows the cell text and clears the cell when it is empty.
     */

    private static class CustomTableCell extends TableCell<String, String> {

        /**
         * Cells are reused while scrolling, so an empty or null row must clear both text and
         * graphic, or it would keep the text of the row it showed before.
         */
        @Override
        public void updateItem(final String item, final boolean empty) {
            super.updateItem(item, empty);
            if (!empty && item != null) {
                setText(item);
            } else {
                setText(null);
                setGraphic(null);
            }
        }
    }

    /**
     * <h1>Table cell factory</h1>
     *
     * Creates a {@link CustomTableCell} for the text columns
     * of the move popup dialog.
     *
     */

    private final Callback<TableColumn, TableCell> cellFactory = new Callback<TableColumn, TableCell>() {
        // Each call returns a new cell, because JavaFX asks the factory once per visible cell. The
        // same factory instance is shared by the title, price, date and subtotal columns.
        @Override
        public TableCell call(final TableColumn param) {
            return new CustomTableCell();
        }
    };

    /**
     * <h1>Main popup dialog callback</h1>
     *
     * Notified when the move is finished or cancelled.
     * A null callback passed to the setter is ignored.
     */

    private DialogCallback callback;

    /**
     * A null argument leaves any earlier callback in place. Until a non-null one is set, the
     * callback field stays null.
     */
    public void setCallback(final DialogCallback callback) {

        if(callback != null) {
            this.callback = callback;
        }
    }

    /**
     * <h1>Set order to move from</h1>
     *
     * This method resets the current transfer object
     * and rebuilds it with a given order instead.
     *
     * After that, it updates the info panel and fills
     * the tables with items.
     *
     * @param order the order we are going to take bills from
     */

    public void setOrderFrom(final Order order) {
        // A new Transfer must exist before the calls below, because setType, updateInfoPanel and
        // updateTables all read it. setType(TO_BILL) then clears any 'to' order so that each new
        // source order starts as a bill move.
        transfer = new Transfer(order);
        setType(MoveType.TO_BILL);
        updateInfoPanel();
        updateTables();
    }

    /**
     * Swaps the style class between table_tickets_light and table_tickets_dark. Each name is added
     * only if it is absent, because a style class list can hold duplicates.
     */
    private void updateTicketsTableStyle(TableView ticketsTable, boolean light) {

        ObservableList<String> style = ticketsTable.getStyleClass();

        if(light) {
            if(style.contains("table_tickets_dark")) {
                style.remove("table_tickets_dark");
            }
            if (!style.contains("table_tickets_light"))
                style.add("table_tickets_light");

        } else {
            if(style.contains("table_tickets_light")) {
                style.remove("table_tickets_light");
            }
            if (!style.contains("table_tickets_dark"))
                style.add("table_tickets_dark");

        }

    }

    /**
     * Lights a tickets table while an item is selected in its items table and darkens it when the
     * item selection clears. Each call adds new listeners, so this runs once, from initialize.
     */
    private void updateTicketTablesStyle() {

        tableItemsFrom.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Item>() {
            @Override
            public void changed(ObservableValue<? extends Item> observable, Item oldValue, Item newValue) {

                updateTicketsTableStyle(tableTicketsFrom, newValue != null);
            }
        });

        tableItemsTo.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Item>() {
            @Override
            public void changed(ObservableValue<? extends Item> observable, Item oldValue, Item newValue) {

                updateTicketsTableStyle(tableTicketsTo, newValue != null);
            }
        });
    }

    /**
     * Columns are built before any listener is attached. The order matters: setupItemsColumns
     * relies on quantity being column 0 and split being column 1.
     */
    @Override
    public void initialize(final URL location, final ResourceBundle resources) {

        /*
         * Tickets and items table columns initialization
         */

        setupTicketsColumns(tableTicketsFrom);
        // The 'from' items table gets the split column and the 'to' items table does not; that
        // flag also widens the product column from 40% to 60%.
        setupTicketsColumns(tableTicketsTo);
        setupItemsColumns(tableItemsFrom, true);
        setupItemsColumns(tableItemsTo, false);

        // Listeners on the items selection are attached here, so the tickets tables change style
        // as soon as an item is selected.
        updateTicketTablesStyle();

        /*
         * From tables listeners
         */

        tableTicketsFrom.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Ticket>() {
            // Reloads the 'from' items whenever the selected ticket changes, including to null,
            // which leaves the items table empty.
            @Override
            public void changed(ObservableValue<? extends Ticket> observable, Ticket oldValue, Ticket newValue) {

                selectTicketFrom(newValue);
            }
        });

        // A selection listener does not fire when the row clicked is already selected. This click
        // handler reloads the items for that case as well.
        tableTicketsFrom.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(final MouseEvent event) {

                final Ticket selectedItem = tableTicketsFrom.getSelectionModel().getSelectedItem();

                selectTicketFrom(selectedItem);
            }
        });

        /*
         * To tables listeners
         */

        tableTicketsTo.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Ticket>() {
            @Override
            public void changed(ObservableValue<? extends Ticket> observable, Ticket oldValue, Ticket newValue) {

                selectTicketTo(newValue);
            }
        });

        // Same role as the 'from' click handler: clicking the selected 'to' ticket again reloads
        // its items.
        tableTicketsTo.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(final MouseEvent event) {

                final Ticket selectedItem = tableTicketsTo.getSelectionModel().getSelectedItem();

                selectTicketTo(selectedItem);
            }
        });

        /*
         * Select first ticket in the 'to' table
         */

        tableTicketsTo.getSelectionModel().selectFirst();

        /*
         * Set to default mode as 'to bill'
         */

        setType(MoveType.TO_BILL);
    }

    /**
     * Replaces the 'to' items with those of the given ticket. A null ticket leaves the table
     * empty.
     */
    private void selectTicketTo(final Ticket selectedItem) {

        tableItemsTo.getItems().clear();

        if(selectedItem != null) {
            tableItemsTo.getItems().addAll(selectedItem.getItems());
        }

        // Hiding and then showing the table makes it lay out and redraw its rows with the new
        // content.
        tableItemsTo.setVisible(false);
        tableItemsTo.setVisible(true);

        // Keyboard focus returns to the tickets table so that arrow keys keep moving between
        // tickets.
        tableTicketsTo.requestFocus();
    }

    /**
     * Mirror of selectTicketTo for the source side, with the same clear, fill, redraw and focus
     * steps.
     */
    private void selectTicketFrom(final Ticket selectedItem) {

        tableItemsFrom.getItems().clear();

        if(selectedItem != null) {
            tableItemsFrom.getItems().addAll(selectedItem.getItems());
        }

        tableItemsFrom.setVisible(false);
        tableItemsFrom.setVisible(true);

        tableTicketsFrom.requestFocus();
    }

    /**
     * <h1>Update info panel</h1>
     *
     * Show table number, table name and total price of the
     * 'from' and 'to' orders, or clear the fields when an order is missing.
     *
     * The 'to' table number and name are only visible when moving to a table.
     */

    public void updateInfoPanel() {

        // Reads transfer without a null check, so this must run only after setOrderFrom and before
        // resetPopup.
        final Order orderFrom = transfer.getExtractedFrom();
        if(orderFrom != null) {
            lbl_table_num.setText(String.valueOf(orderFrom.getTable()));
            // getTotal is treated as hundredths of the currency unit: a total of 1250 becomes 12.5
            // before it is formatted.
            lbl_total.setText(FormatterUtils.formatPrice(orderFrom.getTotal(SettingsStorage.getInstance()) / 100.0));
            lbl_table_name.setText(orderFrom.getTableName());
        } else {
            lbl_table_num.setText("");
            lbl_total.setText("");
            lbl_table_name.setText("");
        }

        final Order orderTo = transfer.getExtractedTo();
        if(orderTo != null) {
            lbl_table_num_to.setText(String.valueOf(orderTo.getTable()));
            lbl_total_to.setText(FormatterUtils.formatPrice(orderTo.getTotal(SettingsStorage.getInstance()) / 100.0));
            lbl_table_name_to.setText(orderTo.getTableName());
        } else {
            lbl_table_num_to.setText("");
            lbl_total_to.setText("");
            lbl_table_name_to.setText("");
        }

        // Only the destination number and name depend on the move type; the destination total
        // stays visible in both modes.
        final boolean toTable = MoveType.TO_TABLE.equals(getType());
        lbl_table_num_to.setVisible(toTable);
        lbl_table_name_to.setVisible(toTable);
    }

    /**
     * The popup state is reset before the listener is told, so a caller that reopens the popup
     * from onInputCancel starts with no transfer.
     */
    @FXML
    private void cancelButtonPressed() {

        resetPopup();

        if(callback != null)
        	callback.onInputCancel();
    }

    /**
     * <h1>Reset popup</h1>
     *
     * Go to the default state and reset the transfer
     * object in order to clear current state.
     */

    public void resetPopup() {

        // Hides the password and table popups if they were ever created. The bill and confirm
        // popups are left as they are.
        Utils.hidePopupIfNotNull(passwordPopup);
        Utils.hidePopupIfNotNull(dialogue);

        // Afterwards setOrderFrom has to be called again before any method that reads transfer.
        transfer = null;
    }

    /**
     * The info panel is updated before the tables. Both read the current 'from' and 'to' orders
     * from transfer.
     */
    private void refreshAll() {

        updateInfoPanel();
        updateTables();
    }

    /**
     * Moves items back to the source side: the selected 'to' item if there is one, otherwise every
     * item of the selected 'to' ticket. After the redraw, the last 'to' item is selected and
     * focused.
     */
    @FXML
    private void moveSingleItemToLeft() {
        final Item singleItem = tableItemsTo.getSelectionModel().getSelectedItem();

        if(singleItem != null) {
            transfer.restoreMovedItem(singleItem);
        } else {
            final Ticket ticket = tableTicketsTo.getSelectionModel().getSelectedItem();
            if(ticket != null) {
                for (Item item : ticket.getItems()) {
                    transfer.restoreMovedItem(item);
                }
            }
        }

        refreshAll();

        tableItemsTo.getSelectionModel().selectLast();
        tableItemsTo.requestFocus();
    }

    /**
     * Returns a new list of the selected 'from' ticket's items whose split value is above zero.
     * With no ticket selected it returns an immutable empty list.
     */
    private List<Item> getAllSplitItems() {

        final Ticket ticket = tableTicketsFrom.getSelectionModel().getSelectedItem();

        if(ticket != null) {
            return Lists.newArrayList(Iterables.filter(ticket.getItems(), new Predicate<Item>() {
                @Override
                public boolean apply(@Nullable final Item input) {
                    return (input.getSplitValue() > 0);
                }
            }));
        }

        return Collections.emptyList();
    }

    /**
     * Chooses what moves to the right in priority order: split items first, then the selected
     * item, then the whole selected ticket. Example: if item A has split 2 and the user selected
     * item B with split 0, only A moves and B stays.
     */
    @FXML
    private void moveSingleItemToRight() {

        //if any items of the selected ticket have a split value, move those
        //instead of the selected item or ticket

        final List<Item> splitItems = getAllSplitItems();

        if(!Utils.isNullOrEmpty(splitItems)) {
            for(Item splitItem : splitItems) {
                transfer.addMovedItem(splitItem);
                // The split value is set to zero after the item is handed to the transfer, so the
                // same item is not picked up again as a split item on the next press.
                splitItem.setSplitValue(0);
            }
        } else {
            final Item singleItem = tableItemsFrom.getSelectionModel().getSelectedItem();

            if (singleItem != null) {
                transfer.addMovedItem(singleItem);
            } else {
                final Ticket ticket = tableTicketsFrom.getSelectionModel().getSelectedItem();
                if(ticket != null) {
                    for (Item item : ticket.getItems()) {
                        transfer.addMovedItem(item);
                    }
                }
            }
        }

        refreshAll();

        // After the tables are rebuilt, the last row of the 'to' items table is selected.
        tableItemsTo.getSelectionModel().selectLast();
    }

    /**
     * <h1>Move to table</h1>
     *
     * Tell transfer instance to move the bills to the selected
     * table on behalf of the given user and report the
     * destination table to the main callback.
     *
     * @param currentUser the currently logged in user
     */

    private void moveToTable(User currentUser) {

        // The user is set as the logged-in user only for the duration of the move, so code run
        // inside finallyMoveToTable can read it. It is reset to null after the callback returns
        // normally. If no PIN was asked, the user is null throughout.
        SettingsStorage.getInstance().setCurrentlyLoggedUser(currentUser);

    	// finallyMoveToTable returns the destination table number, which is passed on unchanged to
    	// the outer callback.
    	int destinationTable = transfer.finallyMoveToTable(currentUser);
    	callback.onInputFinish(destinationTable);

    	SettingsStorage.getInstance().setCurrentlyLoggedUser(null);
    }

    /**
     * <h1>Bill popup callback</h1>
     *
     * Listens to the bill dialog opened by
     * {@link MovePopupController#launchBillDialogue(User)}.
     *
     * On finish the moved items are transferred to the chosen bill,
     * on cancel the dialog is hidden and the panel is refreshed.
     *
     * @see MovePopupController#showPasswordPopup(String, javafx.util.Callback)
     * @see MovePopupController#launchBillDialogue(User)
     */

    private final DialogCallback<Order> billCallback = new DialogCallback<Order>() {
        // Finishes a bill move on the bill chosen in the dialog. The current order in
        // JavaOrderManager is cleared before the table number is reported, and the bill dialog is
        // hidden last.
        @Override
        public void onInputFinish(Order value) {

        	final int tableNum = transfer.finallyMoveToBill(value);

            JavaOrderManager.getInstance().setCurrentOrder(null);

        	callback.onInputFinish(tableNum);
        	billDialog.hide();
        }



		@Override
		public void onInputCancel() {

			// On cancel, nothing has been moved yet. The popup stays on the items already placed
			// on the 'to' side and redraws them.
			billDialog.hide();

			// Any exception from refreshing the info panel is ignored, so updateTables below still
			// runs.
			try {
				updateInfoPanel();
			} catch (Exception e) {}

			updateTables();
		}
    };

    /**
     * Created by launchBillDialogue each time it opens a dialog; null until the first bill move.
     */
    private Popup billDialog;
    /**
     * The table selection popup, rebuilt on every showTablesDialogue call and hidden by resetPopup
     * or once a table move completes.
     */
    private Popup dialogue;

    /**
     * <h1>Launch bill dialogue</h1>
     *
     * Called from {@link MovePopupController#showPasswordPopup(String, javafx.util.Callback)}
     * once the user has been determined.
     *
     * Opens the bill dialog for the items moved to the 'to' order.
     *
     * @param currentUser the user that is currently logged in and work with the POS
     */

    private void launchBillDialogue(final User currentUser) {

    	// The bill dialog opens only if the 'to' side holds at least one item. Otherwise the bill
    	// button does nothing visible.
    	final Order orderTo = transfer.getExtractedTo();
    	transfer.getExtractedFrom();

    	if(!Order.hasNullOrNoItems(orderTo)) {
            //assign a waiter to the resulting order

            orderTo.setTable(transfer.getSourceTable(), SettingsStorage.getInstance());
            // The waiter is set only when a PIN was checked. When no PIN is asked the user is null
            // and the order keeps its current waiter.
            if(currentUser != null)
                orderTo.setWaiter_id(currentUser.getNumericId(), SettingsStorage.getInstance());

            // The order passed in is the live 'to' order, already tagged with the source table,
            // and billCallback receives the dialog's result.
            billDialog = PopupsFactory.getInstance().getBillPopupDialog(billCallback, orderTo);
            billDialog.show(Main.getInstance().getMainStage(), billDialog.getX(), billDialog.getY());
        }
    }

    /**
     * Kept in a field so that the PIN handlers, and resetPopup, can hide it.
     */
    private Popup passwordPopup;

    /**
     * <h1>Incapsulate generic password popup</h1>
     *
     * If the security settings require a PIN for the given action,
     * shows a password popup and attaches custom callback functions.
     * Otherwise the callback is invoked right away without a user.
     *
     * Handles user entries and shows an error message in the
     * popup if an invalid or wrong PIN is supplied.
     *
     * This is a generic popup. So you can use it to provide
     * passwords in different scenarios.
     *
     * @param actionType the action the PIN is asked for
     * @param onDone the callback that controls what we need to do
     *               after password dialog finished successfully.
     *               It accepts {@link User} class with an instance
     *               of the user which should be used as a currently
     *               logged in for the rest of transaction.
     *
     *               WARNING: this can be NULL.
     */

    private void showPasswordPopup(String actionType, final Callback<User, Void> onDone) {

        // The result of this call is not used. Its ServiceException is wrapped in
        // TemporaryRethrow, which must be unchecked because this method declares no exceptions.
        try {
			dataService.getSecuritySettingsStorage();
		} catch (ServiceException e1) {
			throw new TemporaryRethrow(e1);
		}

        // The action string, such as "Move - To Bill Button", selects which security setting
        // decides whether a PIN is asked.
        SecurityService securityService = new SecurityService(dataService);
        if(securityService.getAskPinForAction(actionType)) {

            passwordPopup = PopupsFactory.getInstance().getPasswordPopup(new DialogCallback<String>() {
                @Override
                public void onInputFinish(String value) {

                    //validate the password
                    User currentUser;

                    // Input whose length differs from SettingsStorage.PIN_LENGTH is rejected
                    // before any lookup. The popup stays open and shows the auth error message.
                    if(value == null || value.length() != SettingsStorage.PIN_LENGTH) {
                    	PopupsFactory.getInstance().updatePasswordPopup(ResManager.getInstance().getResources().getString("sett_users_auth_err_message"),
                                null, null, null, null, null, null, null);
                        return;
                    }

					// A ServiceException from the lookup is wrapped as the unchecked
					// TemporaryRethrow and leaves this handler.
					try {
						currentUser = dataService.getUserByPIN(value);
					} catch (ServiceException e) {
						throw new TemporaryRethrow(e);
					}

                    // Besides a null result, the stored PIN must equal the typed digits read as an
                    // int. For example, "0042" is compared as 42.
                    if(currentUser == null || currentUser.getPin() != Integer.parseInt(value)) {
						PopupsFactory.getInstance().updatePasswordPopup(ResManager.getInstance().getResources().getString("nmpd_error_wrongPassword"), null, null, null, null, null, null, null);
						return;
                    }

                    // The password popup is hidden before onDone runs, so any dialog that onDone
                    // opens is not covered by it.
                    Utils.hidePopupIfNotNull(passwordPopup);

                    onDone.call(currentUser);
                }

                @Override
                public void onInputCancel() {

                    // Cancelling only hides the popup; onDone is never called, so no move happens.
                    Utils.hidePopupIfNotNull(passwordPopup);
                }
            });
            // Shown at its own current position on the main stage.
            passwordPopup.show(Main.getInstance().getMainStage(), passwordPopup.getX(), passwordPopup.getY());
        } else {
        	//pin code is not required in this case

        	onDone.call(null);
        }
    }

    /**
     * Only opens the table chooser; the PIN is asked later, in tableSelectedCallback, once a table
     * is picked.
     */
    @FXML
    private void tablesButtonPressed() {

        showTablesDialogue();
    }

    /**
     * The PIN is asked first, and the bill dialog opens from its callback with the verified user,
     * or with null when no PIN is required.
     */
    @FXML
    private void billButtonPressed() {

        //open a bill popup and ask for a password first

        showPasswordPopup("Move - To Bill Button", new Callback<User, Void>() {
            // Runs after a successful PIN, or straight away when no PIN is required.
            @Override
            public Void call(User param) {

                launchBillDialogue(param);

                return null;
            }
        });
    }

    /**
     * Kept in a field so that its own buttons' callbacks can hide it.
     */
    private Popup confirmPopup;

    /**
     * <h1>Table selection dialog callback</h1>
     *
     * Handles callbacks from the table selection dialog.
     *
     * Table 0 cancels the dialog and the source table is ignored.
     * If the selected table already has open tickets, an info
     * dialog is shown; otherwise the PIN is asked for and the
     * bills are moved to the selected table.
     */

	private final DialogCallback<Integer> tableSelectedCallback = new DialogCallback<Integer>() {
        // Decides what to do with the table number picked in the table dialog.
        @Override
        public void onInputFinish(final Integer value) {

        	// Table 0 means the user left the page. Picking the source table itself does nothing,
        	// and the dialog stays open.
        	if (value == 0) {
        		//user wants to cancel this tables page

        		onInputCancel();
        	} else if (!value.equals(transfer.getSourceTable())) {
                //Users want to move to table (not bill)

                final Order selectedTableOrder =
                    JavaOrderManager.getInstance().getOrderByTable(value);

                // Moving is refused when the chosen table already has open tickets; only an info
                // dialog with an OK button appears.
                if(Order.hasOpenTickets(selectedTableOrder)) {
					//another order is already open on this table

					final String message = String.format(ResManager.getInstance().getResources().getString("table_contains_live_order"), value);

					// The message is the table_contains_live_order resource, formatted with the
					// table number. Both buttons just hide the dialog.
					confirmPopup = PopupsFactory.getInstance().getOkConfirmDialog(message, ResManager.getInstance().getResources().getString("btn_ok"), new DialogCallback<Integer>() {
						@Override
						public void onInputFinish(Integer dialogueResult) {
							confirmPopup.hide();
						}

						@Override
						public void onInputCancel() {
							confirmPopup.hide();
						}
					});
					confirmPopup.show(Main.getInstance().getMainStage(), confirmPopup.getX(), confirmPopup.getY());
				} else {
					//table is free, ask for pass

					showPasswordPopup("Move - OK Button", new Callback<User, Void>() {
						// Runs after the PIN check for the table move, which happens only when the
						// chosen table has no open tickets.
						@Override
						public Void call(User param) {

		                	//user has selected a table


		                    Order selTableOrder = selectedTableOrder;
		                    // A table with no order gets a new empty order carrying that table
		                    // number, so the transfer always has a non-null destination.
		                    if(selTableOrder == null) {
		                        selTableOrder = JavaOrderManager.initializeEmptyOrder();
		                        selTableOrder.setTable(value, SettingsStorage.getInstance());
		                    }

		                    // type is assigned directly, not through setType; with TO_TABLE,
		                    // setType would only have assigned the field. moveToTable then reports
		                    // the destination table number through callback.
		                    transfer.setOrderTo(selTableOrder);
		                    type = MoveType.TO_TABLE;
		                    moveToTable(param);

		                    // Hides the table chooser; the move popup itself is left for the outer
		                    // callback to close.
		                    Utils.hidePopupIfNotNull(dialogue);

			                return null;
						}
					});

				}
			}
        }

        // Hides the table chooser and leaves the transfer as it was.
        @Override
        public void onInputCancel() {

            Utils.hidePopupIfNotNull(dialogue);
        }
    };

    /**
     * <h1>Show table selection dialog</h1>
     *
     * Shows a dialog where user defines a table they want to move to.
     */

    private void showTablesDialogue() {

		// The dialog is built fresh each time from the live orders on the tables tab, the tables
		// property and the live users, so it reflects the current state.
		try {
			dialogue = PopupsFactory.getInstance().getTablePopupDialog(Main.getInstance().getMainController().getTablesTab().getController().getLiveOrders(),
	    	        dataService.getTablesProperty(),
	    	        dataService.getLiveUsers(),
	    	        ResManager.getInstance().getResources().getString("ttl_select_table"), tableSelectedCallback, false);
		} catch (ServiceException e) {
			throw new TemporaryRethrow(e);
		}

        // Shown at the main stage origin instead of at the popup's own position.
        dialogue.show(Main.getInstance().getMainStage(), 0, 0);
    }

    /**
     * Used when the source order is gone or has no tickets.
     */
    private void clearTablesFrom() {
        tableTicketsFrom.getItems().clear();
        tableItemsFrom.getItems().clear();
    }

    /**
     * Used when there is no destination order yet, which is the usual case in bill mode before any
     * item has moved.
     */
    private void clearTablesTo() {

        tableTicketsTo.getItems().clear();
        tableItemsTo.getItems().clear();
    }

    /**
     * Sorts the order's ticket list in place. With two or more tickets, a combined ticket from
     * Order.createAllTicket is inserted at position 0; for example, tickets T1 and T2 show as All,
     * T1, T2. With one ticket there is no combined row.
     */
    private void updateTableTicketsFrom() {

        tableTicketsFrom.getItems().clear();

        List<Ticket> tickets = transfer.getExtractedFrom().getTickets();

        Collections.sort(tickets);

        if(tickets.size() > 1) {
            tickets.add(0, Order.createAllTicket(tickets, MenuUtils.getInstance()));
        }
        tableTicketsFrom.getItems().addAll(tickets);

        // Selecting the first row fires the selection listener, which loads that ticket's items.
        tableTicketsFrom.getSelectionModel().selectFirst();
    }

    /**
     * Same steps as updateTableTicketsFrom for the destination order. Because of the selectFirst
     * call, the 'to' items of the combined ticket or the only ticket appear after every move.
     */
    private void updateTableTicketsTo() {

        tableTicketsTo.getItems().clear();

        List<Ticket> tickets = transfer.getExtractedTo().getTickets();

        Collections.sort(tickets);

        if(tickets.size() > 1) {
            tickets.add(0, Order.createAllTicket(tickets, MenuUtils.getInstance()));
        }
        tableTicketsTo.getItems().addAll(FXCollections.observableList(tickets));

        tableTicketsTo.getSelectionModel().selectFirst();
    }

    /**
     * Each side is filled from its order after its total is recalculated. A missing order or an
     * empty ticket list clears both of that side's tables.
     */
    private void updateTables() {

        final Order orderFrom = transfer.getExtractedFrom();
        if(orderFrom == null) {
            clearTablesFrom();
        } else {
            orderFrom.recalculateTotal(SettingsStorage.getInstance());

            if (Utils.isNullOrEmpty(orderFrom.getTickets())) {
                clearTablesFrom();
            } else {

                updateTableTicketsFrom();
            }
        }


        final Order orderTo = transfer.getExtractedTo();
        if(orderTo == null) {
            clearTablesTo();
        } else {
            orderTo.recalculateTotal(SettingsStorage.getInstance());

            if (Utils.isNullOrEmpty(orderTo.getTickets())) {
                clearTablesTo();
            } else {

                updateTableTicketsTo();
            }
        }


    }

    private void setupItemsColumns(TableView tableToSetup, boolean setupEditable) {

        //quantity

        final TableColumn qtyCol = new TableColumn(ResManager.getInstance().getResources().getString("tbl_tables_qty"));
        // Column widths follow the table width: quantity 15%, split 20%, product 40% (60% without
        // split), price 30%.
        qtyCol.prefWidthProperty().bind(
                tableToSetup.widthProperty().multiply(0.15)
        );


        // A single-element array lets the anonymous value factory keep one property across calls.
        // The factory updates that property on each call, but the cell itself gets a new property
        // built from the same quantity.
        final SimpleStringProperty[] quantityHolder = new SimpleStringProperty[] {null};

        qtyCol.setResizable(false);
        // Provides the quantity as text. The click handlers below call this factory again after
        // changing an item, to push the new value.
        qtyCol.setCellValueFactory(new Callback<TableColumn.CellDataFeatures, ObservableValue>() {
            @Override
            public ObservableValue call(final TableColumn.CellDataFeatures param) {

                final Item currentItem = (Item) param.getValue();

                if (quantityHolder[0] == null) {
                    quantityHolder[0] = new SimpleStringProperty(String.valueOf(currentItem.getQuantity()));
                } else {
                    quantityHolder[0].setValue(String.valueOf(currentItem.getQuantity()));
                }

                return new SimpleStringProperty(String.valueOf(currentItem.getQuantity()));
            }
        });
        // The quantity cell installs its click handler on every non-empty update, so the handler
        // always refers to the current table and cell.
        qtyCol.setCellFactory(new Callback<TableColumn, TableCell>() {
            @Override
            public TableCell call(final TableColumn param) {
                final TableCell cell = new TableCell() {
                    @Override
                    public void updateItem(final Object item, final boolean empty) {
                        super.updateItem(item, empty);
                        if (!empty && item != null) {

                            // Lets the click handler below, an inner anonymous class, read this
                            // cell's text.
                            final TableCell<String, String> cell = this;

                            // clicking the quantity takes one unit back from the split value
                            setOnMouseClicked(new EventHandler<MouseEvent>() {
                                // Acts on the table's selected item, not on the clicked row, and
                                // only while a ticket is selected in the 'from' tickets table.
                                // With split above zero, one unit goes back: for example, quantity
                                // 2 with split 1 becomes 3 and 0.
                                @Override
                                public void handle(final MouseEvent event) {

                                    final String text = cell.getText();
                                    try {
                                        // Text that is not a number throws NumberFormatException,
                                        // which is caught below, so the click changes nothing.
                                        int number = Integer.valueOf(text);

                                        final Ticket ticket = tableTicketsFrom.getSelectionModel().getSelectedItem();
                                        if (ticket != null) {

                                            //number is still valid
                                            final Item item = (Item) tableToSetup.getSelectionModel().getSelectedItem();

                                            // No selected item makes this line throw
                                            // NullPointerException, which is also caught below and
                                            // ignored.
                                            if (item.getSplitValue() > 0) {

                                                log.debug("Value changed: " + item.getQuantity());

                                                //CHANGE QTY VALUE
                                                {
                                                    final TableColumn t = (TableColumn) tableToSetup.getColumns().get(0);
                                                    item.setQuantity(item.getQuantity() + 1);

                                                    final TableColumn.CellDataFeatures f
                                                            = new TableColumn.CellDataFeatures(tableToSetup, t, item);

                                                    // Calling the value factory again with the changed
                                                    // item refreshes quantityHolder. Hiding and showing
                                                    // the column makes it redraw from the item.
                                                    t.getCellValueFactory().call(f);

                                                    t.setVisible(false);
                                                    t.setVisible(true);
                                                }

                                                //CHANGE SPLIT VALUE
                                                {
                                                    final TableColumn t = (TableColumn) tableToSetup.getColumns().get(0);
                                                    // Column 0 is redrawn again here as in the block
                                                    // above. The split column reads getSplitValue when
                                                    // its own cells update.
                                                    item.setSplitValue(item.getSplitValue() - 1);

                                                    final TableColumn.CellDataFeatures f
                                                            = new TableColumn.CellDataFeatures(tableToSetup, t, item);

                                                    t.getCellValueFactory().call(f);

                                                    t.setVisible(false);
                                                    t.setVisible(true);
                                                }


                                                // The clicked cell gets back the number parsed
                                                // before the change, aligned to the right.
                                                cell.setText(String.valueOf(number));

                                                cell.setTextAlignment(TextAlignment.RIGHT);
                                                cell.setContentDisplay(ContentDisplay.RIGHT);
                                            }
                                        }

                                    } catch (NumberFormatException ex) {

                                    } catch (NullPointerException ex) {

                                    }
                                }
                            });

                            setText((String) item);
                        } else {
                            setText(null);
                            setGraphic(null);
                        }
                    }
                };
                return cell;
            }
        });

        tableToSetup.getColumns().add(qtyCol);


        //split

        if (setupEditable) {

            // Built only for the 'from' items table, where the user picks how many units of each
            // item to split off.
            final TableColumn modCol = new TableColumn(ResManager.getInstance().getResources().getString("tbl_tables_split"));
            modCol.prefWidthProperty().bind(
                    tableToSetup.widthProperty().multiply(0.2)
            );

            modCol.setResizable(false);
            modCol.setCellFactory(new Callback<TableColumn, TableCell>() {
                @Override
                public TableCell call(final TableColumn param) {

                    final TableCell cell = new TableCell() {
                        @Override
                        public void updateItem(final Object item, final boolean empty) {

                            super.updateItem(item, empty);
                            if (!empty && item != null) {

                                final TableCell<String, String> cell = this;

                                // clicking the split value moves one unit from the quantity to the split
                                setOnMouseClicked(new EventHandler<MouseEvent>() {
                                    // Moves one unit from quantity to split on the selected item
                                    // while quantity is above zero: for example, quantity 3 with
                                    // split 0 becomes 2 and 1. At quantity 0 only the cell
                                    // alignment changes.
                                    @Override
                                    public void handle(final MouseEvent event) {

                                        final String text = cell.getText();
                                        final int number;
                                        try {
                                            // Non-numeric cell text or no selected item ends the
                                            // handler via the catch blocks below, and nothing
                                            // changes.
                                            number = Integer.valueOf(text);

                                            final Ticket ticket = tableTicketsFrom.getSelectionModel().getSelectedItem();
                                            if (ticket != null) {

                                                final Item item = (Item) tableToSetup.getSelectionModel().getSelectedItem();
                                                if (item.getQuantity() > 0) {

                                                    //FIRST COLUMN
                                                    final TableColumn t = (TableColumn) tableToSetup.getColumns().get(0);

                                                    // After lowering the quantity, column 0 is refreshed
                                                    // and redrawn through its value factory.
                                                    item.setQuantity(item.getQuantity() - 1);

                                                    final TableColumn.CellDataFeatures f
                                                            = new TableColumn.CellDataFeatures(tableToSetup, t, item);

                                                    t.getCellValueFactory().call(f);

                                                    t.setVisible(false);
                                                    t.setVisible(true);



                                                    //SECOND COLUMN
                                                    final TableColumn t2 = (TableColumn) tableToSetup.getColumns().get(1);

                                                    // The split count read later by getAllSplitItems
                                                    // grows by one, so the next right move takes this
                                                    // item.
                                                    item.setSplitValue(item.getSplitValue() + 1);

                                                    final TableColumn.CellDataFeatures f2
                                                            = new TableColumn.CellDataFeatures(tableToSetup, t, item);

                                                    t2.getCellValueFactory().call(f2);

                                                    cell.setText(String.valueOf(number));

                                                    cell.setTextAlignment(TextAlignment.RIGHT);
                                                    cell.setContentDisplay(ContentDisplay.RIGHT);
                                                    // Right alignment marks a cell whose item gave up a
                                                    // unit; the else branch switches back to left
                                                    // alignment once quantity is zero.
                                                    cell.setAlignment(Pos.CENTER_RIGHT);
                                                } else {

                                                    cell.setAlignment(Pos.CENTER_LEFT);
                                                    cell.setTextAlignment(TextAlignment.CENTER);
                                                }
                                            }
                                        } catch (NumberFormatException ex) {

                                        } catch (NullPointerException ex) {

                                        }
                                    }
                                });

                                setText((String) item);
                            } else {
                                setText(null);
                                setGraphic(null);
                            }
                        }
                    };
                    return cell;
                }
            });

            // Shows the item's current split count; a value above zero makes the item a split
            // item.
            modCol.setCellValueFactory(new Callback<TableColumn.CellDataFeatures, ObservableValue>() {
                @Override
                public ObservableValue call(final TableColumn.CellDataFeatures param) {

                    final Item currentItem = (Item) param.getValue();

                    return new SimpleStringProperty(String.valueOf( currentItem.getSplitValue() ));
                }
            });
            tableToSetup.getColumns().add(modCol);
        }



        // ==========================================================

        //title

        final TableColumn titleCol = new TableColumn(ResManager.getInstance().getResources().getString("tbl_tables_product"));
        // The product column takes the 20% the split column would use when there is no split
        // column.
        if (setupEditable) {
            titleCol.prefWidthProperty().bind(
                    tableToSetup.widthProperty().multiply(0.4)
            );
        } else {
            titleCol.prefWidthProperty().bind(
                    tableToSetup.widthProperty().multiply(0.6)
            );
        }

        titleCol.setCellValueFactory(new Callback<TableColumn.CellDataFeatures, ObservableValue>() {
            @Override
            public ObservableValue call(final TableColumn.CellDataFeatures param) {
                final Item currentItem = (Item) param.getValue();
                // The product name comes from the item's menu entry through getItem().getName().
                return new SimpleStringProperty(currentItem.getItem().getName());
            }
        });

        // Plain text cells from the shared factory, with no click handling.
        titleCol.setCellFactory(cellFactory);

        titleCol.setResizable(false);
        tableToSetup.getColumns().add(titleCol);

        //price

        final TableColumn priceCol = new TableColumn(ResManager.getInstance().getResources().getString("tbl_tables_price"));
        // The 30% price share is the same in both items tables.
        priceCol.prefWidthProperty().bind(
                tableToSetup.widthProperty().multiply(0.3)
        );

        priceCol.setCellValueFactory(new Callback<TableColumn.CellDataFeatures, ObservableValue>() {
            @Override
            public ObservableValue call(final TableColumn.CellDataFeatures param) {
                final Item currentItem = (Item) param.getValue();

                // Shows the item total as text from getTotalDblString.
                return new SimpleStringProperty(currentItem.getTotalDblString());
            }
        });

        priceCol.setResizable(false);
        priceCol.setCellFactory(cellFactory);
        tableToSetup.getColumns().add(priceCol);
    }

    /**
     * Builds two columns for a tickets table: start date at 65% of the width and ticket subtotal
     * at 35%.
     */
    private void setupTicketsColumns(TableView tableToSetup) {

        final TableColumn dateCol = new TableColumn(ResManager.getInstance().getResources().getString("tbl_tables_start_date"));
        dateCol.prefWidthProperty().bind(
                tableToSetup.widthProperty().multiply(0.65)
        );

        dateCol.setCellValueFactory(new Callback<TableColumn.CellDataFeatures, ObservableValue>() {
            @Override
            public ObservableValue call(final TableColumn.CellDataFeatures param) {
                final Ticket currentTicket = (Ticket) param.getValue();
                // A ticket whose waiter id equals SettingsFacade.ALL_TICKET_WAITER_ID is labelled
                // with the fixed combined-ticket title instead of a date.
                if(currentTicket.getWaiterId() == SettingsFacade.ALL_TICKET_WAITER_ID) {
                    return new SimpleStringProperty(ResManager.getInstance().getResources().getString("tbl_tables_all_ticket_title"));
                } else {
                    // Other tickets show their time formatted with the settings from
                    // SettingsStorage.
                    return new SimpleStringProperty(FormatterUtils.buildReportFullDateString(currentTicket.getTime(), SettingsStorage.getInstance()));
                }
            }
        });
        dateCol.setCellFactory(cellFactory);
        tableToSetup.getColumns().add(dateCol);

        //subticket total

        final TableColumn subticketCol = new TableColumn(ResManager.getInstance().getResources().getString("tbl_tables_subticket"));
        // Each ticket row shows that ticket's own subtotal, taken from getTotalDblString.
        subticketCol.prefWidthProperty().bind(
                tableToSetup.widthProperty().multiply(0.35)
        );

        subticketCol.setCellValueFactory(new Callback<TableColumn.CellDataFeatures, ObservableValue>() {
            @Override
            public ObservableValue call(final TableColumn.CellDataFeatures param) {
                final Ticket currentTicket = (Ticket) param.getValue();

                return new SimpleStringProperty(currentTicket.getTotalDblString());
            }
        });
        subticketCol.setCellFactory(cellFactory);
        tableToSetup.getColumns().add(subticketCol);
    }


}
