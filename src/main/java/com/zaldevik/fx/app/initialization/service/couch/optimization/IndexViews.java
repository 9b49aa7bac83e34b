/*
 * Startup step that asks the Ektorp helper to build the index of each view it lists, passing the
 * design document and view names as reported.
 */
package com.zaldevik.fx.app.initialization.service.couch.optimization;

import com.zaldevik.bl.service.couch.CouchService;
import com.zaldevik.bl.service.couch.EktorpCouchHelper;
import com.zaldevik.fx.app.initialization.InitializationConsumer;

/**
 * This task optimizes views by precreating the index keys for all of them.
 */
public class IndexViews implements InitializationConsumer<CouchService> {
  @Override
  public void accept(CouchService input) throws Exception {
    EktorpCouchHelper ektorpCouchHelper = input.getEktorpCouchHelper();
    for (EktorpCouchHelper.ViewDefinition view : ektorpCouchHelper.getAllViews()) {
      // No deduplication here: a design document with three views gets three calls, one per view.
      ektorpCouchHelper.indexView(view.getDesignDocumentName(), view.getViewName());
    }
  }
}
