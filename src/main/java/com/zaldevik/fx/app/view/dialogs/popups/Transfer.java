/*
 * Moves item quantities from a source order to a destination table or bill. addMovedItem and
 * restoreMovedItem adjust a per-item-id tally in movedItems, bounded by the source quantities.
 * getExtractedFrom and getExtractedTo rebuild, from the stored pristine orders, the source with
 * those quantities removed and the destination with one new ticket carrying them.
 * finallyMoveToTable and finallyMoveToBill then rename tables, send orders through the DataService
 * and delete the source bill when it has no tickets left. Every ServiceException is rethrown as
 * TemporaryRethrow, so a failure midway stops the sequence after whatever was already sent.
 */
package com.zaldevik.fx.app.view.dialogs.popups;

import com.zaldevik.bl.beans.Item;
import com.zaldevik.bl.beans.Order;
import com.zaldevik.bl.beans.TableProperty;
import com.zaldevik.bl.beans.Ticket;
import com.zaldevik.bl.beans.TicketStatus;
import com.zaldevik.bl.beans.User;
import com.zaldevik.bl.beans.data.DeleteBillDocumentWithReasonRequest;
import com.zaldevik.bl.beans.data.SetNameToTableRequest;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.TemporaryRethrow;
import com.zaldevik.bl.util.References;
import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.api.JavaOrderManager;
import com.zaldevik.fx.app.api.MenuUtils;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.utils.Utils;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import org.joda.time.DateTimeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Transfer {

    private static final Logger log = LoggerFactory.getLogger(Transfer.class);

    /**
     * Source order as given to the constructor; moved quantities are kept apart in movedItems, and
     * the extracted orders are rebuilt from this on each call.
     */
    private final Order pristineOrderFrom;
    /**
     * Null when the destination has no order; getExtractedTo then starts from an empty order.
     */
    private Order pristineOrderTo;
    /**
     * Holds at most one entry per item id, giving how many units of that source item are currently
     * marked as moved.
     */
    private final List<MovedItem> movedItems;
    private DataService dataService = Main.getDataService();

    public Transfer(Order orderFrom) {
        orderFrom.setIdToItems(false);
        pristineOrderFrom = orderFrom;
        movedItems = new ArrayList<>();
    }

    public void setOrderTo(Order pristineOrderTo) {
        this.pristineOrderTo = pristineOrderTo;
        if (this.pristineOrderTo != null) {
            this.pristineOrderTo.setIdToItems(true);
        }
    }

    // 0 == no destination table
    public int getDestinationTable() {
        int table = 0;
        if (pristineOrderTo != null) {
            table = pristineOrderTo.getTable();
        }
        return table;
    }

    public int getSourceTable() {
        return pristineOrderFrom.getTable();
    }

    /**
     * Both extracted orders get the current time as last update and, when a user is given, that
     * user's waiter id. The destination is sent before the source, and the destination table
     * number is returned.
     */
    public int finallyMoveToTable(User currentUser) {
        Order orderFrom = getExtractedFrom();
        Order orderTo = getExtractedTo();
        orderFrom.setLast_update_time(DateTimeUtils.currentTimeMillis());
        orderTo.setLast_update_time(DateTimeUtils.currentTimeMillis());
        if (currentUser != null) {
            orderFrom.setWaiter_id(currentUser.getNumericId(), SettingsStorage.getInstance());
            orderTo.setWaiter_id(currentUser.getNumericId(), SettingsStorage.getInstance());
        }
        orderFrom.organiseTicketsByTicketStatus();
        orderTo.organiseTicketsByTicketStatus();

        setupTableNamesIfNeeded(orderFrom, orderTo);

        log.debug("Sending updated orders to server");

        if (orderTo != null) {
            // When the source ends with no tickets, its lineage is carried into the destination:
            // its own createdFromOrders plus an entry such as "order17" for bill number 17.
            if ((orderFrom.getTickets() != null && orderFrom.getTickets().isEmpty()) || orderFrom.getTickets() == null) {
                if (orderFrom.getCreatedFromOrders() != null && !orderFrom.getCreatedFromOrders().isEmpty()) {
                    orderTo.getCreatedFromOrders().addAll(orderFrom.getCreatedFromOrders());
                }
                orderTo.getCreatedFromOrders().add("order" + orderFrom.getBill_number());
            }
            orderTo.recalculateTotal(SettingsStorage.getInstance());
            try {
                dataService.sendOrder(orderTo);
            } catch (ServiceException e) {
                throw new TemporaryRethrow(e);
            }
        }


        if (orderFrom != null) {
            // An empty ticket list is sent as null, and clearTableIfNeeded then deletes the source
            // bill with reason MOVED_TO_TABLE.
            if (orderFrom.getTickets() != null && orderFrom.getTickets().isEmpty()) {
                orderFrom.setTickets(null, SettingsStorage.getInstance());
            }
            try {
                dataService.sendOrder(orderFrom);
            } catch (ServiceException e) {
                throw new TemporaryRethrow(e);
            }
        }
        log.debug("Updated orders are sent");
        clearTableIfNeeded(orderFrom);
        return orderTo.getTable();
    }

    /**
     * Only the source order is sent here. orderTo supplies the bill number for the log line and
     * the table for renaming, and the returned number is the source table.
     */
    public int finallyMoveToBill(Order orderTo) {
        Order orderFrom = getExtractedFrom();
        log.debug("Orders: " + orderFrom.getBill_number() + "__" + orderTo.getBill_number());

        // An emptied source is sent once with null tickets here, and again below after its total
        // is recalculated.
        if (orderFrom.getTickets() == null || orderFrom.getTickets().isEmpty()) {
            orderFrom.setTickets(null, SettingsStorage.getInstance());
            try {
                dataService.sendOrder(orderFrom);
            } catch (ServiceException e) {
                throw new TemporaryRethrow(e);
            }
        }

        setupTableNamesIfNeeded(orderFrom, orderTo);

        log.debug("Sending updated orders to server");
        if (orderFrom != null) {
            orderFrom.recalculateTotal(SettingsStorage.getInstance());
            try {
                dataService.sendOrder(orderFrom);
            } catch (ServiceException e) {
                throw new TemporaryRethrow(e);
            }
        }
        log.debug("Updated orders are sended");
        clearTableIfNeeded(orderFrom);
        return orderFrom.getTable();
    }

    public Order getExtractedFrom() {
        Order order = new Order(pristineOrderFrom);
        if (movedItems == null) {
            //still transferred nothing
        } else {
            // Subtracts each item's moved count from its quantity; items with nothing moved
            // subtract 0. For example, an item of quantity 5 with 2 moved is left with quantity 3,
            // before tickets are reorganised and the total recalculated.
            for (Ticket ticket : order.getTickets()) {
                for (Item item : ticket.getItems()) {
                    item.addQuantity(-getMovedItem(item));
                }
            }
        }
        order.organiseTickets(SettingsStorage.getInstance().isTableSeatingEnable(), MenuUtils.getInstance());
        order.recalculateTotal(SettingsStorage.getInstance());
        return order;
    }

    public Order getExtractedTo() {
        final Order order;
        if (pristineOrderTo != null)
            order = new Order(pristineOrderTo);
        else {
            order = JavaOrderManager.initializeEmptyOrder();
        }

        if (movedItems == null || movedItems.isEmpty()) {
            //still transferred nothing
        } else {
            // All moved units go into one new ticket marked SENDED that records the source table.
            // Its waiter starts as the source order's waiter and is replaced by the logged-in user
            // when there is one.
            final Ticket ticketTo = new Ticket(pristineOrderFrom.getWaiter_id());
            ticketTo.setItems(new ArrayList<Item>());
            ticketTo.setTime(DateTimeUtils.currentTimeMillis());
            ticketTo.setTicketStatus(TicketStatus.SENDED);
            ticketTo.setMovedFrom(pristineOrderFrom.getTable());

            User currentUser = SettingsStorage.getInstance().getCurrentlyLoggedUser();
            if (currentUser != null) {
                ticketTo.setMovedBy(currentUser.getName());
                ticketTo.setWaiterId(currentUser.getNumericId());
            }

            // A set, so a source ticket that contributed several items has its remarks copied only
            // once.
            final Collection<Ticket> movedFromTickets = new HashSet<>();
            for (MovedItem movedItem : movedItems) {
                // Entries restored down to 0 stay in movedItems but add nothing to the ticket.
                if (movedItem.stored > 0) {
                    Item item = new Item(pristineOrderFrom.getItemById(movedItem.id));
                    item.setQuantity(movedItem.stored);
                    ticketTo.getItems().add(item);
                    movedFromTickets.add(pristineOrderFrom.getTicketByItemId(movedItem.id));
                }
            }
            for (Ticket ticket : movedFromTickets) {
                copyRemarks(ticket, ticketTo);
            }
            order.getTickets().add(ticketTo);
            order.organiseTickets(SettingsStorage.getInstance().isTableSeatingEnable(), MenuUtils.getInstance());
        }
        order.recalculateTotal(SettingsStorage.getInstance());
        return order;
    }

    private void copyRemarks(final Ticket srcTicket, final Ticket dstTicket) {
        Objects.requireNonNull(srcTicket);
        Objects.requireNonNull(dstTicket);
        final List<String> srcRemarks = srcTicket.getRemark();
        if (Utils.isNullOrEmpty(srcRemarks)) {
            return;
        }
        if (dstTicket.getRemark() == null) {
            dstTicket.setRemark(new ArrayList<String>());
        }
        final List<String> dstRemarks = dstTicket.getRemark();

        // Remarks already in the destination are skipped. The filter is a lazy view checked
        // against the growing destination list, so a remark repeated in the source is added once.
        for (String remark : Collections2.filter(srcRemarks, Predicates.not(Predicates.in(dstRemarks)))) {
            dstRemarks.add(remark);
        }
    }

    /**
     * The count is the split value when one is set, otherwise the full quantity. The first merged
     * id is removed from the item's list, then the count is spread over the remaining ids in
     * order, each taking what it still has available, until the count reaches 0.
     */
    public void addMovedItem(Item item) {
        int count = item.getSplitValue() == 0 ? item.getQuantity() : item.getSplitValue();
        item.getMerged().remove(0);
        for (int id : item.getMerged()) {
            if (count == 0) break;
            count = storeItem(id, count);
        }
    }

    /**
     * Stores up to count units of one source item and returns what did not fit. Available is the
     * source quantity minus the units already stored. For example, quantity 3, stored 1 and count
     * 4 give available 2, so stored becomes 3 and 2 is returned for the next id. An id absent from
     * the source returns count unchanged.
     */
    private int storeItem(int id, int count) {
        if (pristineOrderFrom.getItemById(id) == null) {
            return count;
        }
        int all = pristineOrderFrom.getItemById(id).getQuantity();
        MovedItem movedItem = getMovedItem(id);
        int remain = 0;

        if (movedItem != null) {
            all -= movedItem.stored;
        } else {
            movedItem = new MovedItem(id, 0);
            movedItems.add(movedItem);
        }
        if (all >= count) {
            movedItem.addItem(count);
        } else {
            movedItem.addItem(all);
            remain = count - all;
        }
        return remain;
    }

    public void restoreMovedItem(Item item) {
        if (movedItems == null) {
            return;
        }
        int count = item.getQuantity();
        // Walks the item's merged ids in order, taking units back from each until its quantity is
        // used up.
        for (int id : item.getMerged()) {
            if (count == 0) break;
            count = restoreItem(id, count);
        }
    }

    /**
     * Takes back at most what is stored for the id and returns the rest. For example, stored 2 and
     * count 5 set stored to 0 and return 3. An id never stored returns count unchanged.
     */
    private int restoreItem(int id, int count) {
        MovedItem movedItem = getMovedItem(id);
        if (movedItem != null) {
            int all = movedItem.stored;
            if (all >= count) {
                movedItem.addItem(-count);
                return 0;
            } else {
                movedItem.addItem(-all);
                return count - all;
            }
        }
        return count;
    }

    /**
     * Guava's find with a default returns the first entry with this id, or null.
     */
    private MovedItem getMovedItem(final int id) {
        return Iterables.find(movedItems, new Predicate<MovedItem>() {
            @Override
            public boolean apply(@Nullable MovedItem input) {
                return input.id == id;
            }
        }, null);
    }

    /**
     * For an id with no entry, the fallback MovedItem has stored 0, so the item counts as nothing
     * moved.
     */
    private int getMovedItem(Item item) {
        return References.orIfNull(
                getMovedItem(item.getId()),
                new MovedItem(0, 0))
                .stored;
    }

    private static class MovedItem {

        final int id;
        int stored;

        MovedItem(int id, int count) {
            this.id = id;
            this.stored = count;
        }

        /**
         * Negative counts take units back; the result never drops below 0.
         */
        public void addItem(int count) {
            this.stored += count;
            if (stored < 0) {
                stored = 0;
            }
        }
    }

    /**
     * A source with null or no tickets has its bill deleted on the server, with reason
     * MOVED_TO_TABLE.
     */
    private void clearTableIfNeeded(Order orderFrom) {
        if (orderFrom.getTickets() == null || orderFrom.getTickets().isEmpty()) {
            try {
                dataService.deleteBillDocumentWithReason(new DeleteBillDocumentWithReasonRequest(orderFrom.getBill_number(),
                        Order.DeleteReason.MOVED_TO_TABLE));
            } catch (ServiceException e) {
                throw new TemporaryRethrow(e);
            }
        }
    }

    /**
     * A sticky source table keeps its name. Otherwise, once the source order has no items, its
     * name passes to the destination if the destination exists, has a table number other than 0
     * and has no name of its own. In each of these cases the source name is then set to the empty
     * string. For example, a source named Terrace moved entirely to unnamed table 5 leaves table 5
     * named Terrace and the source blank.
     */
    private void setupTableNamesIfNeeded(Order orderFrom, Order orderTo) {
        TableProperty tableProperty;
        try {
            tableProperty = dataService.getTableProperty(orderFrom.getTable());
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }
        if (tableProperty.isSticky()) {
            return;
        }

        String fromTableName = tableProperty.getName();
        final boolean fromTableNameExists = fromTableName != null && !fromTableName.isEmpty();
        final boolean orderToExists = orderTo != null;
        final String toTableName;
        try {
            toTableName = orderToExists ? dataService.getTableName(orderTo.getTable()) : null;
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }
        final boolean toTableNameExists = toTableName != null && !toTableName.isEmpty();

        if (Order.hasNullOrNoItems(orderFrom)) {
            if (fromTableNameExists && orderToExists && !toTableNameExists && orderTo.getTable() != 0) {
                try {
                    dataService.setNameToTable(new SetNameToTableRequest(orderTo.getTable(), fromTableName));
                } catch (ServiceException e) {
                    throw new TemporaryRethrow(e);
                }
            }
            try {
                dataService.setNameToTable(new SetNameToTableRequest(orderFrom.getTable(), ""));
            } catch (ServiceException e) {
                throw new TemporaryRethrow(e);
            }
        }
    }
}
