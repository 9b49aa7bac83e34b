/*
 * Announces a server endpoint by sending one serialized datagram to a subnet broadcast address.
 * The static factory walks every network interface address and builds one advertiser per address
 * that reports a broadcast address. It then hands them to a ServerAdvertiserCollection. Each
 * advertiser names its own source address as the endpoint host.
 */
package com.zaldevik.bl.service.discovery.udp;

import com.zaldevik.bl.serialization.SerializationException;
import com.zaldevik.bl.service.discovery.ServerAdvertiser;
import com.zaldevik.bl.service.discovery.ServerAdvertiserCollection;
import com.zaldevik.bl.service.discovery.ServerEndpointSerialization;
import com.zaldevik.bl.service.discovery.beans.ServerEndpoint;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class UdpServerAdvertiser implements ServerAdvertiser {

    public static ServerAdvertiser newBroadcastingAdvertiser(final int broadcastPort, final ServerEndpointSerialization serialization)
        throws SocketException {

        final List<ServerAdvertiser> advertisers = new LinkedList<>();

        for (final NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (final InterfaceAddress address : networkInterface.getInterfaceAddresses()) {

                final InetAddress sourceAddress = address.getAddress();
                final InetAddress broadcastAddress = address.getBroadcast();

                // getBroadcast() returns null for IPv6 addresses and for addresses without
                // broadcast, so those are skipped. If no address qualifies, the collection is
                // built from an empty list.
                if (broadcastAddress != null) {
                    advertisers.add(new UdpServerAdvertiser(sourceAddress, broadcastAddress, broadcastPort, serialization));
                }
            }
        }

        return new ServerAdvertiserCollection(advertisers);
    }

    private final InetAddress sourceAddress;
    private final InetAddress broadcastAddress;
    private final int broadcastPort;
    private final ServerEndpointSerialization serialization;

    public UdpServerAdvertiser(
        final InetAddress sourceAddress,
        final InetAddress broadcastAddress,
        final int broadcastPort,
        final ServerEndpointSerialization serialization) {

        this.sourceAddress = sourceAddress;
        this.broadcastAddress = broadcastAddress;
        this.broadcastPort = broadcastPort;
        this.serialization = serialization;
    }

    @Override
    public Set<ServerEndpoint> advertise(final Certificate certificate, final int port) throws IOException, SerializationException {

        // The announced host is this advertiser's source address in text form, so receivers learn
        // an address on the subnet the broadcast was sent to.
        final ServerEndpoint endpoint = new ServerEndpoint(sourceAddress.getHostAddress(), port, certificate);
        final byte[] payload = serialization.serialize(endpoint);

        try (final DatagramSocket socket = new DatagramSocket()) {
            // Broadcast permission must be set before sending to a broadcast address; without it
            // the send can fail with a SocketException on some platforms.
            socket.setBroadcast(true);
            socket.send(new DatagramPacket(payload, payload.length, broadcastAddress, broadcastPort));
        }

        // Returns the one endpoint that was announced, as a single-element set.
        return Collections.singleton(endpoint);
    }
}
