/*
 * Builds the CloudLoginService, choosing between an embedded server and a remote HTTPS client by
 * whether the endpoint supplier yields a server. With no endpoint it returns a CloudLoginServer
 * over a fresh in-memory JDBC persistence with bcrypt passwords. With an endpoint it derives an
 * HTTPS URL and builds an SSL context from the supplied key store plus a trust manager drawn from
 * that same store. It then wraps the resulting driver in an HttpClient and returns a
 * CloudLoginClient over the given endpoint paths.
 */
package com.zaldevik.fx.app.initialization.cloud;

import com.zaldevik.bl.http.ClientDriver;
import com.zaldevik.bl.http.ClientDriverFactory;
import com.zaldevik.bl.http.client.HttpClient;
import com.zaldevik.bl.http.serialization.HttpSerialization;
import com.zaldevik.bl.security.Security;
import com.zaldevik.bl.security.passwords.BcryptPasswordEncryption;
import com.zaldevik.bl.serialization.Serialization;
import com.zaldevik.bl.service.cloud.CloudLoginService;
import com.zaldevik.bl.service.discovery.beans.ServerEndpoint;
import com.zaldevik.bl.util.reflect.Stub;
import com.zaldevik.cloud.http.CloudServiceEndpoints;
import com.zaldevik.cloud.http.client.CloudLoginClient;
import com.zaldevik.cloud.server.CloudLoginServer;
import com.zaldevik.cloud.server.persistence.jdbc.JdbcCloudServerPersistence;
import com.zaldevik.fx.app.initialization.Initializer;
import com.zaldevik.versioning.ApplicationVersion;
import com.zaldevik.versioning.repository.ArtifactRepository;
import com.google.common.base.Supplier;

import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * {@link Initializer} for creating a {@link CloudLoginService}.
 */
public class CloudLoginServiceInitializer implements Initializer<CloudLoginService> {
    private final Supplier<KeyStore> keyStoreSupplier;
    /**
     * A null result from this supplier is what selects standalone mode in initialize.
     */
    private final Supplier<ServerEndpoint> serverEndpointSupplier;
    private final CloudServiceEndpoints endpoints;
    private final Serialization serialization;
    private final ClientDriverFactory clientDriverFactory;

    public CloudLoginServiceInitializer(Supplier<KeyStore> keyStoreSupplier, Supplier<ServerEndpoint> serverEndpointSupplier, CloudServiceEndpoints endpoints, Serialization serialization, ClientDriverFactory clientDriverFactory) {
        this.keyStoreSupplier = keyStoreSupplier;
        this.serverEndpointSupplier = serverEndpointSupplier;
        this.endpoints = endpoints;
        this.serialization = serialization;
        this.clientDriverFactory = clientDriverFactory;
    }

    @Override
    public CloudLoginService initialize() throws Exception {
        ServerEndpoint endpoint = serverEndpointSupplier.get();

        if (endpoint == null) {
            // running in stand alone mode, create embedded server service
            return new CloudLoginServer(JdbcCloudServerPersistence.createInMemory(), Stub.of(ArtifactRepository.class), new BcryptPasswordEncryption());
        } else {
            // running in real mode, create a client service
            String cloudServiceUrl = String.format("https://%s:%d", endpoint.getHost(), endpoint.getPort() + 1);

            KeyStore keyStore = keyStoreSupplier.get();
            ClientDriver driver = clientDriverFactory.newDriver(cloudServiceUrl,
                    Security.createSslContext(
                        keyStore,
                        new char[0],
                        createTrustManager(keyStore)
                    ));

            // The HttpClient is given the shared Serialization wrapped in HttpSerialization,
            // together with ApplicationVersion.VERSION.
            HttpClient client = new HttpClient(driver,
                    new HttpSerialization(serialization),
                    ApplicationVersion.VERSION);

            return new CloudLoginClient(client, endpoints);
        }
    }

    /**
     * Returns the first X509TrustManager produced by the platform's default trust algorithm when
     * initialised with the given key store, so the certificates held in that store form the trust
     * source for the connection.
     */
    private static X509TrustManager createTrustManager(KeyStore keyStore) throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        for (TrustManager trustManager : factory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }
        // Reached only if the factory offers no X509 trust manager; the exception propagates out
        // of initialize.
        throw new IllegalStateException("No X509TrustManager available");
    }

}
