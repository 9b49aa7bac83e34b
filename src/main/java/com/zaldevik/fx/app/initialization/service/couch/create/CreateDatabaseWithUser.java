/*
 * Startup step that applies the database settings through the Ektorp helper and creates the
 * service's database only when it is absent, so repeated startups leave an existing database in
 * place.
 */
package com.zaldevik.fx.app.initialization.service.couch.create;

import com.zaldevik.bl.service.couch.CouchService;
import com.zaldevik.bl.service.couch.EktorpCouchHelper;
import com.zaldevik.fx.app.initialization.InitializationConsumer;

public class CreateDatabaseWithUser implements InitializationConsumer<CouchService> {

  @Override
  public void accept(CouchService service) throws Exception {
    EktorpCouchHelper ektorpCouchHelper = service.getEktorpCouchHelper();
    ektorpCouchHelper.setupDatabaseSettings();
    if (!ektorpCouchHelper.checkIfDbExists(service.getDatabaseName())) {
      ektorpCouchHelper.createDatabase(service.getDatabaseName());
    }
  }
}
