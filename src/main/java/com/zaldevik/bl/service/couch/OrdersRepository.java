/*
 * Reads and writes restaurant bill documents in CouchDB through the "bills" design document. Each
 * query method pairs with a JavaScript map function declared in a @View annotation, which selects
 * bills by bill_number and bill_status and keys them by waiter, table, bill number or update time.
 * Rows that carry whole documents are turned into Order objects by a private ObjectMapper, not by
 * the connector's own mapper. Writes store every order under the id "order" plus its bill number
 * and look up the current revision before an update, so that CouchDB accepts the new version.
 */
package com.zaldevik.bl.service.couch;

import com.zaldevik.bl.beans.BillStatus;
import com.zaldevik.bl.beans.Order;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ektorp.CouchDbConnector;
import org.ektorp.StreamingViewResult;
import org.ektorp.UpdateConflictException;
import org.ektorp.ViewQuery;
import org.ektorp.ViewResult;
import org.ektorp.support.CouchDbRepositorySupport;
import org.ektorp.support.View;

@SuppressWarnings("serial")
class OrdersRepository extends CouchDbRepositorySupport<Order> {

	/**
	 * Passed to the superclass and also written out as "_design/bills" on every hand-built query,
	 * so both must name the same design document.
	 */
	private static final String DESIGN_DOCUMENT_NAME = "bills";
	
	/**
	 * A waiterId equal to this value sends no key, so every live bill is returned whatever its
	 * waiter.
	 */
	public static final int NO_FILTER = 0;
	
	/**
	 * Used only to convert each row's emitted document, a JSON node, into an Order.
	 */
	private final ObjectMapper objectMapper = new ObjectMapper();
	
	OrdersRepository(CouchDbConnector db)
	{
		super(Order.class, db, DESIGN_DOCUMENT_NAME);		
		// Lets Jackson close any input stream it parses from once parsing ends.
		this.objectMapper.configure(JsonParser.Feature.AUTO_CLOSE_SOURCE, true);
	}

	/**
	 * Emits only LIVE bills that have both a bill number and tickets, keyed by waiter_id; this
	 * overload reads the whole view with no key.
	 */
	@View(name = "get_open_bills", map = "function(doc) { if (doc.bill_number && doc.tickets && doc.bill_status === 'LIVE') emit(doc.waiter_id, doc); }")
	public List<Order> getLiveOrders()
	{
		return queryView("get_open_bills");
	}


	/**
	 * The map function moves each finished bill's last_update_time back to midnight in the view
	 * server's time zone and emits 1, and the reduce adds those ones up, so with group(true) each
	 * row is one day and its bill count.
	 */
	@View(name="get_orders_count_per_day", 
			map="function(doc) {\n" + 
					"\tif(doc.bill_number && (doc.bill_status != 'LIVE')) {\n" + 
					"\t\tvar date = new Date(doc.last_update_time);\n" +
			        "\t\tdate.setHours(0);\n" + 
					"\t\tdate.setMinutes(0);\n" + 
			        "\t\tdate.setSeconds(0);\n" + 
			        "\t\tdate.setMilliseconds(0);\n" + 
		            " \t\temit(date.getTime(),1);\n" + 
					"\t}\n" + 
					"}", 
			reduce="function(key, values, rereduce) {\n" + 
					"  return sum(values);\n" + 
					"}")
	public Map<Long, Integer> getOrdersCountPerDay(long startDate, long endDate)
    {
    	// startKey and endKey are inclusive midnight timestamps in milliseconds, so the result
    	// holds one entry per day in that range that has at least one non-LIVE bill.
    	final ViewQuery viewQuery = createQuery("get_orders_count_per_day")
                .designDocId("_design/" + DESIGN_DOCUMENT_NAME)
                .startKey(startDate)
                .endKey(endDate)
				.reduce(true)
				.group(true);
        final ViewResult viewResult = db.queryView(viewQuery);
        Map<Long, Integer> result = new HashMap<>();
		for (ViewResult.Row row : viewResult.getRows()) {
        	// Key and value arrive as text and are parsed here; a day keyed 86400000 with three
        	// bills becomes the entry 86400000 → 3.
        	result.put(new Long(row.getKey()), new Integer(row.getValue()));
        }
        return result;
	}
	
	/**
	 * Emits LIVE bills keyed by table number; giving the same startKey and endKey selects every
	 * row for exactly one table.
	 */
	@View(name="by_table", map="function(doc) " + 
			"{if(doc.bill_number && doc.bill_status == 'LIVE')" + 
			"{emit(doc.table,doc);}}")
	public List<Order> getMultipleOrdersByTable(int tableNum)
	{
		final ViewQuery viewQuery = createQuery("by_table")
				.designDocId("_design/" + DESIGN_DOCUMENT_NAME)
				.startKey(tableNum)
				.endKey(tableNum);
		final ViewResult viewResult = db.queryView(viewQuery);
		final List<Order> result = new ArrayList<>();
		for (ViewResult.Row row : viewResult.getRows()) {
			result.add(objectMapper.convertValue(row.getValueAsNode(), Order.class));
		}
		return result;
	}
	
	/**
	 * Keys every bill by bill_number, whatever its status.
	 */
	@View(name="by_id", map="function(doc) {if(doc.bill_number){emit(doc.bill_number,doc);}}")
	public Order getOrderById(long id)
	{
		final ViewQuery viewQuery = createQuery("by_id")
				.designDocId("_design/" + DESIGN_DOCUMENT_NAME)
				.key(id);
		final ViewResult viewResult = db.queryView(viewQuery);
		// No match gives null; if several documents share a bill number, only the first row is
		// converted.
		if (viewResult.getRows().isEmpty()){
			return null;}
		return objectMapper.convertValue(viewResult.getRows().get(0).getValueAsNode(), Order.class);
	}

