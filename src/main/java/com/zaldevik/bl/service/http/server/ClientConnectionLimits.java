/*
 * Admits or refuses client stream connections by certificate, counting distinct certificates in a
 * connection collection it only reads. It also closes connections that share a certificate but
 * come from another address.
 */
package com.zaldevik.bl.service.http.server;

import java.security.cert.Certificate;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ClientConnectionLimits {

	private final Collection<ServiceHttpServer.ClientConnection> connections;
	private final int limit;

	public ClientConnectionLimits(Collection<ServiceHttpServer.ClientConnection> connections, int limit) {
		this.connections = connections;
		this.limit = limit;
	}

	public boolean withinLimits(Certificate certificate) {
		Set<Certificate> connectedCertificates = new HashSet<>();
		for (ServiceHttpServer.ClientConnection connection: connections) {
			connectedCertificates.add(connection.getCertificate());
		}

		// With limit 2 and connections A, A and B, the set is {A, B}, so C is refused but A still
		// passes.
		return connectedCertificates.size() < limit || connectedCertificates.contains(certificate);
	}

	public void connected(ServiceHttpServer.ClientConnection connected) {
		for (ServiceHttpServer.ClientConnection connection: connections) {
			// Connections with the same certificate and the same address stay open.
			if (connection.getCertificate().equals(connected.getCertificate()) &&
					!connection.getAddress().equals(connected.getAddress())) {
				//only one connection per client application
				connection.close();
			}
		}
	}

}
