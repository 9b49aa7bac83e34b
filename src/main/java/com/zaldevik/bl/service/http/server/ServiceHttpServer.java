package com.zaldevik.bl.service.http.server;

import com.zaldevik.bl.http.HttpServer;
import com.zaldevik.bl.http.streaming.StreamMessageWriter;
import com.zaldevik.bl.serialization.SerializationException;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.events.registration.RegistrationCriteria;
import com.zaldevik.bl.service.events.stream.ServiceEventStream;
import com.zaldevik.bl.service.events.stream.events.StreamEvent;
import com.zaldevik.bl.service.http.security.PinCode;

import java.io.IOException;
import java.net.InetAddress;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Collection;
import java.util.Set;

/**
 * Server for the pairing and event-stream protocol, adding pin codes, the trust store and the live
 * stream connections on top of the plain HTTP server.
 */
public interface ServiceHttpServer extends HttpServer {

	ServiceEventStream getEventStream();

	/**
	 * Generates a pairing code.
	 *
	 * @return pairing code to give to client devices.
	 */
	PinCode newServerPin() throws CertificateEncodingException;

	/**
	 * Adds a client pin code to the list of pins
	 * to be used for pairing with mobile devices.
	 *
	 * @param pin client pin code
	 */
	void addClientPin(PinCode pin);

	/**
	 * Retrieves client devices that have not
	 * finished pairing with this server.
	 *
	 * @return a set of pin codes; may be empty
	 */
	Set<PinCode> getUnpairedPins();

	/**
	 * Adds a certificate that will be trusted by the pos.
	 *
	 * @param certificate trusted certificate
	 */
	void addTrustedCertificate(Certificate certificate) throws KeyStoreException;

	/**
	 * Removes a certificates from the pos trust store.
	 *
	 * @param certificate trusted certificate
	 */
	void removeTrustedCertificate(Certificate certificate) throws KeyStoreException;

	/**
	 * Connections currently attached to the event stream; each carries the client address and
	 * certificate used by the connection limits.
	 */
	Collection<ClientConnection> getConnections();

	/**
	 * Wraps a stream writer with the client address and certificate, forwarding every write and
	 * close to the delegate unchanged.
	 */
	class ClientConnection implements StreamMessageWriter {

		private final InetAddress address;
		private final Certificate certificate;
		private final StreamMessageWriter delegate;

		public ClientConnection(InetAddress address, Certificate certificate, StreamMessageWriter delegate) {
			this.address = address;
			this.certificate = certificate;
			this.delegate = delegate;
		}

		public InetAddress getAddress() {
			return address;
		}

		public Certificate getCertificate() {
			return certificate;
		}

		@Override
		public void writeError(ServiceException error) throws IOException, SerializationException {
			delegate.writeError(error);
		}

		@Override
		public void writeEvent(StreamEvent event) throws IOException, SerializationException {
			delegate.writeEvent(event);
		}

		@Override
		public void writeAddListener(RegistrationCriteria criteria) throws IOException, SerializationException {
			delegate.writeAddListener(criteria);
		}

		@Override
		public void writeRemoveListener(RegistrationCriteria criteria) throws IOException, SerializationException {
			delegate.writeRemoveListener(criteria);
		}

		@Override
		public void writeGetEvents(int fromSequence, Collection<StreamEvent> events) throws IOException, SerializationException {
			delegate.writeGetEvents(fromSequence, events);
		}

		@Override
		public void writeGetCurrentSequence(int currentSequence) throws IOException, SerializationException {
			delegate.writeGetCurrentSequence(currentSequence);
		}

		/**
		 * Closing goes straight to the delegate; callers such as the connection limits use this to
		 * drop a duplicate client.
		 */
		@Override
		public void close() {
			delegate.close();
		}

	}

}
