/*
 * Couch repository for CashDrawer documents, with an "all" view emitting every document whose _id
 * starts with 'cash_drawer', keyed by that _id.
 */
package com.zaldevik.bl.service.couch;

import com.zaldevik.bl.beans.CashDrawer;

import org.ektorp.CouchDbConnector;
import org.ektorp.support.CouchDbRepositorySupport;
import org.ektorp.support.View;

@View(name = "all", map = "function(doc) {" + "  if (doc && doc._id "
        + "     && doc._id.indexOf('cash_drawer') === 0)"
        + "    emit(doc._id, doc);}")
class CashDrawerRepository extends CouchDbRepositorySupport<CashDrawer>
{
    protected CashDrawerRepository(final CouchDbConnector dbConnector)
    {
        // No design document name is passed, so the support class picks its default.
        super(CashDrawer.class, dbConnector);
    }

}
