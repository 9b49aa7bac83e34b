/*
 * Keeps an editable copy of an order for the bill dialog and writes the accepted values back to
 * the original order. The constructor copies the source order, loads the stored table name, marks
 * the copy as resolved and paid, and fills in a default payment split if the copy has none.
 * Setters change only the copy or the pending table name, then call the controller's
 * onModelChanged so the view can refresh. commit copies discount, status, payments, waiter, tip
 * and table name onto the source order, stamps it with a new save id and time, and persists it
 * through the DatabaseAdapter.
 */
package com.zaldevik.fx.app.view.dialogs.popups;

import com.zaldevik.bl.FormatterUtils;
import com.zaldevik.bl.beans.BillStatus;
import com.zaldevik.bl.beans.Item;
import com.zaldevik.bl.beans.Order;
import com.zaldevik.bl.beans.PaymentMethod;
import com.zaldevik.bl.beans.TableProperty;
import com.zaldevik.bl.beans.Ticket;
import com.zaldevik.bl.beans.TicketStatus;
import com.zaldevik.bl.beans.User;
import com.zaldevik.bl.beans.data.SetNameToTableRequest;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.TemporaryRethrow;
import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.resources.R;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.utils.BillUtils;
import com.zaldevik.fx.app.utils.Utils;
import com.zaldevik.fx.app.view.PassiveController;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTimeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read-Write access to the bill settings.
 */
public class BillPopupModel {
    private static final Logger log = LoggerFactory.getLogger(BillPopupModel.class);
    /**
     * Persistence used by commit and by the default payment lookup. The first constructor wraps a
     * DataService in DefaultDatabaseAdapter, and the second accepts any implementation.
     */
    private final DatabaseAdapter databaseAdapter;
    private final PassiveController controller;
    private final Order sourceOrder;
    /**
     * Working copy made in the constructor; all setters except setTableName write here, so the
     * source order stays untouched until commit.
     */
    private final Order temporaryOrder;
    private final BillUtils temporaryBillUtils;
    /**
     * Table name typed by the user, kept apart from the copy and applied to the source order and
     * the table only in commit.
     */
    private String temporaryTableName;
    /**
     * Starts true when the bill needs no change calculation and becomes true once setPaymentMethod
     * is called; getCashAmount and getCashChange return empty strings while it is false.
     */
    private boolean paymentAmountSet;
    /**
     * Used directly by the constructor, getCashAmount, getCashChange and commit for table lookups
     * and change calculations, next to the adapter.
     */
    private DataService dataService = Main.getDataService();
    private void updateController() {
        controller.onModelChanged();
    }

    /**
     * Forwards each adapter call to DataService and wraps any checked ServiceException in the
     * unchecked TemporaryRethrow, so callers of the adapter need no try blocks.
     */
    private static class DefaultDatabaseAdapter implements DatabaseAdapter {
        private final DataService dataService;

        public DefaultDatabaseAdapter(DataService dataService) {
            this.dataService = dataService;
        }

        @Override
        public long getLastId() {
            try {
                // Returns whatever incrementSaveId yields; commit stores it as the order's user
                // friendly number.
                return dataService.incrementSaveId();
            } catch (ServiceException e) {
                throw new TemporaryRethrow(e);
            }
        }

        @Override
        public void updateOrder(Order order) {
            try {
                dataService.updateOrder(order);
            } catch (ServiceException e) {
                throw new TemporaryRethrow(e);
            }
        }

        @Override
        public void setNameToTable(int tableNumber, String tableName) {
            try {
                dataService.setNameToTable(new SetNameToTableRequest(tableNumber, tableName));
            } catch (ServiceException e) {
                throw new TemporaryRethrow(e);
            }
        }

        @Override
        public PaymentMethod getDefaultPaymentMethod() {
            try {
                return dataService.getDefaultPaymentMethod();
            } catch (ServiceException e) {
                throw new TemporaryRethrow(e);
            }
        }
    }

    /**
     * Narrow persistence boundary for the model: a save id source, an order update, table naming
     * and the default payment lookup.
     */
    public interface DatabaseAdapter {
        long getLastId();
        void updateOrder(Order order);
        void setNameToTable(int tableNumber, String tableName);
        PaymentMethod getDefaultPaymentMethod();
    }

    /**
     * Pre-fills a single payment entry only when the copy has none, mapping the default method's
     * name to the full order total with taxes; for example a total of 1250 and a default method
     * named Cash gives {Cash=1250}. Does nothing when the service reports no default.
     */
    private void setDefaultPaymentMethod() {
        final PaymentMethod defaultPaymentMethod = databaseAdapter.getDefaultPaymentMethod();
        if(defaultPaymentMethod == null) {
            return;
        }
        if(Utils.isNullOrEmpty(temporaryOrder.getPaymentMethod())) {
            final Map<String, Long> paymentMethods = new HashMap<>();
            paymentMethods.put(defaultPaymentMethod.getName(), getOrderTotal());
            temporaryOrder.setPaymentMethod(paymentMethods);
        }
    }

