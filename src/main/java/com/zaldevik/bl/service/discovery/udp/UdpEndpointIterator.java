/*
 * Listens on a bound UDP address for serialized server endpoints until a deadline, and returns
 * each decoded endpoint from next(). The static iterable() turns a duration into an absolute
 * deadline each time iterator() is called. The iterator checks the TimeProvider against that
 * deadline in both hasNext() and next().
 */
package com.zaldevik.bl.service.discovery.udp;

import com.zaldevik.bl.serialization.SerializationException;
import com.zaldevik.bl.service.discovery.ServerEndpointSerialization;
import com.zaldevik.bl.service.discovery.beans.ServerEndpoint;
import com.zaldevik.bl.util.time.TimeProvider;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

public class UdpEndpointIterator implements Iterator<ServerEndpoint> {

    public static Iterable<ServerEndpoint> iterable(
        final InetAddress host,
        final int port,
        final ServerEndpointSerialization serialization,
        final TimeProvider timeProvider,
        final int duration,
        final TimeUnit timeUnit) {

        return new Iterable<ServerEndpoint>() {

            @Override
            public Iterator<ServerEndpoint> iterator() {

                // The deadline is fixed when iteration begins, not when the Iterable is built, so
                // each loop over it gets a full window. For example, a current time of 5000 ms
                // with a duration of 2 SECONDS gives an expireTime of 7000.
                final long expireTime = timeProvider.currentMillis(MILLISECONDS) + timeUnit.toMillis(duration);
                return new UdpEndpointIterator(
                    host,
                    port,
                    serialization,
                    timeProvider,
                    expireTime);
            }
        };
    }

    private final InetAddress host;
    private final int port;
    private final ServerEndpointSerialization serialization;
    private final TimeProvider timeProvider;
    private final long expireTime;
    private final DatagramPacket packet;

    public UdpEndpointIterator(final InetAddress host,
        final int port,
        final ServerEndpointSerialization serialization,
        final TimeProvider timeProvider,
        final long expireTime) {

        this.host = host;
        this.port = port;
        this.serialization = serialization;
        this.timeProvider = timeProvider;
        this.expireTime = expireTime;
        // One 1024-byte buffer is reused by every receive, and datagrams longer than that are
        // truncated.
        this.packet = new DatagramPacket(new byte[1024], 1024);
    }

    @Override
    public boolean hasNext() {
        // Only the clock is checked here, so a true result can still be followed by null from
        // next() if nothing readable arrives before the deadline.
        return timeProvider.currentMillis(MILLISECONDS) < expireTime;
    }

    @Override
    public ServerEndpoint next() {
        while (true) {
            final long currentTime = timeProvider.currentMillis(MILLISECONDS);
            if (currentTime >= expireTime) {
                return null;
            }
            // A new socket is bound to host and port for each attempt, and try-with-resources
            // closes it whether the attempt returns or fails.
            try (final DatagramSocket datagramSocket = new DatagramSocket(port, host)) {
                // The remaining milliseconds become the receive timeout; it is always positive here,
                // since a value of exactly zero would mean wait forever.
                datagramSocket.setSoTimeout((int) (expireTime - currentTime));
                datagramSocket.receive(packet);
                // Only the received bytes are copied out, because the shared buffer can still hold
                // trailing bytes from an earlier, longer datagram.
                return serialization.deserialize(Arrays.copyOfRange(packet.getData(), 0, packet.getLength()));
            } catch (IOException | SerializationException e) {
                // Timeouts, socket errors and unreadable payloads are retried in this loop until the
                // deadline; after that null is returned.
            }
        }
    }
}
