/*
 * Starts the service HTTP server when the configuration is local and does nothing otherwise. The
 * server publishes the bundle's data service through a reflecting function repository, together
 * with its event stream and streaming endpoint, using the key store, the cloud service and the
 * client limit from the service configuration. The data service is wrapped so that getServerPin
 * asks the server for a new pin, which needs the server while the server itself is built from that
 * repository.
 */
package com.zaldevik.fx.app.initialization.service.http;

import com.zaldevik.bl.beans.service.ServiceConfiguration;
import com.zaldevik.bl.http.server.ServerFunctionRepository;
import com.zaldevik.bl.service.DelegateDataService;
import com.zaldevik.bl.service.ServiceBundle;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.cloud.CloudService;
import com.zaldevik.bl.service.http.server.ServiceHttpServer;
import com.zaldevik.bl.service.http.server.ServiceHttpServerFactory;
import com.zaldevik.bl.service.http.server.functions.ServerFunctionRepositoryFactory;
import com.zaldevik.bl.service.http.server.jetty.JettyServiceHttpServerFactory;
import com.zaldevik.bl.util.reflect.Stub;
import com.zaldevik.bl.util.time.TimeProvider;
import com.zaldevik.fx.app.initialization.InitializationConsumer;
import com.google.common.base.Supplier;

import java.security.KeyStore;
import java.security.cert.CertificateEncodingException;
import java.util.concurrent.atomic.AtomicReference;

public class HttpServerInitializer implements InitializationConsumer<ServiceHttpConfiguration> {

  private final Supplier<? extends ServiceBundle> serviceBundleSupplier;
  private final Supplier<KeyStore> keyStoreSupplier;
  private final Supplier<CloudService> restaurantCloudServiceSupplier;
  private final Supplier<ServiceConfiguration> serviceConfigurationSupplier;

  public HttpServerInitializer(Supplier<? extends ServiceBundle> serviceBundleSupplier,
                               Supplier<KeyStore> keyStoreSupplier,
                               Supplier<CloudService> restaurantCloudServiceSupplier,
                               Supplier<ServiceConfiguration> serviceConfigurationSupplier) {
    this.serviceBundleSupplier = serviceBundleSupplier;
    this.keyStoreSupplier = keyStoreSupplier;
    this.restaurantCloudServiceSupplier = restaurantCloudServiceSupplier;
    this.serviceConfigurationSupplier = serviceConfigurationSupplier;
  }

  @Override
  public void accept(ServiceHttpConfiguration configuration) throws Exception {
    if (configuration.isLocal()) {
      ServiceBundle serviceBundle = serviceBundleSupplier.get();
      KeyStore keyStore = keyStoreSupplier.get();
      CloudService restaurantCloudService = restaurantCloudServiceSupplier.get();
      ServiceConfiguration serviceConfiguration = serviceConfigurationSupplier.get();
      TimeProvider timeProvider = TimeProvider.SYSTEM;

      // Breaks the cycle between repository and server: it holds a stub until the real server
      // exists, so a pin request before the set below reaches the stub.
      final AtomicReference<ServiceHttpServer> httpServerRef = new AtomicReference<>(Stub.of(ServiceHttpServer.class));
      ServerFunctionRepository serverFunctionRepository = ServerFunctionRepositoryFactory.newReflectingRepository(
          new DelegateDataService(serviceBundle.getDataService()) {
            @Override
            public String getServerPin() throws ServiceException {
              try {
                // The reference is read on each call, so once it is set the real server's
                // newServerPin answers.
                return httpServerRef.get().newServerPin().toString();
              } catch (CertificateEncodingException e) {
                // Certificate encoding failures reach callers as a ServiceException.
                throw new ServiceException(e);
              }
            }
          }
      );

      ServiceHttpServerFactory serverFactory = new JettyServiceHttpServerFactory(
          serverFunctionRepository,
          serviceBundle.getEventStream(),
          serviceBundle.getDataService().getStreamingEndpoint(),
          configuration.getSerialization(),
          "0.0.0.0",
          configuration.getPort(),
          keyStore,
          keyStore,
          timeProvider,
          restaurantCloudService,
          serviceConfiguration.getMaxClients().value()
      );

      ServiceHttpServer httpServer = serverFactory.newServer();
      // Set before start so clients reaching the started server get pins from it rather than from
      // the stub.
      httpServerRef.set(httpServer);
      httpServer.start();
    }
  }
}