    public BillPopupModel(PassiveController controller, Order sourceOrder, DataService dataService) {
        this(new DefaultDatabaseAdapter(dataService), controller, sourceOrder);
    }

    /**
     * Order matters here: the copy must exist and carry its status before BillUtils is built on
     * it, and paymentAmountSet is computed last, after the default payment is in place.
     */
    public BillPopupModel(DatabaseAdapter databaseAdapter, PassiveController controller, Order sourceOrder) {
        Utils.requireNonNull(databaseAdapter, controller, sourceOrder);
        this.databaseAdapter = databaseAdapter;
        this.controller = controller;
        this.sourceOrder = sourceOrder;

        temporaryOrder = new Order(sourceOrder);
        // TODO Delegar al Controller
        try {
            // Replaces the copied table name with the current name from the table's stored
            // property; if the lookup fails, the copied name is kept.
            temporaryOrder.setTableName(dataService.getTableProperty(sourceOrder.getTable()).getName());
        } catch (ServiceException e) {
            e.printStackTrace();  // TODO Handle error
        }
        // The dialog starts with the bill marked as resolved and paid, whatever status the source
        // order had.
        temporaryOrder.setBill_status(BillStatus.RESOLVED_PAID, SettingsStorage.getInstance());
        temporaryBillUtils = new BillUtils(temporaryOrder);
        temporaryTableName = temporaryOrder.getTableName();

        setDefaultPaymentMethod();
        // When no change has to be given there is no amount to ask for, so the payment counts as
        // already set.
        paymentAmountSet = !temporaryBillUtils.requiresChange(dataService);
    }

    // TODO Move to Controller
    public double getTotalSales() {
        // Table orders count only sent tickets and other orders use the net total; both are
        // integer amounts divided by 100, so 4599 becomes 45.99.
        long result;
        if (orderAssignedToTable()){
            result = temporaryOrder.getTotalSendedTicketsInt(SettingsStorage.getInstance());
        } else {
            result = temporaryOrder.getTotalNet();
        }
        return result / 100.0;
    }

    // TODO Move to Controller
    public String getTotal2Pay() {
        String result;
        // The same table versus non-table split as getTotalSales, but returned as formatted text
        // from the order.
        if (orderAssignedToTable()){
            result = temporaryOrder.getSentTicketsTotal(SettingsStorage.getInstance());
        } else {
            result = temporaryOrder.getTotalWithTaxDblString(SettingsStorage.getInstance());
        }
        return result;
    }

    // TODO Move to Controller
    public long getOrderTotal() {
        return temporaryOrder.getTotalWithTaxes(SettingsStorage.getInstance());
    }

    // TODO Move to Controller
    public long getSentTicketsTotalWithoutDiscountInt() {
        return temporaryOrder.getTotalSendedTicketsInt(false, true, SettingsStorage.getInstance());
    }

    // TODO Move to Controller
    public long getTotalOfSentTickets() {
        return temporaryOrder.getTotalSendedTicketsInt(SettingsStorage.getInstance());
    }

    // TODO Move to Controller
    public boolean orderAssignedToTable() {
        return temporaryBillUtils.orderAssignedToTable();
    }

