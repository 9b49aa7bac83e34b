/*
 * Holds one order as a list of tickets of items, together with the order-level discount, bill
 * status, table, waiter, payments and a change history. The setters that take SettingsFacade add a
 * History entry (new value first, then old) only when the value actually changes, while the
 * protected JSON-annotated setters assign silently for Jackson. Totals are always derived from the
 * tickets: recalculateTotal sums ticket totals, applies the order discount through discountedPrice
 * and stores the result in both total and totalSent. Ticket status decides which tickets count as
 * sent, feed the merged all-items ticket, and sort first.
 */
package com.zaldevik.bl.beans;

import com.zaldevik.bl.FormatterUtils;
import com.zaldevik.bl.MenuUtilsFacade;
import com.zaldevik.bl.SettingsFacade;
import com.zaldevik.bl.beans.abstractions.RevisionedObject;
import com.zaldevik.bl.beans.courses.Course;
import com.zaldevik.bl.beans.courses.Courses;
import com.zaldevik.bl.util.reflect.Stub;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Unknown JSON properties are skipped, so payloads with extra fields still deserialize.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Order extends RevisionedObject implements Comparable<Order> {

	public static final String ID_PREFIX = "order";

	public static enum DeleteReason {
		RESOLVED_CONFLICT,
		MERGED_TO_TABLE,
		MOVED_TO_TABLE,
		USER_DELETE;
	}

	private long bill_number;
	public static int NO_CALL = 0;
	public static int CALL_WAITER = 1;
	public static int CALL_BILL = 2;
	private long waiter_id = User.EMPTY_USER_ID;
	private long creation_time;
	private long last_update_time;
	/**
	 * The discount reaches JSON only through the "discount" and "ext_discount" accessors below,
	 * which read and write this object.
	 */
	private transient Discounted discounted = new Discounted();
	private int likeDiscount;
	private BillStatus bill_status;
	private List<Ticket> tickets;
	private List<String> remarks;

	private String tableName;

	private Boolean _deleted = false;

	private List<History> history = new ArrayList<History>();

	// history entries made after this instance was created get the current waiter id
	private final long orderCreatedTime = System.currentTimeMillis();

	private Map<String, Long> paymentMethod;
	private String selfServiceTracker;
	private List<String> createdFromOrders = new ArrayList<String>();
	private Order.DeleteReason deleteReason;

	public int getCallWaiter() {
		return callWaiter;
	}

	public void setCallWaiter(int callWaiter) {
		this.callWaiter = callWaiter;
	}

	private int callWaiter = Order.NO_CALL;

	public Order() {
		tableName = "";
	}

	/**
	 * Tickets are deep-copied through the Ticket copy constructor, and remarks, history,
	 * createdFromOrders and paymentMethod go into new containers. The History entries themselves
	 * and courses are shared with the source. The deleted flag, delete reason and call state are
	 * not copied and keep their defaults.
	 */
	public Order(Order order) {
		bill_number = order.bill_number;
		table = order.table;
		total = order.total;
		totalSent = order.totalSent;
		waiter_id = order.waiter_id;
		creation_time = order.creation_time;
		last_update_time = order.last_update_time;
		// Copies the discount value into this instance's own Discounted instead of sharing the
		// source's object.
		discounted.setDiscount(order.discounted.getDiscount());
		likeDiscount = order.likeDiscount;
		bill_status = order.bill_status;
        userFriendlyNumber = order.getUserFriendlyNumber();

		tickets = new ArrayList<Ticket>();
		if (order.tickets != null) {
			for (Ticket ticket : order.tickets) {
				tickets.add(new Ticket(ticket));
			}
		}
		getHistory().addAll(order.getHistory());

		remarks = new ArrayList<String>();
		if (order.remarks != null) {
			remarks.addAll(order.remarks);
		}

		tableName = order.tableName;
		if (order.getCreatedFromOrders() != null) {
			getCreatedFromOrders().addAll(order.getCreatedFromOrders());
		}
		paymentMethod = order.paymentMethod == null ? null : new HashMap<String, Long>(order.paymentMethod);
		selfServiceTracker = order.selfServiceTracker;
		tip = order.tip;
		currency = order.currency;
		courses = order.courses;
	}

	@JsonIgnore
	public Comparator<Item> servingOrderComparator() {
		if (courses != null) {
			final Comparator<Course> courseComparator = courses.servingOrderComparator();
			return new Comparator<Item>() {
				@Override
				public int compare(Item o1, Item o2) {
					return courseComparator.compare(o1.getCourse(), o2.getCourse());
				}
			};
		}
		return Stub.of(Comparator.class);
	}

	/**
	 * Moves all items assigned to a seat greater than seatsCount to seat 0.
	 * @param seatsCount number of available seats
	 */
	public void moveExtraItemToAll(int seatsCount) {
		// Example: with seatsCount 4, an item on seat 5 is moved to seat 0 and an item on seat 4
		// stays where it is.
		for (Ticket ticket : getTickets()) {
			for (Item item : ticket.getItems()) {
				if (item.getSeat() > seatsCount) {
					item.setSeat(0);
				}
			}
		}
	}

	public void delete() {
		_deleted = true;
	}

	public Boolean get_deleted() {
		return _deleted;
	}

	@JsonIgnore
	public void organiseTickets(boolean groupBySeats, MenuUtilsFacade menuUtils) {
		Set<Ticket> ticketsToRemove = new HashSet<Ticket>();
		for (Ticket tick : tickets) {
			tick.organizeItems(groupBySeats, menuUtils);
			if (tick.getItems() == null || tick.getItems().isEmpty()) {
				ticketsToRemove.add(tick);
			}
		}
		if (!ticketsToRemove.isEmpty()) {
			tickets.removeAll(ticketsToRemove);
		}
	}

	public void setRemarks(List<String> remarks) {
		this.remarks = remarks;
	}

	public List<String> getRemarks() {
		// Created lazily so that callers can always add to the returned list.
		if (remarks == null) {
			remarks = new ArrayList<String>();
		}
		return remarks;
	}

	public long getBill_number() {
		return bill_number;
	}

	public void setBill_number(long bill_number) {
		this.bill_number = bill_number;
	}

	private int table;

	@JsonProperty("table")
	public int getTable() {
		return table;
	}

	@JsonProperty("table")
	protected void setJsonTable(int table) {
		this.table = table;
	}

	@JsonIgnore
	public void setTable(int table, SettingsFacade settings) {
		// History is written before the field changes so that the entry can still read the old
		// table.
		if (this.table != table) {
			getHistory().add(new History("table", String.valueOf(table), String.valueOf(this.table), settings));
			this.table = table;
		}
	}

	public Map<String, Long> getPaymentMethod() {
		return paymentMethod;
	}

	public void setPaymentMethod(Map<String, Long> paymentMethod) {
		this.paymentMethod = paymentMethod;
	}

	public long getPaymentTotal() {
		// Sums every payment amount. A null map gives 0.
		long paymentTotal = 0;
		if (paymentMethod != null) {
			for (Long payment : paymentMethod.values()) {
				paymentTotal += payment;
			}
		}
		return paymentTotal;
	}

	private long total;
	private long totalSent;

	public long getTotalWithTaxes(SettingsFacade settings) {
		// When the menu already includes tax, this is just getTotal. Otherwise each ticket's taxed
		// total is rounded on its own before the order discount is applied. Example: 1049.6 and
		// 500.4 round to 1050 and 500, giving 1550, and 10% off gives 1395.
		if (settings.isTaxIncludedInMenu()) {
			return getTotal(settings);
		} else {
			int result = 0;
			if (tickets != null) {
				for (Ticket tt : tickets) {
					result += Math.round(tt.getTotalWithTaxes(settings));
				}
			}
			return discountedPrice(result, discounted.getDiscount());
		}
	}

	public long getTotal(SettingsFacade settings) {
		recalculateTotal(settings);
		return total;
	}

	public String getSentTicketsTotal(SettingsFacade settings) {
		long sentTotal = getTotalSendedTicketsInt(true, true, settings);
		// Shows "Free" only when sent tickets exist and their total is 0. With no sent tickets,
		// the 0 is formatted as a price.
		return sentTotal == 0 && getSentTickets().size() > 0 ? String.valueOf("Free") : FormatterUtils.formatLongPriceCurr(sentTotal, settings);
	}

	@JsonIgnore
	public String getSentTicketsTotal(boolean includeDiscount, boolean includeTaxes, SettingsFacade settings) {
		long total = getTotalSendedTicketsInt(includeDiscount, includeTaxes, settings);
		return total == 0 && getSentTickets().size() > 0 ? String.valueOf("Free") : FormatterUtils.formatPrice(total);
	}

	@JsonIgnore
	public List<Ticket> getSentTickets() {
		// Returns a new list each call, so changing it does not change the order's tickets.
		List<Ticket> results = new ArrayList<Ticket>();
		if (tickets != null) {
			for (Ticket ticket : tickets) {
				if (TicketStatus.SENDED.equals(ticket.getTicketStatus())) {
					results.add(ticket);
				}
			}
		}
		return results;
	}

	public long getTotalSendedTicketsInt(SettingsFacade settings) {
		return getTotalSendedTicketsInt(true, true, settings);
	}

	/**
	 * Total stored by the last call to recalculateTotal.
	 * @return stored total
	 */
	@JsonProperty("totalSent")
	public long getTotalSent() {
		return totalSent;
	}

	@JsonProperty("totalSent")
	public void setTotalSent(long totalSent) {
		this.totalSent = totalSent;
	}

	public long getTotalSendedTicketsInt(boolean includeDiscount, boolean includeTaxes, SettingsFacade settings) {
		// Unlike getTotalWithTaxes, the doubles are summed unrounded and rounded once at the end.
		// Example: 333.4 + 333.4 = 666.8, which rounds to 667, and 10% off gives 600.3, which
		// rounds to 600.
		double total = 0;
		for (Ticket tt : getSentTickets()) {
			if (includeTaxes) {
				total += tt.getTotalWithTaxes(settings);
			} else {
				total += tt.getTotal(settings);
			}
		}
		return total == 0 ? 0 : (includeDiscount ? discountedPrice(Math.round(total), discounted.getDiscount()) : Math.round(total));
	}

	@JsonIgnore
	public String getTotalWithTaxDblString(SettingsFacade settings) {
		long total = 0;
		if (tickets != null) {
			for (Ticket tt : tickets) {
				total += Math.round(tt.getTotalWithTaxes(settings));
			}
		}
		total = discountedPrice(total, discounted.getDiscount());
		return total == 0 ? String.valueOf("Free") : FormatterUtils.formatLongPriceCurr(total, settings);
	}

	public void setTotal(int total) {
		this.total = total;
	}

	@JsonIgnore
	public void recalculateTotal(SettingsFacade settings) {
		total = 0;
		if (tickets != null) {
			for (Ticket tt : tickets) {
				total += tt.getTotal(settings);
			}
		}
		total = discountedPrice(total, discounted.getDiscount());
		totalSent = total;
	}

	@JsonIgnore
	public boolean isFullyDiscounted() {
		boolean fullyDiscounted = true;
		if (tickets != null) {
			for (Ticket tt : tickets) {
				for (Item item : tt.getItems()) {
					if (item.getDiscount() != 100) {
						fullyDiscounted = false;
						break;
					}
					if (!fullyDiscounted) {
						break;
					}
				}
			}
		} else {
			fullyDiscounted = false;
		}
		return fullyDiscounted;
	}

	@JsonIgnore
	public long getTotalNet() {
		long totalNet = 0;
		for (Ticket tt : tickets) {
			totalNet += tt.getTotalNet();
		}
		return totalNet;
	}

	public long getCreation_time() {
		return creation_time;
	}

	public void setCreation_time(long creation_time) {
		this.creation_time = creation_time;
	}

	public long getLast_update_time() {
		return last_update_time;
	}

	public void setLast_update_time(long last_update_time) {
		this.last_update_time = last_update_time;
	}

	@Deprecated
	@JsonProperty("discount")
	public int getJsonDiscount() {
		return discounted.getIntDiscount();
	}

	@Deprecated
	@JsonProperty("discount")
	protected void setJsonDiscount(int discount) {
		discounted.setIntDiscount(discount);
	}

	@JsonProperty("ext_discount")
	public double getDiscount() {
		return discounted.getDiscount();
	}

	@JsonProperty("ext_discount")
	public void setJsonExtDiscount(double discount) {
		discounted.setDiscount(discount);
	}

	public void setDiscount(double discount, SettingsFacade settings) {
		// After recording history, the total is recalculated so that total and totalSent reflect
		// the new discount at once.
		if (discounted.getDiscount() != discount) {
			getHistory().add(new History("discount", String.valueOf(discount), String.valueOf(discounted.getDiscount()), settings));
			discounted.setDiscount(discount);
			recalculateTotal(settings);
		}
	}

	public static Ticket createAllTicket(List<Ticket> tickets, MenuUtilsFacade menuUtils) {
		return createAllTicket(tickets, false, menuUtils);
	}

	public static Ticket createAllTicket(List<Ticket> tickets, boolean groupBySeats, MenuUtilsFacade menuUtils) {
		// Builds one SENDED ticket from copies of the items on all sent tickets, so organizing the
		// merged ticket leaves the source tickets unchanged.
		Ticket allTicket = new Ticket(SettingsFacade.ALL_TICKET_WAITER_ID);
		List<Item> allItems = new ArrayList<Item>();

		for (Ticket ticket : tickets) {
			if (TicketStatus.SENDED.equals(ticket.getTicketStatus())) {
				for (Item item : ticket.getItems()) {
					allItems.add(new Item(item));
				}
			}
		}
		allTicket.setTicketStatus(TicketStatus.SENDED);
		allTicket.setItems(allItems);
		allTicket.organizeItems(groupBySeats, menuUtils);
		return allTicket;
	}

	@JsonIgnore
	public static boolean hasNullOrNoItems(Order order) {
		// True for a null order, for null or empty tickets, and when every ticket has null or
		// empty items.
		if (order == null || order.getTickets() == null || order.getTickets().isEmpty()) {
			return true;
		}

		for (Ticket ticket : order.getTickets()) {
			if (ticket.getItems() != null && !ticket.getItems().isEmpty()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Determines if order has at least one free (discount 100) item.
	 *
	 * @param order order to be checked
	 * @return true if selected order has at least one free item
	 */
	@JsonIgnore
	public static boolean orderHasFreeItems(Order order) {
		// Needs a non-null order with non-null tickets and items.
		for (Ticket ticket : order.getTickets()) {
			for (Item item : ticket.getItems()) {
				if (item.getDiscount() == 100) {
					return true;
				}
			}
		}
		return false;
	}

	@JsonIgnore
	public static boolean orderHasDiscountedItems(Order order) {
		for (Ticket ticket : order.getTickets()) {
			for (Item item : ticket.getItems()) {
				// Any non-zero discount counts, including 100.
				if ((item.getDiscount() != null) && (item.getDiscount() != 0)) {
					return true;
				}
			}
		}
		return false;
	}

	@JsonProperty("bill_status")
	public BillStatus getBill_status() {
		return bill_status;
	}

	@JsonProperty("bill_status")
	protected void setJsonBill_status(BillStatus bill_status) {
		this.bill_status = bill_status;
	}

	@JsonIgnore
	public void setBill_status(BillStatus bill_status, SettingsFacade settings) {
		// Enum values are compared by identity, and the change is logged with both values as
		// strings.
		if (this.bill_status != bill_status) {
			getHistory().add(new History("bill_status", String.valueOf(bill_status), String.valueOf(this.bill_status), settings));
			this.bill_status = bill_status;
		}
	}

	/**
	 * Tickets with the same status compare equal. Otherwise a SENDED o2 sorts ahead of o1, which
	 * moves sent tickets to the front. A stable sort keeps the original order within each status.
	 */
	public static final Comparator<Ticket> TICKET_COMPARATOR = new Comparator<Ticket>() {

		@Override
		public int compare(Ticket o1, Ticket o2) {
			if (o1.getTicketStatus().equals(o2.getTicketStatus())) {
				return 0;
			} else if (TicketStatus.SENDED.equals(o2.getTicketStatus())) {
				return 1;
			} else {
				return -1;
			}
		}
	};

	public List<Ticket> getTickets() {
		return tickets;
	}

	public void setTickets(List<Ticket> tickets, SettingsFacade settings) {
		// Pushes the current like discount onto every item and then recalculates totals.
		// setJsonLikeDiscount does the same when tickets already exist, so items are covered
		// whichever is set first.
		this.tickets = tickets;
		if (tickets != null) {
			for (Ticket ticket : tickets) {
				if (ticket.getItems() != null) {
					for (Item item : ticket.getItems()) {
						item.setFacebookLikeDiscount(likeDiscount);
					}
				}
			}
		}
		recalculateTotal(settings);
	}

	public List<History> getHistory() {
		// Recreated if deserialization left history null.
		if (history == null) {
			history = new ArrayList<History>();
		}
		return history;
	}

	private void updateHistoryUser() {
		// Only entries created since this instance was constructed get the current waiter id;
		// older entries keep their user.
		for (History history : getHistory()) {
			if (history.timestamp >= orderCreatedTime) {
				history.userId = waiter_id;
			}
		}
	}

	@JsonProperty("waiter_id")
	public long getWaiter_id() {
		return waiter_id;
	}

	@JsonProperty("waiter_id")
	protected void setJsonWaiter_id(long id) {
		waiter_id = id;
	}

	@JsonIgnore
	public void setWaiter_id(long id, SettingsFacade settings) {
		// The new entry is added before waiter_id changes, and updateHistoryUser then stamps it
		// with the new id. The stamping runs even when the id is unchanged.
		if (waiter_id != id) {
			getHistory().add(new History("waiter_id", String.valueOf(id), String.valueOf(waiter_id), settings));
			waiter_id = id;
		}
		updateHistoryUser();
	}

	private Long userFriendlyNumber;

	public Long getUserFriendlyNumber() {
        return userFriendlyNumber;
    }

    public void setUserFriendlyNumber(Long userFriendlyNumber) {
        this.userFriendlyNumber = userFriendlyNumber;
    }
    
	@JsonProperty("likeDiscount")
	public int getLikeDiscount() {
		return likeDiscount;
	}

	@JsonProperty("likeDiscount")
	protected void setJsonLikeDiscount(int likeDiscount) {
		this.likeDiscount = likeDiscount;
		if (tickets == null) {
			return;
		}
		for (Ticket ticket : tickets) {
			if (ticket != null && ticket.getItems() != null) {
				for (Item item : ticket.getItems()) {
					item.setFacebookLikeDiscount(likeDiscount);
				}
			}
		}
	}

	@JsonIgnore
	public void setLikeDiscount(int likeDiscount, SettingsFacade settings) {
		// Logs history and updates items only when the value changes, and it does not recalculate
		// totals.
		if (this.likeDiscount != likeDiscount) {
			getHistory().add(new History("likeDiscount", String.valueOf(likeDiscount), String.valueOf(this.likeDiscount), settings));
			this.likeDiscount = likeDiscount;
			if (tickets == null) {
				return;
			}
			for (Ticket ticket : tickets) {
				if (ticket.getItems() == null) {
					continue;
				}
				for (Item item : ticket.getItems()) {
					item.setFacebookLikeDiscount(likeDiscount);
				}
			}
		}
	}

	/**
	 * <p>
	 * Discounts value with provided percents and returns updated value
	 * </p>
	 * <p>
	 * 1000 10% 900
	 * </p>
	 *
	 * @param total
	 * @param discount
	 * @return
	 */
	@JsonIgnore
	public static long discountedPrice(long total, double discount) {
		// Rounds half up through Math.round. Example: 999 at 12.5% gives 874.125, which rounds to
		// 874. A discount of 100 gives 0.
		return Math.round(total * (double)(100 - discount) / (double)100);
	}

	public DeleteReason getDeleteReason() {
		return deleteReason;
	}

	public void setDeleteReason(DeleteReason deleteReason) {
		this.deleteReason = deleteReason;
	}

	@JsonIgnore
	public void cleanUnsentTickets() {
		if (tickets == null) {
			return;
		}
		Iterator<Ticket> it = tickets.iterator();
		while (it.hasNext()) {
			Ticket ticket = it.next();
			if (!TicketStatus.SENDED.equals(ticket.getTicketStatus())) {
				it.remove();
			}
		}
	}

	@JsonIgnore
	public void cleanEmptyTickets() {
		if (tickets == null) {
			return;
		}

		Iterator<Ticket> it = tickets.iterator();
		while (it.hasNext()) {
			Ticket ticket = it.next();
			if (ticket.getItems() == null || ticket.getItems().isEmpty()) {
				it.remove();
			}
		}
	}

	@Override
	public int compareTo(Order o) {
		// The arguments are swapped, so orders with later update times sort first.
		return Long.compare(o.getLast_update_time(), getLast_update_time());
	}

	public List<String> getCreatedFromOrders() {
		return createdFromOrders;
	}

	public void setCreatedFromOrders(List<String> createdFromOrders) {
		this.createdFromOrders = createdFromOrders;
	}

	@JsonIgnore
	public HashMap<Double, Double> getVatByPercents(SettingsFacade settings) {
		HashMap<Double, Double> result = new HashMap<Double, Double>();
		for (Ticket t : tickets) {
			HashMap<Double, Double> resultForTicket = new HashMap<Double, Double>();
			for (Item item : t.getItems()) {
				Double itemVat = item.getItem().getVatOrZero();
				Double vatValue = resultForTicket.get(itemVat);
				vatValue = vatValue == null ? 0 : vatValue;
				vatValue += item.getTotalNoVatDbl(settings);
				resultForTicket.put(itemVat, vatValue);
			}
			for (Double key : resultForTicket.keySet()) {
				Double val = resultForTicket.get(key);
				val = val * (1 - t.getDiscount() / 100.0);
				Double existingVal = result.get(key);
				existingVal = existingVal == null ? 0 : existingVal;
				existingVal += val;
				result.put(key, existingVal);
			}
		}
		for (Double key : result.keySet()) {
			Double val = result.get(key);
			val = val * (1 - discounted.getDiscount() / 100);
			result.put(key, val);
		}
		return result;
	}

	@JsonIgnore
	public double getTotalyPayedVAT(SettingsFacade settings) {
		HashMap<Double, Double> vats = this.getVatByPercents(settings);
		double totalExTax = 0;
		for (double d : vats.values()) {
			totalExTax += d;
		}
		// The long total with taxes is divided by 100 before the summed pre-VAT values are
		// subtracted, so the difference is the VAT at that scale.
		double tax = getTotalWithTaxes(settings) / 100.0 - totalExTax;
		return tax;
	}

	public void organiseTicketsByTicketStatus() {
		// Sorts in place, so tickets must be a non-null, mutable list.
		Collections.sort(tickets, TICKET_COMPARATOR);
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		// Null is rejected. The no-arg constructor starts with an empty name.
		if (tableName == null) {
			throw new IllegalArgumentException("tableName == null");
		}
		this.tableName = tableName;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		if (tickets == null) {
			return "null tickets";
		}
		for (Ticket i : tickets) {
			builder.append(i.toString());
			builder.append('\n');
		}
		return builder.toString();
	}

	public int countOfOpenTickets() {
		int counter = 0;
		if (tickets == null) {
			return counter;
		}
		for (Ticket tick : tickets) {
			if (TicketStatus.OPEN.equals(tick.getTicketStatus())) {
				counter++;
			}
		}
		return counter;
	}

	/**
	 * @return returns the last ticket if it's open, otherwise returns null
	 */
	@JsonIgnore
	public Ticket getOpenTicket() {
		// Only the last ticket is checked, so an open ticket earlier in the list still yields
		// null.
		Ticket result = null;
		if (tickets != null && !tickets.isEmpty()) {
			Ticket lastTicket = tickets.get(tickets.size() - 1);
			if (TicketStatus.OPEN.equals(lastTicket.getTicketStatus())) {
				result = lastTicket;
			}
		}
		return result;
	}

	@JsonIgnore
	public void setIdToItems(boolean reset) {
		int id = 0;
		if (getTickets() == null) {
			return;
		}
		for (Ticket ticket : getTickets()) {
			for (Item item : ticket.getItems()) {
				if (!reset) {
					id++;
				}
				item.setId(id);
			}
		}
	}

	@JsonIgnore
	public Item getItemById(int id) {
		// Returns the first match, so after a reset getItemById(0) returns the first item.
		for (Ticket ticket : getTickets()) {
			for (Item item : ticket.getItems()) {
				if (item.getId() == id) {
					return item;
				}
			}
		}
		return null;
	}

	@JsonIgnore
	public Ticket getTicketByItemId(int id) {
		for (Ticket ticket : getTickets()) {
			for (Item item : ticket.getItems()) {
				if (item.getId() == id) {
					return ticket;
				}
			}
		}
		return null;
	}

	public String getSelfServiceTracker() {
		return selfServiceTracker;
	}

	public boolean hasOpenTickets() {
		for (Ticket ticket : tickets) {
			if (TicketStatus.OPEN.equals(ticket.getTicketStatus())) {
				return true;
			}
		}
		return false;
	}

	@JsonIgnore
	public int getCountMenuItem(MenuItem menuItem) {
		int count = 0;
		if (tickets != null) {
			boolean isFound = false;
			for (Ticket ticket : tickets) {
				if (TicketStatus.SENDED.equals(ticket.getTicketStatus())) {
					if (ticket.getItems() != null) {
						for (Item item : ticket.getItems()) {
							if (menuItem.getUuid().equals(item.getItem().getUuid())) {
								count += item.getQuantity();
							}
						}
					}
				}
			}
		}
		return count;
	}

	@JsonIgnore
	public static boolean hasOpenTickets(Order order) {
		return order != null && order.countOfOpenTickets() > 0;
	}

	@JsonIgnore
	public static boolean hasOpenTicketsOnly(Order order) {
		if (order == null) {
			return false;
		}
		// True only when the order has at least one ticket and every ticket is OPEN.
		int ticketsCount = order.tickets.size();
		return ticketsCount > 0 && order.countOfOpenTickets() == ticketsCount;
	}

	@JsonIgnore
	public static boolean couldProduceInactivityAlert(Order order) {
		if (order != null && order.getTickets() != null) {
			for (Ticket ticket : order.getTickets()) {
				if (TicketStatus.SENDED.equals(ticket.getTicketStatus())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The copy constructor copies tip and currency, and shares courses by reference.
	 */
	private long tip;
	private String currency;
	private Courses courses;

	public long getTip() {
		return tip;
	}

	public void setTip(long tip) {
		this.tip = tip;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	@JsonProperty("courses")
	public Courses getCourses() {
		return courses;
	}

	@JsonProperty("courses")
	public void setCourses(Courses courses) {
		this.courses = courses;
	}

}
