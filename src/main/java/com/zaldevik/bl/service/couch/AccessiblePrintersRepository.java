/*
 * Couch repository for accessible printer documents, kept in the "printing" design document. Its
 * two views select documents whose _id starts with 'accessible_printer_' and key them by the
 * online field or by pcUUId, and the queries map the results to AccessiblePrinter.
 */
package com.zaldevik.bl.service.couch;

import com.zaldevik.bl.beans.AccessiblePrinter;

import java.util.List;

import org.ektorp.CouchDbConnector;
import org.ektorp.support.CouchDbRepositorySupport;
import org.ektorp.support.View;

/**
 * @see com.zaldevik.bl.service.DataService
 *
 */
class AccessiblePrintersRepository extends
        CouchDbRepositorySupport<AccessiblePrinter>
{
    private static final long serialVersionUID = 1L;

    /**
     * The views declared below are stored under this design document name.
     */
    private static final String DESIGN_DOCUMENT_NAME = "printing";

    // order printers by online status
    private static final String GET_ACCESSIBLE_PRINTERS_BY_ONLINE_NAME = "get_accessible_printers_by_online.1",

    GET_ACCESSIBLE_PRINTERS_BY_ONLINE_MAP = "function(doc) {"
            + "  if (doc && doc._id "
            + "     && doc._id.indexOf('accessible_printer_') === 0)"
            + "    emit(doc.online, doc);}";

    // order printers by pc UUID
    private static final String GET_ACCESSIBLE_PRINTERS_BY_PC_UUID_NAME =
            "get_accessible_printers_by_pc_uuid.1",
            GET_ACCESSIBLE_PRINTERS_BY_PC_UUID_MAP = "function(doc) {"
                    + "  if (doc && doc._id "
                    + "     && doc._id.indexOf('accessible_printer_') === 0)"
                    + "    emit(doc.pcUUId, doc);}";

    public AccessiblePrintersRepository(final CouchDbConnector db)
    {
        super(AccessiblePrinter.class, db, DESIGN_DOCUMENT_NAME);
    }

    @View(name = GET_ACCESSIBLE_PRINTERS_BY_ONLINE_NAME, map = GET_ACCESSIBLE_PRINTERS_BY_ONLINE_MAP)
    public List<AccessiblePrinter> getOnlineAccessiblePrinters()
    {
        // Only documents whose online field is exactly true match the key; other values are left
        // out. includeDocs makes the query fetch each full document.
        return db.queryView(
                createQuery(GET_ACCESSIBLE_PRINTERS_BY_ONLINE_NAME)
                        .includeDocs(true).key(true), type);
    }

    @View(name = GET_ACCESSIBLE_PRINTERS_BY_PC_UUID_NAME, map = GET_ACCESSIBLE_PRINTERS_BY_PC_UUID_MAP)
    public List<AccessiblePrinter> getAccessiblePrintersByPCUUId(final String pcUUId)
    {
        // Returns the printers whose pcUUId equals the given value, using the support class's key
        // query on the named view.
        return super.queryView(GET_ACCESSIBLE_PRINTERS_BY_PC_UUID_NAME, pcUUId);
    }

}
