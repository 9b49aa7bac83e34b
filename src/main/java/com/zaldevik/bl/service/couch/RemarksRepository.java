/*
 * Keeps one shared list of default remarks in a CouchDB document with id def_remarks. Saving
 * replaces the whole list. Reading returns an empty list while that document does not exist.
 */
package com.zaldevik.bl.service.couch;

import com.zaldevik.bl.beans.Remark;
import com.zaldevik.bl.beans.RemarksDocument;

import java.util.ArrayList;
import java.util.List;

import org.ektorp.CouchDbConnector;
import org.ektorp.DocumentNotFoundException;
import org.ektorp.support.CouchDbRepositorySupport;

class RemarksRepository extends CouchDbRepositorySupport<Remark> {

    private static final String DESIGN_DOC_NAME = "remark";

    RemarksRepository(CouchDbConnector db) {
        super(Remark.class, db, DESIGN_DOC_NAME);
    }

    public void updateRemarks(List<Remark> remarks) {

        try {
            // The stored document is fetched first so the update carries its current revision. A
            // missing document falls through to the create branch instead.
            RemarksDocument defRemarksDocument = db.get(RemarksDocument.class, "def_remarks");
            defRemarksDocument.setRemarks(remarks);
            db.update(defRemarksDocument);
        } catch (DocumentNotFoundException e) {
            RemarksDocument defRemarksDocument = new RemarksDocument();
            defRemarksDocument.setRemarks(remarks);
            db.create(defRemarksDocument);
        }
    }

    public List<Remark> getDefaultRemarks() {

        List<Remark> remarks;
        try {
            RemarksDocument defRemarksDocument = db.get(RemarksDocument.class, "def_remarks");
            remarks = defRemarksDocument.getRemarks();
        } catch (DocumentNotFoundException e) {
            // This is a new empty list and is not stored, so the document is created only by the
            // first updateRemarks call.
            remarks = new ArrayList<>();
        }

        return remarks;
    }

}
