/*
 * Reads, from the "moves" design document, the ids of live order documents created from a given
 * order. The view emits one row for each source-order id listed in createdFromOrders, and its
 * value is the id of the emitting order.
 */
package com.zaldevik.bl.service.couch;

import java.util.ArrayList;
import java.util.List;

import org.ektorp.CouchDbConnector;
import org.ektorp.ViewQuery;
import org.ektorp.ViewResult;
import org.ektorp.support.CouchDbRepositorySupport;
import org.ektorp.support.View;

@SuppressWarnings({"UnusedDeclaration", "SameParameterValue"})
class MovesRepository extends CouchDbRepositorySupport<String> {

    public final static String MOVES_DESIGN_DOCUMENT_NAME = "moves";
    public final static String MOVES_OPEN_BILL_MOVES_VIEW_NAME = "get_open_bill_moves";



    MovesRepository(CouchDbConnector db) {
        super(String.class, db, MOVES_DESIGN_DOCUMENT_NAME);
    }

    // The map function keeps only documents whose id starts with "order", whose bill_status is
    // LIVE and whose createdFromOrders list is non-empty.
    @View(name = MOVES_OPEN_BILL_MOVES_VIEW_NAME, map = "function(doc) {\n" +
            "  if ( doc._id.indexOf('order') == 0 && doc.createdFromOrders != null && " +
            "doc.createdFromOrders.length > 0 && doc.bill_status === 'LIVE' ) {\n" +
            "    for (var i in doc.createdFromOrders ) {\n" +
            "      emit(doc.createdFromOrders[i], doc._id);\n    }\n  }\n}")
    public List<String> getMovesForOrder(String orderId)
    {
        // Equal start and end keys select the rows for exactly this order id, and each row's value
        // is the id of the document that emitted it.
        ViewQuery viewQuery = new ViewQuery().startKey(orderId).endKey(orderId)
                .designDocId("_design/"+MOVES_DESIGN_DOCUMENT_NAME).viewName(MOVES_OPEN_BILL_MOVES_VIEW_NAME);
        ViewResult viewResult = db.queryView(viewQuery);
        List<String> result = new ArrayList<String>();

        for (ViewResult.Row row : viewResult.getRows()) {
            result.add(row.getValue());
        }

        return result;
    }

}
