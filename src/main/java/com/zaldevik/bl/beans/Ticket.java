package com.zaldevik.bl.beans;

import com.zaldevik.bl.FormatterUtils;
import com.zaldevik.bl.MenuUtilsFacade;
import com.zaldevik.bl.ResourcesFacade;
import com.zaldevik.bl.SettingsFacade;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * A ticket is one order round at a table: its items, remarks, waiter and status, with an optional
 * percentage discount from Discounted. Natural ordering is newest first by time. Unknown JSON
 * fields are ignored, so newer payloads still deserialize.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Ticket extends Discounted implements Comparable<Ticket> {
    private List<String> remark;
    private long time;

    /**
     * Gets the waiter name by a given ticket.
     *
     * @param currentTicket the current ticket
     * @param users         the users
     * @param resources     the resources
     * @return the waiter name by ticket
     */
    public static String getWaiterNameByTicket(Ticket currentTicket, List<User> users, ResourcesFacade resources) {
        // Long.MIN_VALUE and any id in User.EMPTY_USERS_IDS (currently -1, also the field default)
        // mean no waiter, and both yield an empty string rather than the not-found text.
        if (currentTicket.getWaiterId() == SettingsFacade.ALL_TICKET_WAITER_ID) {
            return "";
        }

        long waiterId = currentTicket.getWaiterId();
        if (User.EMPTY_USERS_IDS.contains(waiterId)) {
            return "";
        }

        User user = User.findUserById(users, currentTicket.getWaiterId());
        if (user != null) {
            return user.getName();
        } else {
            // Reached only for a real waiter id that has no entry in users, for example a user
            // that is no longer in the loaded list.
            return resources.getResources().getString("tbl_tables_user_notfound");
        }
    }

    /**
     * Find last user name in tickets.
     *
     * @param tickets the tickets
     * @param users   the users
     * @return the last username in the ticket.
     */
    public static String findLastUserNameInTickets(List<Ticket> tickets, List<User> users) {
        // Walks backwards from the newest ticket and returns the first waiter whose ticket is
        // SENDED or has been moved. Tickets whose waiter is not in users are skipped. Returns null
        // for a null list, an empty list, or when no ticket qualifies.
        User u;
        String userName = null;
        if (tickets == null) {
            return null;
        }
        // Starting the iterator at size() positions it after the last element, so previous()
        // yields tickets from last to first.
        ListIterator<Ticket> rit = tickets.listIterator(tickets.size());
        while (rit.hasPrevious()) {
            Ticket ticket = rit.previous();
            u = User.findUserById(users, ticket.getWaiterId());
            if (u == null) {
                continue;
            }

            if (TicketStatus.SENDED.equals(ticket.getTicketStatus())) {
                userName = u.getName();
                break;
            } else {
                //Ticket is opened or closed.
                if (ticket.getMovedBy() != null) {
                    //Ticket is moved
                    userName = u.getName();
                    break;
                }
                //Ticket is opened or closed and not moved. Look further down the tickets for control.

            }
        }
        return userName;
    }

    /**
     * A ticket built without a waiter counts as having no waiter.
     */
    private long waiterId = User.EMPTY_USER_ID;
    private TicketStatus ticketStatus = TicketStatus.OPEN;
    private List<Item> items;

    /**
     * Zero means the ticket was not moved. It is copied and compared as a plain table id.
     */
    private int movedFrom; // If > 0, this specifies which tableId this ticket is coming from.
    private String movedBy;

    /**
     * Instantiates a new ticket.
     */
    public Ticket() {
        // Both lists start non-null, so setRemark(null) and setItems(null) can clear them instead
        // of storing null.
        remark = new ArrayList<>();
        items = new ArrayList<>();
    }

    /**
     * Instantiates a new ticket with provided wait id.
     *
     * @param waiterId ID of the waiter
     */
    public Ticket(long waiterId) {
        this();
        this.waiterId = waiterId;
    }

    /**
     * Instantiates a new ticket based on another ticket.
     *
     * @param ticket the other ticket
     */
    public Ticket(Ticket ticket) {
        this();
        if (ticket.getRemark() != null) {
            for (String rem : ticket.getRemark()) {
                remark.add(rem);
            }
        }
        setDiscount(ticket.getDiscount());
        time = ticket.getTime();
        ticketStatus = ticket.getTicketStatus();
        waiterId = ticket.getWaiterId();
        // ticket.items is read directly without a null check, so a source whose items were nulled
        // externally throws here.
        for (Item item : ticket.items) {
            items.add(new Item(item));
        }
        movedFrom = ticket.movedFrom;
        movedBy = ticket.movedBy;
    }

    /**
     * Gets the remark string list of this ticket.
     *
     * @return the remark string list of this ticket
     */
    public List<String> getRemark() {
        return remark;
    }

    /**
     * Sets the remark string list of this ticket.
     *
     * @param remark string list of remarks
     */
    public void setRemark(List<String> remark) {
        if (remark != null) {
            // The caller's list is stored by reference, so later changes to it show up in this
            // ticket.
            this.remark = remark;
        } else {
            // A null argument clears the current list in place, which also empties any list a
            // caller received earlier from the getter.
            this.remark.clear();
        }
    }

    /**
     * Gets the time of placing the order.
     *
     * @return the time
     */
    public long getTime() {
        return time;
    }

    /**
     * Sets the time of placing the order.
     *
     * @param time the new time of placing the order.
     */
    public void setTime(long time) {
        this.time = time;
    }

    /**
     * Gets an in-order list of items in this ticket.
     *
     * @return the items
     */
    public List<Item> getItems() {
        return items;
    }

    /**
     * Sets the items.
     *
     * @param items the new items
     */
    public void setItems(List<Item> items) {
        if (items != null) {
            this.items = items;
        } else {
            this.items.clear();
        }
    }

    /**
     * @param settings the settings to compute the total of item taxes with.
     * @return the total count of total prices braced by items in this ticket
     * with included taxes and discounts taken into account.
     */
    @JsonIgnoreProperties
    public double getTotalWithTaxes(SettingsFacade settings) {
        return getTotal(true, settings);
    }

    /**
     * Gets total of this ticket.
     *
     * @param settings the settings facade
     * @return the total
     */
    public double getTotal(SettingsFacade settings) {
        return getTotal(false, settings);
    }

    /**
     * Gets total of this ticket.
     *
     * @param include_tax if the total should account taxes
     * @param settings    the settings facade
     * @return the total of this ticket
     */
    public double getTotal(boolean include_tax, SettingsFacade settings) {
        // The item totals are summed first and the discount is applied once to the sum. For
        // example, items 1000 + 500 with a 10 percent discount give 1500 * 90 / 100 = 1350.
        double result = 0;
        if (items != null) {
            for (Item item : items) {
                if (!include_tax) {
                    result += item.getTotal();
                } else {
                    result += item.getTotalWithTax(settings);
                }
            }
        }
        return result * (100.0 - getDiscount()) / 100.0;
    }

    /**
     * Gets the identifier of waiter who created this ticket.
     *
     * @return the waiter id
     */
    public long getWaiterId() {
        return waiterId;
    }

    /**
     * Sets the identifier of waiter who created this ticket.
     *
     * @param waiterId the new waiter id
     */
    public void setWaiterId(long waiterId) {
        this.waiterId = waiterId;
    }

    /**
     * Gets the string representation of the total of this ticket.
     *
     * @return the total as string or "Free" if the total is 0.
     */
    @SuppressWarnings("unused")
    @Deprecated
    public String getTotalDblString() {
        // Summed into an int, so each double item total is truncated on every +=. The final
        // division by 100 treats the totals as minor currency units, for example 1250 becomes
        // 12.50.
        int result = 0;
        if (items != null) {
            for (Item item : items) {
                result += item.getTotal();
            }
        }
        return result == 0 ? "Free" : FormatterUtils.formatPrice(result * (100.0 - getDiscount()) / 100.0 / 100.0);
    }

    /**
     * Gets the total of this ticket with discount applied.
     *
     * @return rounded total with discounts applied.
     */
    public long getTotalPure() {
        // Uses the same int accumulation, then rounds the discounted result. For example, 999 with
        // a 15 percent discount gives 849.15, which returns 849.
        int result = 0;
        if (items != null) {
            for (Item item : items) {
                result += item.getTotal();
            }
        }
        return Math.round(result * (100.0 - getDiscount()) / 100.0);
    }

    /**
     * Gets the total of this ticket, not accounting taxes or discounts.
     *
     * @return total of this ticket, not accounting taxes or discounts.
     */
    public long getTotalNet() {
        // Adds up the per-item net totals with no discount applied.
        int result = 0;
        if (items != null) {
            for (Item item : items) {
                result += item.getTotalNet();
            }
        }
        return result;
    }

    /**
     * Gets the ticket status.
     *
     * @return the ticket status
     */
    public TicketStatus getTicketStatus() {
        return ticketStatus;
    }

    /**
     * Sets the ticket status.
     *
     * @param ticketStatus the new ticket status
     */
    public void setTicketStatus(TicketStatus ticketStatus) {
        this.ticketStatus = ticketStatus;
    }

    /**
     * Gets the identifier of table this ticket was moved from.
     *
     * @return identifier of table this ticket was moved from or zero if it wasn't moved.
     */
    public int getMovedFrom() {
        return movedFrom;
    }

    /**
     * Sets the identifier of table this ticket was moved from.
     *
     * @param movedFrom the table the ticket was moved from.
     */
    public void setMovedFrom(int movedFrom) {
        this.movedFrom = movedFrom;
    }

    /**
     * Gets name of user who moved the ticket.
     *
     * @return username of the user who moved the ticket
     */
    public String getMovedBy() {
        return movedBy;
    }

    /**
     * Sets the name of user who moved the ticket
     *
     * @param movedBy the new username of the user who moved the ticket
     */
    public void setMovedBy(String movedBy) {
        this.movedBy = movedBy;
    }

    /**
     * Internal function for grouping items by MenuItem IDs.
     */
    private void groupItems() {
        Set<Item> keys = new HashSet<>();
        for (Item item : items) {
            // The flags must be set before the HashSet is filled, because hashing and equality
            // depend on them. They are reset at the end so normal equality applies again.
            item.setUseCustomEquals(true);
            item.setUseSeatGroup(true);
        }
        keys.addAll(items);
        for (Item key : keys) {
            // The key is one of the items themselves. Its own merged entries are added to itself
            // as well, and its quantity is overwritten with the group sum.
            Integer[] count = {0};
            for (Item item : items) {
                if (item.equals(key)) {
                    key.getMerged().addAll(item.getMerged());
                    count[0] += item.getQuantity();
                }
            }
            key.setQuantity(count[0]);
        }
        items.clear();
        for (Item item : keys) {
            if (item.getQuantity() > 0) {
                items.add(item);
            }
        }
        for (Item item : items) {
            item.setUseCustomEquals(false);
            item.setUseSeatGroup(false);
        }
    }

    /**
     * Internal function for sorting items by menu id's and seats.
     *
     * @param groupBySeats if the sorting should account seat groups.
     * @param menuUtils    the menu utils
     */
    private void sortItems(boolean groupBySeats, MenuUtilsFacade menuUtils) {
        Collections.sort(items, menuUtils.getMenuItemsComparator(groupBySeats));
    }

    /**
     * Organize items by grouping items by ids and sorting items by menu id and seats.
     *
     * @param groupBySeats if the sorting should account seat groups.
     * @param menuUtils    the menu utils
     */
    public void organizeItems(boolean groupBySeats, MenuUtilsFacade menuUtils) {
        // Sorting must run after grouping, because grouping rebuilds the list in hash order.
        groupItems();
        sortItems(groupBySeats, menuUtils);
    }

    @Override
    public int compareTo(Ticket o) {
        // The arguments are reversed, so later times sort first.
        return Long.compare(o.getTime(), getTime());
    }

    /**
     * Compares only header fields: waiter, movedFrom, discount, time and status. Items, remarks
     * and movedBy are ignored, so tickets with different contents can be equal. hashCode uses the
     * same fields.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Ticket) {
            Ticket o = (Ticket) obj;
            if (o.getWaiterId() == waiterId &&
                    o.getMovedFrom() == getMovedFrom() &&
                    o.getDiscount().equals(getDiscount()) &&
                    o.getTime() == time &&
                    (o.getTicketStatus() == ticketStatus ||
                    (o.getTicketStatus() != null && ticketStatus != null &&
                            o.getTicketStatus().equals(ticketStatus)))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Rounding the discount keeps the hash consistent with equals, because equal discounts
        // always round to the same int.
        int result = (int) Math.round(getDiscount());
        result = 31 * result + (int) (time ^ (time >>> 32));
        result = 31 * result + (int) (waiterId ^ (waiterId >>> 32));
        result = 31 * result + (ticketStatus != null ? ticketStatus.hashCode() : 0);
        result = 31 * result + movedFrom;
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (Item i : items) {
            builder.append(i.toString());
        }
        return builder.toString();
    }
}
