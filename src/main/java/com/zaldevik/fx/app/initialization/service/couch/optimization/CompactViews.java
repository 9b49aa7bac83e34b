/*
 * Startup step that compacts views per design document, walking every view the Ektorp helper lists
 * and issuing at most one compaction per design document.
 */
package com.zaldevik.fx.app.initialization.service.couch.optimization;

import com.zaldevik.bl.service.couch.CouchService;
import com.zaldevik.bl.service.couch.EktorpCouchHelper;
import com.zaldevik.fx.app.initialization.InitializationConsumer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.ektorp.CouchDbConnector;

public class CompactViews implements InitializationConsumer<CouchService> {
  @Override
  public void accept(CouchService service) throws Exception {
    EktorpCouchHelper ektorpCouchHelper = service.getEktorpCouchHelper();
    CouchDbConnector dbConnector = ektorpCouchHelper.getDbConnector();
    List<EktorpCouchHelper.ViewDefinition> views = ektorpCouchHelper.getAllViews();
    Set<String> visitedNames = new HashSet<>();
    for (EktorpCouchHelper.ViewDefinition viewDefinition : views) {
      String documentName = viewDefinition.getDesignDocumentName();
      // add returns false for a name already seen, so several views share one call; e.g.
      // "_design/orders" with views byDate and byTable gives a single compactViews("orders"), the
      // prefix being stripped for the connector.
      if (visitedNames.add(documentName)) {
        dbConnector.compactViews(documentName.replace("_design/", ""));
      }
    }
  }
}
