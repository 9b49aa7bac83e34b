/*
 * Startup step that takes the Ektorp helper's CouchDB connector and requests compaction of the
 * database; any exception from the helper or connector propagates to the caller of accept.
 */
package com.zaldevik.fx.app.initialization.service.couch.optimization;

import com.zaldevik.bl.service.couch.CouchService;
import com.zaldevik.bl.service.couch.EktorpCouchHelper;
import com.zaldevik.fx.app.initialization.InitializationConsumer;

import org.ektorp.CouchDbConnector;

/**
 * On startup, ensures that database is optimized by compacting it.
 */
public class CompactDatabase implements InitializationConsumer<CouchService> {

  @Override
  public void accept(CouchService service) throws Exception {
    EktorpCouchHelper ektorpCouchHelper = service.getEktorpCouchHelper();
    CouchDbConnector dbConnector = ektorpCouchHelper.getDbConnector();
    dbConnector.compact();
  }
}
