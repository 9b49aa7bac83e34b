/*
 * Builds the CouchService that later startup steps receive. initialize first obtains the cloud
 * service, then has native access set up the CouchDB admin party and start CouchDB, and only then
 * creates the service through CouchServiceFactory, so the server is already started when the
 * factory runs. Host, port and stream backlog size come from CouchSettings, the settings facade
 * from its supplier, and the database name from the cloud service.
 */
package com.zaldevik.fx.app.initialization.service.couch;

import com.zaldevik.bl.ResourcesFacade;
import com.zaldevik.bl.SettingsFacade;
import com.zaldevik.bl.serialization.Serialization;
import com.zaldevik.bl.service.cloud.CloudService;
import com.zaldevik.bl.service.couch.CouchService;
import com.zaldevik.bl.service.couch.CouchServiceFactory;
import com.zaldevik.bl.util.time.TimeProvider;
import com.zaldevik.fx.app.initialization.Initializer;
import com.zaldevik.fx.app.native_access.NativeAccess;
import com.zaldevik.fx.app.settings.initialization.CouchSettings;
import com.google.common.base.Supplier;

public class CouchServiceInitializer implements Initializer<CouchService> {

  private final Supplier<SettingsFacade> settingsSupplier;
  private final Supplier<CloudService> cloudServiceSupplier;
  private final ResourcesFacade resources;
  private final NativeAccess nativeAccess;
  private final CouchSettings couchSettings;
  private final Serialization serialization;
  private final TimeProvider timeProvider;

  /**
   * Only stores the collaborators; neither supplier is queried until initialize runs, so their
   * values are read at startup time and not at construction.
   */
  public CouchServiceInitializer(Supplier<SettingsFacade> settingsSupplier,
                                 Supplier<CloudService> cloudServiceSupplier,
                                 ResourcesFacade resources,
                                 NativeAccess nativeAccess,
                                 CouchSettings couchSettings,
                                 Serialization serialization,
                                 TimeProvider timeProvider) {
    this.cloudServiceSupplier = cloudServiceSupplier;
    this.resources = resources;
    this.nativeAccess = nativeAccess;
    this.couchSettings = couchSettings;
    this.settingsSupplier = settingsSupplier;
    this.serialization = serialization;
    this.timeProvider = timeProvider;
  }

  @Override
  public CouchService initialize() throws Exception {
    // Fetched before CouchDB is touched, so a failure in this supplier aborts initialize before
    // any native call; its database name becomes the database of the created service.
    CloudService cloudService = cloudServiceSupplier.get();
    nativeAccess.ensureCouchAdminParty();
    nativeAccess.startCouch();
    return new CouchServiceFactory(
        couchSettings.getHostname(),
        couchSettings.getPort(),
        settingsSupplier.get(),
        resources,
        serialization,
        couchSettings.getStreamBacklogSize(),
        timeProvider,
        cloudService.getDatabaseName()
    ).newInstance();
  }
}
