/*
 * Builds a fully wired ServiceHttpClient for one service URL. It creates a pairing trust manager
 * over the trust store and an SSL context from the key store and that manager. One client driver
 * is shared by the HTTP function client and the stream factory, and a DataService proxy routes
 * calls through a reflecting function repository. Each newClient call builds fresh instances of
 * all these. The stores, serialization and time provider given to the constructor are shared by
 * every client.
 */
package com.zaldevik.bl.service.http.client;

import com.zaldevik.bl.http.ClientDriver;
import com.zaldevik.bl.http.ClientDriverFactory;
import com.zaldevik.bl.http.client.HttpClient;
import com.zaldevik.bl.http.serialization.HttpSerialization;
import com.zaldevik.bl.security.Security;
import com.zaldevik.bl.serialization.Serialization;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.http.client.functions.ClientFunctionRepositoryFactory;
import com.zaldevik.bl.service.http.security.KeyStoreX509TrustManager;
import com.zaldevik.bl.service.http.security.PairingX509TrustManager;
import com.zaldevik.bl.util.time.TimeProvider;
import com.zaldevik.versioning.ApplicationVersion;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;

public class ServiceHttpClientFactory
{
    private final String serviceUrl;
    private final ClientDriverFactory driverFactory;
    private final KeyStore keyStore;
    private final KeyStore trustStore;
    private final Serialization serialization;
    private final TimeProvider timeProvider;

    public ServiceHttpClientFactory(final String serviceUrl, final ClientDriverFactory driverFactory, final KeyStore keyStore,
                                    final KeyStore trustStore, final Serialization serialization, final TimeProvider timeProvider)
    {
        this.serviceUrl = serviceUrl;
        this.driverFactory = driverFactory;
        this.keyStore = keyStore;
        this.trustStore = trustStore;
        this.serialization = serialization;
        this.timeProvider = timeProvider;
    }

    /**
     * The steps depend on each other in order: the trust manager feeds the SSL context, the
     * context feeds the driver, the driver feeds both the HTTP client and the stream factory, and
     * the proxied service feeds the stream factory.
     */
    public ServiceHttpClient newClient() throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, ServiceException
    {
        // The same trust manager instance goes into the SSL context and into the returned client,
        // so trust changes made through the client apply to this context.
        final PairingX509TrustManager trustManager = new PairingX509TrustManager(KeyStoreX509TrustManager.newInstance(trustStore));
        final SSLContext sslContext = Security.createSslContext(keyStore, new char[0], trustManager);

        // A single driver serves both request/response calls and event streaming.
        final ClientDriver driver = driverFactory.newDriver(serviceUrl, sslContext);
        final HttpClient client = new HttpClient(driver, new HttpSerialization(serialization), ApplicationVersion.VERSION);
        final DataService service = ClientServiceFactory.newClient(ClientFunctionRepositoryFactory.newReflectingRepository(client));
        final ClientStreamFactory streamFactory = new ClientStreamFactory(serialization, service, driver);

        // The client certificate is the one under the first alias the key store enumerates. An
        // empty key store makes nextElement throw NoSuchElementException.
        return new ServiceHttpClient(keyStore.getCertificate(keyStore.aliases().nextElement()), trustManager, service, timeProvider, streamFactory);
    }
}