	/**
	 * Same view as the no-argument getLiveOrders, declared again on this overload.
	 */
	@View(name = "get_open_bills", map = "function(doc) { if (doc.bill_number && doc.tickets && doc.bill_status === 'LIVE') emit(doc.waiter_id, doc); }")
    public List<Order> getLiveOrders(final long waiterId) {
	    final ViewQuery viewQuery = createQuery("get_open_bills")
                .designDocId("_design/" + DESIGN_DOCUMENT_NAME);
	    if (waiterId != NO_FILTER) {
           // The waiter id is sent as a JSON string, so it matches only documents whose waiter_id
           // is stored as that string.
           viewQuery.key(String.valueOf(waiterId));
        }

        final ViewResult viewResult = db.queryView(viewQuery);
        final List<Order> result = new ArrayList<>();
        for (ViewResult.Row row : viewResult.getRows()) {
            result.add(objectMapper.convertValue(row.getValueAsNode(), Order.class));
        }
        return result;

    }

	/**
	 * Runs the same by_table query as getMultipleOrdersByTable but keeps only the first row, or
	 * returns null when the table has no live bill.
	 */
	public Order getOrderByTable(int tableNum) {
		final ViewQuery viewQuery = createQuery("by_table")
				.designDocId("_design/" + DESIGN_DOCUMENT_NAME)
				.startKey(tableNum)
				.endKey(tableNum);
		final ViewResult viewResult = db.queryView(viewQuery);
		if (viewResult.getRows().isEmpty()){
		    return null;}
		return objectMapper.convertValue(viewResult.getRows().get(0).getValueAsNode(), Order.class);
	}

	/**
	 * Emits non-LIVE bills keyed by last_update_time; this overload passes -1 for both skip and
	 * size.
	 */
	@View(name = "by_date", map = "function(doc) {var i,bill;if(doc.bill_number && doc.bill_status != 'LIVE'){emit(doc.last_update_time,doc);}}")
	public List<Order> getOrdersByPeriod(long startPeriod, long endPeriod) {
		return getOrdersByPeriod(startPeriod, endPeriod, -1, -1);
	}

	public List<Order> getOrdersByPeriod(long startPeriod, long endPeriod, int skip, int size) {
		final List<Order> orders = new ArrayList<>();
		// Both period bounds are inclusive; try-with-resources closes the streamed response on
		// every exit, including when an exception propagates.
		try(final StreamingViewResult stream = db.queryForStreamingView(createQuery("by_date").designDocId("_design/" + DESIGN_DOCUMENT_NAME).startKey(startPeriod).endKey(endPeriod).skip(skip).limit(size))) {
            for (ViewResult.Row row : stream) {
                try {
                    orders.add(objectMapper.convertValue(row.getValueAsNode(), Order.class));
                }
                catch (IllegalArgumentException iae) {
                    // convertValue reports a bad row as IllegalArgumentException, so a single
                    // malformed document is dropped and reading goes on.
                    log.warn("Skipping bill row " + row.getId() + " that could not be mapped to an order", iae);
                }
            }
		}
		// A row that fails JSON mapping is logged and skipped; other JSON mapping failures return the orders read so far
		catch (Exception ex) {
			if (!(ex.getCause() instanceof JsonMappingException)) {
				throw ex;
			}
		}
		return orders;
	}

    public void sendOrder(Order order) {
        // UNDO and RESOLVED_VOID orders are logged with their status, all others as a plain send;
        // the write below is the same for every status.
        if (order.getBill_status().equals(BillStatus.UNDO) || order.getBill_status().equals(BillStatus.RESOLVED_VOID)) {
            log.debug(order.getBill_status() + " order #" + order.getBill_number() + " on table #" + order.getTable());
        } else {
            log.debug("Sending order #" + order.getBill_number() + " on table #" + order.getTable());
        }
        // Bill 42 gets the id "order42", so repeated sends of one bill always land on the same
        // document.
        String id = "order" + order.getBill_number(); 
        order.setId(id);
        if (!db.contains(id)) {
            db.create(order);
        }
        else {
            // An update has to carry the stored revision, or CouchDB rejects it as a conflict.
            String currentRevision = db.getCurrentRevision(id);
            order.setRevision(currentRevision);
            try {
                db.update(order);
            }
            catch (UpdateConflictException uce) {
                //  we resolve update conflict by refreshing the revision and retry saving the document
                currentRevision = db.getCurrentRevision(id);
                order.setRevision(currentRevision);
                // Only one retry is made; a second conflict propagates to the caller.
                db.update(order);
            }
        }
    }

    public void deleteBillDocument(long billNumber) {
    	String id = "order" + billNumber;
    	// Loads the stored document so that remove has its current revision.
    	Order orderToDelete = get(id);
        remove(orderToDelete);
    }

    /**
     * Works like sendOrder but goes through the repository's update and has no retry when a
     * conflict occurs.
     */
    public void updateOrder(Order order) {
        //  update current order document
        String id = "order" + order.getBill_number(); 
        order.setId(id);
        if (db.contains(id)) {
            String oldOrderRevisionNumber = db.getCurrentRevision(id);
            order.setRevision(oldOrderRevisionNumber);
            update(order);
        }
        else {    //  order document is missing, create it
            db.create(order);
        }
    }


}
