/*
 * Runs a client event stream over an OkHttp WebSocket. open enqueues the call with the stream as
 * its listener and blocks until onOpen or onFailure signals connectionChanged; a 503 failure
 * becomes DeviceLimitExceededException, and any other failure or a timeout becomes
 * TimeoutException. Once the socket is open, a single-thread scheduler pings it, waits up to two
 * seconds for a matching pong, reports the round trip to ping listeners and repeats a second
 * later, closing the stream on any mismatch. Incoming text goes to StreamMessageHandler, and
 * outgoing writes go through a delegate that close swaps to a stub.
 */
package com.zaldevik.bl.service.http.client.okhttp;

import com.zaldevik.bl.http.streaming.AbstractStreamMessageWriter;
import com.zaldevik.bl.http.streaming.EventStream;
import com.zaldevik.bl.http.streaming.RemoteEventStream;
import com.zaldevik.bl.http.streaming.StreamMessageHandler;
import com.zaldevik.bl.http.streaming.StreamMessageWriter;
import com.zaldevik.bl.serialization.Serialization;
import com.zaldevik.bl.serialization.SerializationException;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.events.registration.RegistrationCriteria;
import com.zaldevik.bl.service.events.stream.events.StreamEvent;
import com.zaldevik.bl.service.exception.DeviceLimitExceededException;
import com.zaldevik.bl.util.Cancellable;
import com.zaldevik.bl.util.Delegate;
import com.zaldevik.bl.util.reflect.Publisher;
import com.zaldevik.bl.util.reflect.Stub;
import com.zaldevik.bl.util.time.TimeProvider;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Collection;
import java.util.LinkedList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.ws.WebSocket;
import okhttp3.ws.WebSocketCall;
import okhttp3.ws.WebSocketListener;

import okio.Buffer;

/**
 * An OkHttp implementation of RemoteEventStream.
 */
public class OkHttpEventStream implements WebSocketListener, RemoteEventStream {

    private final TimeProvider timeProvider;
    private final Collection<RemoteEventStream.PingListener> pingListeners;
    private final StreamMessageHandler messageHandler;
    private final ScheduledExecutorService executor;

    /**
     * Latest pong payload, set by onPong on the socket thread and read and cleared by the ping
     * task under pingLock.
     */
    private final AtomicReference<Buffer> lastPong;
    private final Lock pingLock;
    /**
     * Signalled by onPong to wake the ping task waiting for a reply.
     */
    private final Condition ponged;

    private final Lock connectionLock;
    /**
     * Signalled by onOpen and onFailure to release open from waitForConnection.
     */
    private final Condition connectionChanged;

    /**
     * Set by onOpen and cleared on close. Null means not connected, and it is the only open-state
     * flag the class checks.
     */
    private WebSocket webSocket;
    /**
     * A delegate over a reference that close swaps to a stub, so later writes go to the stub
     * instead of the closed socket.
     */
    private StreamMessageWriter messageWriter;
    /**
     * Set by onFailure when the upgrade response had status 503, and read by open after the wait
     * fails.
     */
    private boolean deviceLimitExceededError;

