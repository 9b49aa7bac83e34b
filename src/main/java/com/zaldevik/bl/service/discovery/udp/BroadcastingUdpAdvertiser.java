/*
 * Advertises a server endpoint by UDP broadcast on each local interface address that reports a
 * broadcast address. Each call is handed to a freshly built UdpServerAdvertiser collection.
 */
package com.zaldevik.bl.service.discovery.udp;

import com.zaldevik.bl.serialization.SerializationException;
import com.zaldevik.bl.service.discovery.ServerAdvertiser;
import com.zaldevik.bl.service.discovery.ServerEndpointSerialization;
import com.zaldevik.bl.service.discovery.beans.ServerEndpoint;

import java.io.IOException;
import java.security.cert.Certificate;
import java.util.Set;

public class BroadcastingUdpAdvertiser implements ServerAdvertiser {

    private final int broadcastPort;
    private final ServerEndpointSerialization serialization;

    public BroadcastingUdpAdvertiser(final int broadcastPort, final ServerEndpointSerialization serialization) {
        this.broadcastPort = broadcastPort;
        this.serialization = serialization;
    }

    @Override
    public Set<ServerEndpoint> advertise(final Certificate certificate, final int port) throws IOException, SerializationException {
        return UdpServerAdvertiser.newBroadcastingAdvertiser(broadcastPort, serialization).advertise(certificate, port);
    }
}
