/*
 * Connects the app to the service over HTTPS and returns a ServiceBundle made of an async data
 * service and a retrying event stream. initialize builds the client from the configuration and key
 * store, starts the event stream with exponential backoff, wires stream events to the reconnection
 * interface, connectivity indicator and device limit interface, then blocks until connected before
 * returning. The bundle hands out the same data service and stream on every call.
 */
package com.zaldevik.fx.app.initialization.service.http;

import com.zaldevik.bl.http.ClientDriverFactory;
import com.zaldevik.bl.http.streaming.RemoteEventStream;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceBundle;
import com.zaldevik.bl.service.cloud.CloudService;
import com.zaldevik.bl.service.events.stream.ServiceEventStream;
import com.zaldevik.bl.service.events.stream.applayer.RetryingEventStream;
import com.zaldevik.bl.service.http.client.ServiceHttpClient;
import com.zaldevik.bl.service.http.client.ServiceHttpClientFactory;
import com.zaldevik.bl.util.Cancellable;
import com.zaldevik.bl.util.time.TimeProvider;
import com.zaldevik.bl.util.time.retry.ExponentialBackoffRetryingPolicy;
import com.zaldevik.ds.async.AsyncDataService;
import com.zaldevik.fx.app.ConnectivityIndicator;
import com.zaldevik.fx.app.DeviceLimitExceededInterface;
import com.zaldevik.fx.app.ReconnectionInterface;
import com.zaldevik.fx.app.initialization.Initializer;
import com.google.common.base.Supplier;

import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;

public class HttpServiceBundleInitializer implements Initializer<ServiceBundle> {

  private final Supplier<ServiceHttpConfiguration> configurationSupplier;
  private final Supplier<KeyStore> keyStoreSupplier;
  private final Supplier<CloudService> cloudServiceSupplier;
  private final ClientDriverFactory clientDriverFactory;
  private final ReconnectionInterface reconnectionInterface;
  private final DeviceLimitExceededInterface deviceLimitExceededInterface;
  private final ConnectivityIndicator connectivityIndicator;
  private final TimeProvider timeProvider;
  private final ExecutorService executor;

  public HttpServiceBundleInitializer(Supplier<ServiceHttpConfiguration> configurationSupplier,
                                      Supplier<KeyStore> keyStoreSupplier,
                                      Supplier<CloudService> cloudServiceSupplier,
                                      ClientDriverFactory clientDriverFactory,
                                      ReconnectionInterface reconnectionInterface,
                                      DeviceLimitExceededInterface deviceLimitExceededInterface,
                                      ConnectivityIndicator connectivityIndicator,
                                      TimeProvider timeProvider,
                                      ExecutorService executor) {
    this.configurationSupplier = configurationSupplier;
    this.cloudServiceSupplier = cloudServiceSupplier;
    this.clientDriverFactory = clientDriverFactory;
    this.keyStoreSupplier = keyStoreSupplier;
    this.reconnectionInterface = reconnectionInterface;
    this.deviceLimitExceededInterface = deviceLimitExceededInterface;
    this.connectivityIndicator = connectivityIndicator;
    this.timeProvider = timeProvider;
    this.executor = executor;
  }

  @Override
  public ServiceBundle initialize() throws Exception {
    // The cloud service supplier is queried before the connection is built; the returned value is
    // not kept.
    cloudServiceSupplier.get();
    ServiceHttpConfiguration configuration = configurationSupplier.get();
    KeyStore keyStore = keyStoreSupplier.get();
    String host;
    if (configuration.isLocal()) {
      host = "localhost";
    } else{
      host = configuration.getHost();
    }
    String serverUrl = String.format("https://%s:%d", host, configuration.getPort());
    // The same key store fills both key store parameters of the client factory.
    ServiceHttpClientFactory clientFactory = new ServiceHttpClientFactory(
        serverUrl,
        clientDriverFactory,
        keyStore,
        keyStore,
        configuration.getSerialization(),
        timeProvider
    );
    ServiceHttpClient client = clientFactory.newClient();

    // Started with the executor and backoff policy before any listener below is registered.
    final RetryingEventStream stream = RetryingEventStream.start(
        client,
        new ExponentialBackoffRetryingPolicy(1000, 1.5),
        timeProvider,
        executor
    );
    stream.addListener(new RetryingEventStream.Listener() {
      @Override
      public void beforeConnect(long delayMs, Cancellable sleep) {
        // Stores an absolute reconnect time, e.g. now 10000 ms and delay 1500 ms gives 11500, and
        // hands over the sleep's Cancellable so the reconnection interface can cancel the wait.
        reconnectionInterface.setReconnectionTime(timeProvider.currentMillis(TimeUnit.MILLISECONDS) + delayMs);
        reconnectionInterface.setSleepCancellable(sleep);
      }

      @Override
      public void connecting() {
        // Resets the reconnection time to 0 once the attempt is under way.
        reconnectionInterface.setReconnectionTime(0);
      }

      @Override
      public void disconnected() {
        reconnectionInterface.show();
        // Shows the reconnection interface and a persistent indicator; connected closes and hides
        // both again.
        connectivityIndicator.showPersistent();
      }

      @Override
      public void connected() {
        reconnectionInterface.close();
        connectivityIndicator.hide();
      }

      @Override
      public void serverReset() {
        // After a server reset the reconnection interface is marked unrecoverable instead of being
        // shown or closed here.
        reconnectionInterface.setReconnectionUnrecoverable();
      }

      @Override
      public void deviceLimitExceeded() {
        deviceLimitExceededInterface.show();
        // Shows the device limit interface, then ends the JavaFX application through
        // Platform.exit.
        Platform.exit();
      }
    });

    // Hide the indicator after several fast pings in a row, blink it after repeated slow ones
    stream.addPingListener(new RemoteEventStream.PingListener() {
      // Each counter counts only a run in a row, since every ping of the other kind resets it to
      // zero.
      AtomicInteger goodPingCount = new AtomicInteger(0);
      AtomicInteger badPingCount = new AtomicInteger(0);

      @Override
      public void pingMeasured(long ms) {
        // Under 300 ms counts as fast and hide is called on the third fast ping in a row and each
        // one after; e.g. 400, 500 blinks at the second slow ping, then 100, 120, 90 hides at the
        // third.
        if (ms < 300) {
          badPingCount.set(0);
          if (goodPingCount.incrementAndGet() >= 3) {
            connectivityIndicator.hide();
          }
        } else {
          goodPingCount.set(0);
          if (badPingCount.incrementAndGet() >= 2) {
            connectivityIndicator.showBlinking(1, TimeUnit.SECONDS);
          }
        }
      }
    });

    // Built from the client's data service and the stream before the connection wait.
    final DataService dataService = AsyncDataService
        .createFrom(client.getDataService(), stream);

    // initialize returns the bundle only after waitUntilConnected returns.
    stream.waitUntilConnected();

    return new ServiceBundle() {
      @Override
      public DataService getDataService() {
        return dataService;
      }

      @Override
      public ServiceEventStream getEventStream() {
        return stream;
      }
    };
  }
}
