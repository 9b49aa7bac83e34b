/*
 * Combines several advertisers into one by calling each in iteration order with the same
 * certificate and port and merging their endpoints. The LinkedHashSet keeps the order in which
 * endpoints are first seen and drops duplicates. An empty collection yields an empty set, and an
 * exception from any advertiser aborts the whole call, discarding the endpoints gathered so far.
 */
package com.zaldevik.bl.service.discovery;

import com.zaldevik.bl.serialization.SerializationException;
import com.zaldevik.bl.service.discovery.beans.ServerEndpoint;

import java.io.IOException;
import java.security.cert.Certificate;
import java.util.LinkedHashSet;
import java.util.Set;

public class ServerAdvertiserCollection implements ServerAdvertiser {
	
	private final Iterable<ServerAdvertiser> serverAdvertisers;
	
	public ServerAdvertiserCollection(Iterable<ServerAdvertiser> serverAdvertisers) {
		this.serverAdvertisers = serverAdvertisers;
	}

	@Override
	public Set<ServerEndpoint> advertise(Certificate myCertificate, int listeningPort) throws IOException, SerializationException {
		Set<ServerEndpoint> advertisedEndpoints = new LinkedHashSet<>();
		for (ServerAdvertiser advertiser : serverAdvertisers) {
			advertisedEndpoints.addAll(advertiser.advertise(myCertificate, listeningPort));
		}
		return advertisedEndpoints;
	}
	

}