    // TODO Move to Controller
    /**
     * Does this order have discounted items?
     *
     * @return true if any order item has a discount.
     */
    public boolean orderHasDiscountedItems() {
        // Stops at the first item whose discount is non-null and positive; an order with no
        // tickets or no items returns false.
        for (Ticket ticket : temporaryOrder.getTickets()) {
            for (Item item : ticket.getItems()) {
                if (item.getDiscount() != null && item.getDiscount() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Get the message with the received cash amount, if change is required and the payment amount was set.
     *
     * @return The message as a string, or an empty string.
     */
    // TODO Move to Controller
    public String getCashAmount() {
        // Shows the received amount only when change must be given and the user has entered a
        // payment. The payment total is divided by 100 and formatted with the configured currency
        // after the localized "received" label.
        if (temporaryBillUtils.requiresChange(dataService) && isPaymentAmountSet()) {
            double cash = temporaryOrder.getPaymentTotal() / 100d;
            return String.format("(%s: %s)",
                    R.string("received"),
                    FormatterUtils.formatPriceCurrency(cash, SettingsStorage.getInstance())
            );
        } else {
            return "";
        }
    }

    // TODO Move to Controller
    public String getCashChange() {
        // No change text until a payment amount exists.
        if (!isPaymentAmountSet())  return "";
        return temporaryBillUtils.getCashChange(dataService);
    }

    /**
     * Tip of the temporary order.
     *
     * @return Current tip.
     */
    public long getTip() {
        return temporaryOrder.getTip();
    }

    /**
     * set tip
     */
    public void setTip(Long tip) {
        // A null tip is stored as 0.
        temporaryOrder.setTip(tip == null ? 0 : tip);
        updateController();
    }

    public void setWaiterId(long waiterId) {
        temporaryOrder.setWaiter_id(waiterId, SettingsStorage.getInstance());
        updateController();
    }

    public long getWaiterId() {
        // The logged-in user overrides the waiter stored on the order, which is returned only when
        // nobody is logged in; commit saves this value, so it also decides the persisted waiter.
        User loggedUser = SettingsStorage.getInstance().getCurrentlyLoggedUser();
        if (loggedUser != null) {
            return loggedUser.getNumericId();
        }
        return temporaryOrder.getWaiter_id();
    }

    public void setDiscount(double discount) {
        temporaryOrder.setDiscount(discount, SettingsStorage.getInstance());
        // A new discount clears the payment split, so amounts are entered again against the new
        // total.
        temporaryOrder.setPaymentMethod(null);
        updateController();
    }

    public double getDiscount() {
        return temporaryOrder.getDiscount();
    }

    /**
     * Monitoring any change to the table name field. The State has to be informed on this change.
     *
     * @param tableName The current value of the table being setted.
     */
    public void setTableName(String tableName) {
        this.temporaryTableName = tableName;
        updateController();
    }

    public String getTableName() {
        return temporaryTableName;
    }

    public void setStatus(BillStatus status) {
        temporaryOrder.setBill_status(status, SettingsStorage.getInstance());
        // Adjusting what does not make sense
        if (status != BillStatus.RESOLVED_PAID && status != BillStatus.RESOLVED_VOID) {
            temporaryOrder.setDiscount(0, SettingsStorage.getInstance());
            temporaryOrder.setPaymentMethod(null);
        }
        updateController();
    }

    public BillStatus getStatus() {
        return temporaryOrder.getBill_status();
    }

    public void setPaymentMethod(Map<String, Long> paymentMethod) {
        this.temporaryOrder.setPaymentMethod(paymentMethod);
        // Marks the amount as entered, which turns on the received-cash and change texts.
        this.paymentAmountSet = true;
        updateController();
    }

    public Map<String, Long> getPaymentMethod() {
        return temporaryOrder.getPaymentMethod();
    }

    /**
     * Find out whether the payment amount was entered by the user. If it was, to avoid asking it
     * to the user is necessary.
     *
     * @return true if the user was asked the payment amount. false otherwise.
     */
    public boolean isPaymentAmountSet() {
        return paymentAmountSet;
    }

    /**
     * Commit this bill changes to the underlying order.
     * This is basically a DTO (Data Transfer Object) operation to the lower system.
     */
    public Order commit() {
        // Orders not assigned to a table have their first ticket marked as sent before unsent
        // tickets are cleaned further down.
        if (!orderAssignedToTable()) {
            // Mark the first ticket as sent
            sourceOrder.getTickets().get(0).setTicketStatus(TicketStatus.SENDED);
        }
        TableProperty tableProperty;
        try {
            // The table property is read again at commit time; a service failure is rethrown
            // unchecked before anything is saved.
            tableProperty = dataService.getTableProperty(sourceOrder.getTable());
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }
        // Only non-sticky tables have their stored name replaced by the typed name.
        if (!tableProperty.isSticky()) {
            // Saving the given custom table name
            databaseAdapter.setNameToTable(sourceOrder.getTable(), temporaryTableName);
        }

        // The order receives the typed name; when it equals the table's stored name, the stored
        // string is used.
        if (!tableProperty.getName().equals(temporaryTableName)) {
            sourceOrder.setTableName(temporaryTableName);
        } else {
            sourceOrder.setTableName(tableProperty.getName());
        }

        // Fields are copied through this model's getters, so the waiter comes from getWaiterId and
        // may be the logged-in user.
        sourceOrder.setDiscount(getDiscount(), SettingsStorage.getInstance());
        sourceOrder.setBill_status(getStatus(), SettingsStorage.getInstance());
        sourceOrder.setPaymentMethod(getPaymentMethod());
        sourceOrder.setWaiter_id(getWaiterId(), SettingsStorage.getInstance());
        // Each commit draws a new id from the adapter for the user-visible number.
        sourceOrder.setUserFriendlyNumber(databaseAdapter.getLastId());
        sourceOrder.setTip(getTip());
        sourceOrder.cleanUnsentTickets();
        sourceOrder.setLast_update_time(DateTimeUtils.currentTimeMillis());
        // Totals are recalculated after unsent tickets are removed and the discount is applied,
        // and only then is the order persisted and returned.
        sourceOrder.recalculateTotal(SettingsStorage.getInstance());
        // Saving changes
        databaseAdapter.updateOrder(sourceOrder);
        return sourceOrder;
    }
}