    public static OkHttpEventStream open(WebSocketCall call,
                                         TimeProvider timeProvider,
                                         Serialization serialization,
                                         int timeout,
                                         TimeUnit unit) throws TimeoutException, DeviceLimitExceededException {
        // Each stream gets its own single-thread scheduler, which runs the ping loop and is shut
        // down on close.
        OkHttpEventStream stream = new OkHttpEventStream(serialization, timeProvider, Executors.newSingleThreadScheduledExecutor());
        // enqueue is asynchronous and the callbacks run on OkHttp's threads, so the wait below is
        // what makes open synchronous.
        call.enqueue(stream);
        try {
            if (!stream.waitForConnection(timeout, unit)) {
                // Closing shuts down the scheduler and publishes a disconnect, so a failed open
                // leaves no ping thread running.
                stream.close();
                // Read after the wait, because onFailure sets it before signalling.
                if (stream.deviceLimitExceededError) {
                    throw new DeviceLimitExceededException();
                }
                throw new TimeoutException("timed out while waiting for connection");
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException("unexpected error", e);
        }
        return stream;
    }

    /**
     * One ping round. pingLock is held across sending and waiting, so onPong cannot record a reply
     * before the await begins and its signal is not lost.
     */
    private final Runnable pingRunnable = new Runnable() {
        // Ping payload. It starts from a value built from a fixed byte array and is incremented
        // each round, so consecutive pings carry different payloads.
        AtomicReference<BigInteger> pingSeq = new AtomicReference<>(new BigInteger(new byte[1024]));

        @Override
        public void run() {
            pingLock.lock();
            try {
                BigInteger seq = pingSeq.get().add(BigInteger.ONE);
                pingSeq.set(seq);

                Buffer buffer = new Buffer();
                buffer.write(seq.toByteArray());
                // The round trip is the difference of two TimeProvider readings in milliseconds,
                // taken around the send and the wait.
                long pingMs = timeProvider.nanoTime(TimeUnit.MILLISECONDS);
                webSocket.sendPing(buffer);
                // The payload comparison below decides success, so a reply that does not arrive
                // within two seconds shows up as a missing pong.
                ponged.await(2L, TimeUnit.SECONDS);
                pingMs = timeProvider.nanoTime(TimeUnit.MILLISECONDS) - pingMs;

                buffer = lastPong.get();
                // The pong must echo the latest sequence: after ping n+1, a late pong carrying n
                // fails the check and closes the stream. readByteArray consumes the buffer.
                if (buffer != null && seq.equals(new BigInteger(buffer.readByteArray()))) {
                    // Reports the measured round trip to the registered ping listeners.
                    Publisher.create(RemoteEventStream.PingListener.class, pingListeners).pingMeasured(pingMs);
                    // Cleared so that the next round cannot accept this pong again.
                    lastPong.set(null);
                    // The next ping is scheduled one second after this round ends, so rounds never
                    // overlap on the single thread.
                    executor.schedule(this, 1L, TimeUnit.SECONDS);
                } else {
                    // lastPong was null or it wasn't in response to our last ping
                    close();
                }
            } catch (IOException | InterruptedException e) {
                // A failed send or an interrupt, such as the one from shutdownNow during close,
                // ends the loop by closing the stream.
                close();
            } finally {
                pingLock.unlock();
            }
        }
    };

    private OkHttpEventStream(final Serialization serialization, TimeProvider timeProvider, final ScheduledExecutorService executor) {
        this.timeProvider = timeProvider;
        this.pingListeners = new LinkedList<>();
        this.messageHandler = new StreamMessageHandler(serialization);
        // The reference lets close replace the real writer with a stub while messageWriter keeps
        // pointing at the same delegate.
        final AtomicReference<StreamMessageWriter> writerRef = new AtomicReference<>();
        writerRef.set(new AbstractStreamMessageWriter(serialization) {
            @Override
            public void close() {
                // Swapped first, so writes that race with close go to the stub rather than to a
                // socket that is being closed.
                writerRef.set(Stub.of(StreamMessageWriter.class)); // swap with stub before closing
                try {
                    // Code 1000 is the WebSocket normal-closure status, and Stub.ifNull lets close
                    // run even when no socket was ever opened.
                    Stub.ifNull(OkHttpEventStream.this.webSocket, WebSocket.class).close(1000, ""); // normal closure
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // These run even when closing the socket throws, so listeners learn of the
                    // disconnect and the ping thread is stopped.
                    OkHttpEventStream.this.webSocket = null;
                    OkHttpEventStream.this.messageHandler.publishDisconnected();
                    executor.shutdownNow();
                }
            }

            @Override
            protected void writeString(String message) throws IOException {
                // Messages are sent as WebSocket text frames.
                Stub.ifNull(OkHttpEventStream.this.webSocket, WebSocket.class).sendMessage(RequestBody.create(WebSocket.TEXT, message));
            }
        });
        this.messageWriter = Delegate.fromReference(StreamMessageWriter.class, writerRef);
        this.executor = executor;

        lastPong = new AtomicReference<>();
        pingLock = new ReentrantLock();
        ponged = pingLock.newCondition();

        connectionLock = new ReentrantLock();
        connectionChanged = connectionLock.newCondition();
    }

    @Override
    public Cancellable addPingListener(final RemoteEventStream.PingListener pingListener) {
        // The returned Cancellable removes this listener. Adding the same listener twice needs two
        // cancels, because LinkedList.remove drops one occurrence.
        pingListeners.add(pingListener);
        return new Cancellable() {
            @Override
            public void cancel() {
                pingListeners.remove(pingListener);
            }
        };
    }

    private boolean waitForConnection(int timeout, TimeUnit unit) throws InterruptedException {
        // Fast path: if onOpen already ran, no lock or wait is needed.
        if (webSocket == null) {
            connectionLock.lock();
            try {
                // Checked again under the lock, so an open signalled since the first check is
                // not waited for.
                if (webSocket == null) {
                    // There is only one await, so a failure signal or a spurious wakeup ends the
                    // wait early and the final check decides the result.
                    connectionChanged.await(timeout, unit);
                }
            } finally {
                connectionLock.unlock();
            }
        }
        // True only if onOpen stored a socket; a failure or a timeout leaves it null.
        return webSocket != null;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        // Stored before signalling, so the woken waitForConnection sees the socket.
        this.webSocket = webSocket;
        // Starts the first ping round at once; later rounds schedule themselves.
        executor.submit(pingRunnable); // start ping interval
        connectionLock.lock();
        try {
            connectionChanged.signalAll();
        } finally {
            connectionLock.unlock();
        }
    }

    @Override
    public void onFailure(IOException e, Response response) {
        connectionLock.lock();
        try {
            // A 503 upgrade response marks the device-limit case. Any other failure, including one
            // with no response, only wakes the waiter, which then finds no socket.
            deviceLimitExceededError = response != null && response.code() == 503;
            connectionChanged.signalAll();
        } finally {
            connectionLock.unlock();
        }
    }

    @Override
    public void onMessage(ResponseBody responseBody) throws IOException {
        try {
            // The whole frame body is read as a string and handed to the message handler, the same
            // one that holds the listeners from addListener.
            messageHandler.handleMessage(responseBody.string());
        } catch (SerializationException e) {
            // Deserialization failures are rethrown as IOException to fit this callback's
            // signature.
            throw new IOException("unable to deserialize message", e);
        }
    }

    @Override
    public void onPong(Buffer buffer) {
        pingLock.lock();
        try {
            // Only the newest pong is kept, and the ping task checks its payload.
            lastPong.set(buffer);
            ponged.signalAll();
        } finally {
            pingLock.unlock();
        }
    }

    @Override
    public void onClose(int code, String reason) {
        // Guarded by webSocket, so a close that this side already started, which cleared
        // webSocket, does not publish the disconnect a second time.
        if (webSocket != null) {
            messageHandler.publishDisconnected();
            webSocket = null;
            executor.shutdownNow();
        }
    }

    @Override
    public void addListener(EventStream.Listener listener) {
        messageHandler.addListener(listener);
    }

    /**
     * Each write method goes through messageWriter, so once close has run the writes reach the
     * stub.
     */
    @Override
    public void writeError(ServiceException error) throws IOException, SerializationException {
        messageWriter.writeError(error);
    }

    @Override
    public void writeEvent(StreamEvent event) throws IOException, SerializationException {
        messageWriter.writeEvent(event);
    }

    @Override
    public void writeAddListener(RegistrationCriteria criteria) throws IOException, SerializationException {
        messageWriter.writeAddListener(criteria);
    }

    @Override
    public void writeRemoveListener(RegistrationCriteria criteria) throws IOException, SerializationException {
        messageWriter.writeRemoveListener(criteria);
    }

    @Override
    public void writeGetEvents(int fromSequence, Collection<StreamEvent> events) throws IOException, SerializationException {
        messageWriter.writeGetEvents(fromSequence, events);
    }

    @Override
    public void writeGetCurrentSequence(int currentSequence) throws IOException, SerializationException {
        messageWriter.writeGetCurrentSequence(currentSequence);
    }

    @Override
    public synchronized void close() {
        // Goes through the delegate, so a second close reaches the stub and does not repeat the
        // socket shutdown.
        messageWriter.close();
    }
}
