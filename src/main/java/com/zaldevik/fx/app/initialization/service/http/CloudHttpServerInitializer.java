/*
 * Startup step that, only for a local configuration, creates and starts the cloud login server
 * with the login service and key store from their suppliers. For a remote configuration nothing
 * happens and neither supplier is queried.
 */
package com.zaldevik.fx.app.initialization.service.http;

import com.zaldevik.bl.serialization.Serialization;
import com.zaldevik.bl.service.cloud.CloudLoginService;
import com.zaldevik.cloud.http.endpoints.HardcodedCloudServiceEndpoints;
import com.zaldevik.fx.app.initialization.InitializationConsumer;
import com.zaldevik.login.http.server.CloudServerFactory;
import com.google.common.base.Supplier;

import java.security.KeyStore;

public class CloudHttpServerInitializer implements InitializationConsumer<ServiceHttpConfiguration> {

  private final Supplier<CloudLoginService> cloudLoginServiceSupplier;
  private final Supplier<KeyStore> keyStoreSupplier;
  private final Serialization serialization;

  public CloudHttpServerInitializer(Supplier<CloudLoginService> cloudLoginServiceSupplier,
                                    Supplier<KeyStore> keyStoreSupplier,
                                    Serialization serialization) {
    this.cloudLoginServiceSupplier = cloudLoginServiceSupplier;
    this.keyStoreSupplier = keyStoreSupplier;
    this.serialization = serialization;
  }

  @Override
  public void accept(ServiceHttpConfiguration input) throws Exception {
    if (input.isLocal()) {
      // Listens on every interface at one port above the configured one, e.g. 8443 gives 8444, so
      // it does not collide with the server HttpServerInitializer opens on the configured port
      // itself.
      new CloudServerFactory(cloudLoginServiceSupplier.get(), "0.0.0.0", input.getPort() + 1, serialization, keyStoreSupplier.get(), new HardcodedCloudServiceEndpoints(), null).newServer().start();
    }
  }
}
