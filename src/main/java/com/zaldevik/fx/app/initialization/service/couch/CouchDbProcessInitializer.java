/*
 * Initializer declared to produce a Process for CouchDB, holding a supplier of the settings facade
 * and the names of a bin directory and the erl.exe Erlang executable.
 */
package com.zaldevik.fx.app.initialization.service.couch;

import com.zaldevik.bl.SettingsFacade;
import com.zaldevik.fx.app.initialization.Initializer;
import com.google.common.base.Supplier;

public class CouchDbProcessInitializer implements Initializer<Process> {

  private static final String COUCHDB_BIN_DIR_NAME = "bin";
  private static final String ERLANG_EXECUTABLE = "erl.exe";

  private final Supplier<SettingsFacade> settingsSupplier;

  public CouchDbProcessInitializer(Supplier<SettingsFacade> settingsSupplier) {
    this.settingsSupplier = settingsSupplier;
  }

  @Override
  public Process initialize() throws Exception {
    return null;
  }
}
