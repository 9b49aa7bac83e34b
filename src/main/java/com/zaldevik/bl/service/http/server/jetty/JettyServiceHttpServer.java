/*
 * Implements the service server by combining a generic HTTP server, which handles host, port,
 * listeners and lifecycle, with a pairing trust manager that holds client pin codes and trusted
 * certificates. Server pins are built from the server's own certificate and the time provider. The
 * event stream and connection collection are handed out exactly as given at construction.
 */
package com.zaldevik.bl.service.http.server.jetty;

import com.zaldevik.bl.http.HttpServer;
import com.zaldevik.bl.security.hashing.HashingAlgorithms;
import com.zaldevik.bl.service.events.stream.ServiceEventStream;
import com.zaldevik.bl.service.http.security.PairingX509TrustManager;
import com.zaldevik.bl.service.http.security.PinCode;
import com.zaldevik.bl.service.http.server.ServiceHttpServer;
import com.zaldevik.bl.util.time.TimeProvider;

import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Collection;
import java.util.Set;

public class JettyServiceHttpServer implements ServiceHttpServer {

	private final HttpServer httpServer;
	private final ServiceEventStream eventStream;
	private final Certificate certificate;
	private final PairingX509TrustManager trustManager;
	private final TimeProvider timeProvider;
	private final Collection<ClientConnection> connections;

	public JettyServiceHttpServer(HttpServer httpServer, ServiceEventStream eventStream, Certificate certificate, PairingX509TrustManager trustManager, TimeProvider timeProvider, Collection<ClientConnection> connections) {
		this.httpServer = httpServer;
		this.eventStream = eventStream;
		this.certificate = certificate;
		this.trustManager = trustManager;
		this.timeProvider = timeProvider;
		this.connections = connections;
	}

	@Override
	public ServiceEventStream getEventStream() {
		return eventStream;
	}

	@Override
	public PinCode newServerPin() throws CertificateEncodingException {
		// The pin is built from the server certificate hashed with FNV-1a, with the time provider
		// and the value 5 passed through to PinCode.create.
		return PinCode.create(certificate, HashingAlgorithms.FNV_1A, timeProvider, 5);
	}

	@Override
	public void addClientPin(PinCode pin) {
		trustManager.addPinCode(pin);
	}

	@Override
	public Set<PinCode> getUnpairedPins() {
		return trustManager.getPinCodes();
	}

	@Override
	public void addTrustedCertificate(Certificate certificate) throws KeyStoreException {
		// This is the same trust manager object the factory built the SSL context from.
		trustManager.addCertificate(certificate);
	}

	@Override
	public void removeTrustedCertificate(Certificate certificate) throws KeyStoreException {
		trustManager.removeCertificate(certificate);
	}

	@Override
	public Collection<ClientConnection> getConnections() {
		// The factory passes a read-only view of the list the stream handler fills, so callers see
		// live connections but cannot add or remove them.
		return connections;
	}

	@Override
	public String getLocalHost() {
		return httpServer.getLocalHost();
	}

	@Override
	public int getLocalPort() {
		return httpServer.getLocalPort();
	}

	@Override
	public void addListener(Listener listener) {
		httpServer.addListener(listener);
	}

	@Override
	public void start() {
		httpServer.start();
	}

	@Override
	public void shutdown() {
		httpServer.shutdown();
	}

}
