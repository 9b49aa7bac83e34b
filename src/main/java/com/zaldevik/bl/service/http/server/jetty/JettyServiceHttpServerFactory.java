/*
 * Assembles a TLS-only Jetty server that requires client certificates and serves two contexts:
 * data service functions at the root and the event stream at the stream endpoint's URI. Requests
 * pass through gzip compression, then session handling, then the handler collection. One
 * copy-on-write connection list is shared: the stream handler writes to it through a synchronized
 * view, while the connection limits and the returned server get read-only views. Each newServer
 * call builds a fresh trust manager, connector and list.
 */
package com.zaldevik.bl.service.http.server.jetty;

import com.zaldevik.bl.functions.Factory;
import com.zaldevik.bl.http.endpoints.HttpEndpoint;
import com.zaldevik.bl.http.serialization.HttpSerialization;
import com.zaldevik.bl.http.server.FunctionRequestHandler;
import com.zaldevik.bl.http.server.ServerFunctionRepository;
import com.zaldevik.bl.security.Security;
import com.zaldevik.bl.serialization.Serialization;
import com.zaldevik.bl.service.cloud.CloudService;
import com.zaldevik.bl.service.events.stream.ServiceEventStream;
import com.zaldevik.bl.service.http.security.CloudX509TrustManager;
import com.zaldevik.bl.service.http.security.KeyStoreX509TrustManager;
import com.zaldevik.bl.service.http.security.PairingX509TrustManager;
import com.zaldevik.bl.service.http.server.ClientConnectionLimits;
import com.zaldevik.bl.service.http.server.ServiceHttpServer;
import com.zaldevik.bl.service.http.server.ServiceHttpServerFactory;
import com.zaldevik.bl.service.http.server.Session;
import com.zaldevik.bl.service.http.server.jetty.stream.StreamHandler;
import com.zaldevik.bl.util.time.TimeProvider;
import com.zaldevik.server.jetty.JettyHttpServer;
import com.zaldevik.server.jetty.JettyRequestHandler;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SessionManager;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;
import org.eclipse.jetty.server.session.HashSessionIdManager;
import org.eclipse.jetty.server.session.HashSessionManager;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class JettyServiceHttpServerFactory implements ServiceHttpServerFactory {

	private final ServerFunctionRepository repository;
	private final ServiceEventStream eventStream;
	private final HttpEndpoint streamEndpoint;
	private final Serialization serialization;
	private final String host;
	private final int port;
	private final KeyStore keyStore;
	private final KeyStore trustStore;
	private final TimeProvider timeProvider;
	private final HttpSerialization httpSerialization;
	private final CloudService cloudService;
	private final int maxClients;

	public JettyServiceHttpServerFactory(ServerFunctionRepository repository, ServiceEventStream eventStream, HttpEndpoint streamEndpoint, Serialization serialization, String host, int port, KeyStore keyStore, KeyStore trustStore, TimeProvider timeProvider, CloudService cloudService, int maxClients) {
		this.repository = repository;
		this.eventStream = eventStream;
		this.streamEndpoint = streamEndpoint;
		this.serialization = serialization;
		this.maxClients = maxClients;
		httpSerialization = new HttpSerialization(serialization);
		this.host = host;
		this.port = port;
		this.keyStore = keyStore;
		this.trustStore = trustStore;
		this.timeProvider = timeProvider;
		this.cloudService = cloudService;
	}

	@Override
	public ServiceHttpServer newServer() throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException {
		// Trust is layered: the pairing manager wraps a cloud-backed manager, which wraps one
		// loaded from the trust store. The same pairing instance is later handed to the returned
		// server, so pins and certificates added through it go to the object the SSL context uses.
		PairingX509TrustManager trustManager = new PairingX509TrustManager(
			new CloudX509TrustManager(
				KeyStoreX509TrustManager.newInstance(trustStore),
				cloudService
			)
		);

		SslContextFactory sslContextFactory = new SslContextFactory();
		// A client certificate is required rather than merely requested, so every accepted
		// connection has passed the trust manager chain.
		sslContextFactory.setNeedClientAuth(true);
		// An empty password is passed with the key store, so its key entries must be recoverable
		// with it.
		sslContextFactory.setSslContext(Security.createSslContext(keyStore, new char[0], trustManager));

		Server server = new Server();

		HttpConfiguration httpConfiguration = new HttpConfiguration();
		// The false argument turns off the SNI host check, while the customizer still exposes TLS
		// details such as client certificates on each request.
		httpConfiguration.addCustomizer(new SecureRequestCustomizer(false));

		ServerConnector serverConnector = new ServerConnector(server,
				new SslConnectionFactory(sslContextFactory, "http/1.1"),
				new HttpConnectionFactory(httpConfiguration));
		serverConnector.setHost(host);
		serverConnector.setPort(port);
		// Connections left idle for 30,000 ms, which is 30 seconds, are closed.
		serverConnector.setIdleTimeout(30000);

		server.addConnector(serverConnector);

		ContextHandler dsContextHandler = new ContextHandler("/");
		dsContextHandler.setHandler(
				new JettyRequestHandler(
						new FunctionRequestHandler(repository, httpSerialization),
						new Factory() {
							@Override
							public Object newInstance() {
								// Each call yields a separate Session, so counters are never
								// shared between sessions.
								return new Session();
							}
						}));

		// Copy-on-write lets the limit check and getConnections iterate while the stream handler
		// adds or removes entries, without a ConcurrentModificationException.
		Collection<ServiceHttpServer.ClientConnection> clientConnections = new CopyOnWriteArrayList<ServiceHttpServer.ClientConnection>();
		ContextHandler streamContextHandler = new ContextHandler(streamEndpoint.getUri());
		streamContextHandler.setHandler(
				new StreamHandler(serialization, eventStream, Collections.synchronizedCollection(clientConnections), new ClientConnectionLimits(Collections.unmodifiableCollection(clientConnections), maxClients)));

		SessionManager sessionManager = new HashSessionManager();
		sessionManager.setSessionIdManager(new HashSessionIdManager());

		// Passing false fixes the handler list once the server runs, and each request is offered
		// to both contexts in turn.
		HandlerCollection handlers = new HandlerCollection(false);
		handlers.addHandler(dsContextHandler);
		handlers.addHandler(streamContextHandler);

		SessionHandler sessionHandler = new SessionHandler();
		sessionHandler.setSessionManager(sessionManager);
		sessionHandler.setHandler(handlers);

		// Create the GzipHandler wrapper.
		GzipHandler gzipHandler = new GzipHandler();

		// Add methods to be dealt with compression
		gzipHandler.setIncludedMethods("GET","POST");

		// Set the minimum size of a response to trigger using gzip response
		gzipHandler.setMinGzipSize(128);
		// Only JSON responses of at least 128 bytes to GET or POST are compressed, at deflate
		// level 6.
		gzipHandler.setIncludedMimeTypes("application/json");

		// add handler to GzipHandler, so everything that is processed by sessionHandler will be compressed.
		gzipHandler.setHandler(sessionHandler);
		gzipHandler.setCompressionLevel(6);

		server.setHandler(gzipHandler);

		// The server certificate is taken from whatever alias the key store enumerates first, and
		// an empty key store makes nextElement throw.
		return new JettyServiceHttpServer(
				new JettyHttpServer(serverConnector, server),
				eventStream,
				keyStore.getCertificate(keyStore.aliases().nextElement()),
				trustManager,
				timeProvider,
				Collections.unmodifiableCollection(clientConnections));

	}

}
