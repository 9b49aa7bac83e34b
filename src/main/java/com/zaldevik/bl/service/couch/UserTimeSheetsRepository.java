/*
 * Reads time sheet documents through two CouchDB views in the time_sheets design document. Both
 * views match only documents whose _id starts with 'ts'.
 */
package com.zaldevik.bl.service.couch;

import com.zaldevik.bl.beans.UserTimeSheet;

import java.util.List;

import org.ektorp.CouchDbConnector;
import org.ektorp.support.CouchDbRepositorySupport;
import org.ektorp.support.View;

class UserTimeSheetsRepository extends CouchDbRepositorySupport<UserTimeSheet> {

    private static final String DESIGN_DOCUMENT_NAME = "time_sheets";

    UserTimeSheetsRepository(CouchDbConnector db) {

        super(UserTimeSheet.class, db, DESIGN_DOCUMENT_NAME);
    }

    /**
     * The map function emits the whole document as the row value, so includeDocs(false) still
     * returns full time sheets.
     */
    @View( name = "get_all_time_sheets", map = "function(doc) { if (doc._id.indexOf('ts') == 0) emit(doc._id, doc); }")
    public List<UserTimeSheet> getAllTimeSheets() {

        return db.queryView(createQuery("get_all_time_sheets").includeDocs(false), type);
    }

    /**
     * Rows are keyed by userId, so the query returns only sheets whose userId equals the given
     * number exactly.
     */
    @View( name = "get_user_time_sheets", map = "function(doc) { if (doc._id.indexOf('ts') == 0)  emit(doc.userId, doc); }")
    public List<UserTimeSheet> getUserTimeSheets(long userId) {

        return db.queryView(
                createQuery("get_user_time_sheets").includeDocs(false).key(userId),
                type);

    }

}
