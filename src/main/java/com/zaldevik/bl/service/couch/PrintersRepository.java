/*
 * Loads Printer documents from the "printing" design document, which is shared with print jobs, so
 * both views pick out printers by the "printer_" prefix on _id. The class-level "all" view keys
 * printers by id for the superclass's whole-collection reads. The second view keys printers by
 * their name field, and the lookup method turns a name into the first match, or null.
 */
package com.zaldevik.bl.service.couch;

import com.zaldevik.bl.beans.Printer;

import java.util.List;

import org.ektorp.CouchDbConnector;
import org.ektorp.support.CouchDbRepositorySupport;
import org.ektorp.support.View;

@SuppressWarnings("serial")
@View(name = "all",  map = "function(doc) {" +
        "  if (doc && doc._id" +
        "      && doc._id.indexOf('printer_') === 0)" +
        "    emit(doc._id, doc);" +
        "}")
class PrintersRepository extends CouchDbRepositorySupport<Printer> {

    private static final long serialVersionUID = 1L;
    private static final String DESIGN_DOCUMENT_NAME = "printing";
    private static final String GET_PRINTER_BY_NAME_NAME = "get_printer_by_name.1";
    private static final String GET_PRINTER_BY_NAME_MAP =
            "function(doc) {" +
                    "  if (doc && doc._id" +
                    "      && doc._id.indexOf('printer_') === 0)" +
                    "    emit(doc.name, doc);" +
                    "}";


    PrintersRepository(CouchDbConnector db) {
        super(Printer.class, db, DESIGN_DOCUMENT_NAME);
    }

    @View(name = GET_PRINTER_BY_NAME_NAME, map = GET_PRINTER_BY_NAME_MAP)
    public Printer getPrinterByName(String printerName) {
        // Returns the printers whose name field equals printerName; when several share a name only
        // the first is used, and none gives null.
        List<Printer> printers = queryView(GET_PRINTER_BY_NAME_NAME, printerName);
        if (printers != null && !printers.isEmpty())
            return printers.get(0);
        return null;
    }


}
