/*
 * Builds a new Jetty HTTPS server for the cloud login service on each call to newServer. A TLS
 * connector that requires client certificates feeds requests through session handling into a
 * context handler. From there the chain runs JettyRequestHandler, then CloudRequestHandler, which
 * sets the session certificate, then FunctionRequestHandler. That last handler dispatches to the
 * function registered for each endpoint. The constructor only stores settings, so key store and
 * endpoint problems surface when newServer runs.
 */
package com.zaldevik.login.http.server;

import com.zaldevik.bl.functions.Factory;
import com.zaldevik.bl.http.HttpServer;
import com.zaldevik.bl.http.serialization.HttpSerialization;
import com.zaldevik.bl.http.server.FunctionRequestHandler;
import com.zaldevik.bl.http.server.SimpleServerFunctionRepository;
import com.zaldevik.bl.security.Security;
import com.zaldevik.bl.serialization.Serialization;
import com.zaldevik.bl.service.cloud.CloudLoginService;
import com.zaldevik.bl.util.reflect.Stub;
import com.zaldevik.cloud.http.CloudServiceEndpoints;
import com.zaldevik.cloud.http.CloudSession;
import com.zaldevik.login.http.server.functions.AssignCertificateFunction;
import com.zaldevik.login.http.server.functions.AuthenticatedFunction;
import com.zaldevik.login.http.server.functions.GetArtifactFunction;
import com.zaldevik.login.http.server.functions.GetLatestArtifactFunction;
import com.zaldevik.login.http.server.functions.GetServerCertificateFunction;
import com.zaldevik.login.http.server.functions.GetServiceConfigurationFunction;
import com.zaldevik.login.http.server.functions.IsCertificateTrustedFunction;
import com.zaldevik.login.http.server.functions.LoginFunction;
import com.zaldevik.login.http.server.functions.OfferServicesFunction;
import com.zaldevik.server.jetty.JettyHttpServer;
import com.zaldevik.server.jetty.JettyRequestHandler;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;

import javax.net.ssl.X509TrustManager;

import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SessionManager;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.session.HashSessionIdManager;
import org.eclipse.jetty.server.session.HashSessionManager;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class CloudServerFactory {
    private final CloudLoginService cloudService;
    private final String host;
    private final int port;
    private final Serialization serialization;
    private final KeyStore keyStore;
    private final CloudServiceEndpoints endpoints;
    private final Certificate masterCertificate;

    public CloudServerFactory(
            CloudLoginService cloudService,
            String host,
            int port,
            Serialization serialization,
            KeyStore keyStore,
            CloudServiceEndpoints endpoints,
            Certificate masterCertificate
    ) {
        this.cloudService = cloudService;
        this.host = host;
        this.port = port;
        this.serialization = serialization;
        this.keyStore = keyStore;
        this.endpoints = endpoints;
        this.masterCertificate = masterCertificate;
    }

    public HttpServer newServer() throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        SslContextFactory sslContextFactory = new SslContextFactory();
        // The TLS handshake requires a client certificate, and CloudRequestHandler reads that
        // certificate from the request later on.
        sslContextFactory.setNeedClientAuth(true);
        sslContextFactory.setSslContext(Security.createSslContext(keyStore, new char[0], Stub.of(X509TrustManager.class)));

        Server server = new Server();

        HttpConfiguration configuration = new HttpConfiguration();
        // Adds TLS details, such as the client certificate chain, to each request. The false
        // argument turns off the SNI host check.
        configuration.addCustomizer(new SecureRequestCustomizer(false));

        // The connector decrypts TLS first, then speaks HTTP/1.1 over it, and the protocol name
        // passed to the SSL factory must match the next factory.
        ServerConnector connector =
                new ServerConnector(
                        server,
                        new ConnectionFactory[]{
                                new SslConnectionFactory(sslContextFactory, "http/1.1"),
                                new HttpConnectionFactory(configuration)
                        }
                );
        connector.setHost(host);
        connector.setPort(port);
        // Idle connections are closed after 30000 ms, that is 30 seconds.
        connector.setIdleTimeout(30000L);

        server.addConnector(connector);

        SimpleServerFunctionRepository repository = new SimpleServerFunctionRepository();

        // Assign-certificate and login are registered as they are, while every function after them
        // is wrapped in AuthenticatedFunction together with cloudService.
        repository.putFunction(new AssignCertificateFunction(endpoints.assignCertificate(), cloudService));
        repository.putFunction(new LoginFunction(endpoints.login(), cloudService));

        repository.putFunction(new AuthenticatedFunction<>(new GetLatestArtifactFunction(endpoints.getLatestArtifact()), cloudService));
        repository.putFunction(new AuthenticatedFunction<>(new GetArtifactFunction(endpoints.getArtifact()), cloudService));

        repository.putFunction(new AuthenticatedFunction<>(new IsCertificateTrustedFunction(endpoints.isCertificateTrusted()), cloudService));
        repository.putFunction(new AuthenticatedFunction<>(new GetServerCertificateFunction(endpoints.getServerCertificate()), cloudService));

        repository.putFunction(new AuthenticatedFunction<>(new OfferServicesFunction(endpoints.offerServices()), cloudService));
        repository.putFunction(new AuthenticatedFunction<>(new GetServiceConfigurationFunction(endpoints.getServiceConfiguration()), cloudService));

        // The context path "/" covers every request path, so all requests reach the function
        // dispatcher.
        ContextHandler dsContextHandler = new ContextHandler("/");
        dsContextHandler.setHandler(
                new JettyRequestHandler(
                        new CloudRequestHandler(
                                new FunctionRequestHandler<>(
                                        repository,
                                        new HttpSerialization(serialization)
                                ),
                                masterCertificate,
                                serialization
                        ),
                        new Factory<CloudSession>() {
                            @Override
                            public CloudSession newInstance() {
                                return new CloudSession();
                            }
                        }
                )
        );

        // Jetty's in-memory session store, with a hash-based manager generating the session ids.
        SessionManager sessionManager = new HashSessionManager();
        sessionManager.setSessionIdManager(new HashSessionIdManager());

        // The false argument means the handler list cannot be changed while the server is running.
        HandlerCollection handlers = new HandlerCollection(false);
        handlers.addHandler(dsContextHandler);

        // The session handler wraps the context handler, so sessions are already set up when
        // requests reach the cloud handlers.
        SessionHandler sessionHandler = new SessionHandler();
        sessionHandler.setSessionManager(sessionManager);
        sessionHandler.setHandler(handlers);

        server.setHandler(sessionHandler);

        // Returns the connector and server wrapped together as the application's HttpServer.
        return new JettyHttpServer(connector, server);
    }
}
