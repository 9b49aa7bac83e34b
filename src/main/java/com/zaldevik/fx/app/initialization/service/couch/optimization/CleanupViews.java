/*
 * Startup step that asks the CouchDB connector of the service's Ektorp helper to clean up views;
 * it keeps no state between calls.
 */
package com.zaldevik.fx.app.initialization.service.couch.optimization;

import com.zaldevik.bl.service.couch.CouchService;
import com.zaldevik.fx.app.initialization.InitializationConsumer;

/**
 * This task cleans up unused views.
 */
public class CleanupViews implements InitializationConsumer<CouchService> {
  @Override
  public void accept(CouchService service) throws Exception {
    service.getEktorpCouchHelper().getDbConnector().cleanupViews();
  }
}
