/*
 * Keeps a local event stream fed from a remote stream that is reopened in a loop, so subscribers
 * see one ordered sequence across reconnects. The run loop sleeps for a policy delay, opens the
 * remote stream, checks the server's sequence against the next expected local one, subscribes to
 * live events and replays missed ones, then blocks under the lock until the remote stream closes.
 * Every event, live or replayed, goes through a synchronized sequential publisher into the local
 * stream, which answers addListener, getEvents and getCurrentSequence. The connected and reset
 * flags, signalled through one lock condition, let waitUntilConnected callers wake. The loop ends
 * on executor shutdown, server reset or device limit, after which reset is set and isClosed
 * reports true.
 */
package com.zaldevik.bl.service.events.stream.applayer;

import com.zaldevik.bl.http.streaming.RemoteEventStream;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.events.exception.SequenceNotFoundException;
import com.zaldevik.bl.service.events.registration.ListenerRegistration;
import com.zaldevik.bl.service.events.stream.AbstractServiceEventStream;
import com.zaldevik.bl.service.events.stream.LocalServiceEventStream;
import com.zaldevik.bl.service.events.stream.RemoteServiceEventStream;
import com.zaldevik.bl.service.events.stream.ServiceEventStreamFactory;
import com.zaldevik.bl.service.events.stream.events.EventListener;
import com.zaldevik.bl.service.events.stream.events.EventPublisher;
import com.zaldevik.bl.service.events.stream.events.EventType;
import com.zaldevik.bl.service.events.stream.events.SequentialEventPublisher;
import com.zaldevik.bl.service.events.stream.events.StreamEvent;
import com.zaldevik.bl.service.events.stream.events.SynchronizedEventPublisher;
import com.zaldevik.bl.service.exception.DeviceLimitExceededException;
import com.zaldevik.bl.util.Cancellable;
import com.zaldevik.bl.util.reflect.Publisher;
import com.zaldevik.bl.util.reflect.Stub;
import com.zaldevik.bl.util.threading.BlockingExecutor;
import com.zaldevik.bl.util.time.RetryingPolicy;
import com.zaldevik.bl.util.time.Sleep;
import com.zaldevik.bl.util.time.TimeProvider;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class RetryingEventStream extends AbstractServiceEventStream implements Runnable, RemoteServiceEventStream {
    /**
     * Callbacks for each stage of a connection attempt; run sends them to the registered listeners
     * through one Publisher built over the listener collection.
     */
    public interface Listener {
        /**
         * Gets the delay about to be slept and the Sleep for that wait, passed as a Cancellable.
         */
        void beforeConnect(long delayMs, Cancellable sleep);

        void connecting();

        void disconnected();

        void connected();

        void serverReset();

        /**
         * Called if the device limit has been exceeded.  The stream stops and will not retry.
         */
        void deviceLimitExceeded();
    }

    /**
     * No-op implementation, so a subclass overrides only the callbacks it needs, as
     * addCloseOperation does.
     */
    public static class Adapter implements Listener {
        @Override
        public void beforeConnect(long delayMs, Cancellable sleep) {

        }

        @Override
        public void connecting() {

        }

        @Override
        public void disconnected() {

        }

        @Override
        public void connected() {

        }

        @Override
        public void serverReset() {

        }

        @Override
        public void deviceLimitExceeded() {

        }
    }

    /**
     * Submits the run loop to the same executor whose shutdown ends that loop, so the loop holds
     * one executor thread until it exits.
     */
    public static RetryingEventStream start(ServiceEventStreamFactory<RemoteServiceEventStream> streamFactory, RetryingPolicy retryingPolicy, TimeProvider timeProvider, ExecutorService executor) {
        RetryingEventStream eventStream = new RetryingEventStream(streamFactory, retryingPolicy, timeProvider, executor);
        executor.execute(eventStream);
        return eventStream;
    }

    private final ServiceEventStreamFactory<RemoteServiceEventStream> streamFactory;
    private final RetryingPolicy retryingPolicy;
    private final TimeProvider timeProvider;
    private final ExecutorService executor;

    private final LocalServiceEventStream localStream;
    /**
     * Every event from the remote stream enters here; the sequential publisher inside reorders
     * events and drops old ones, and the synchronized wrapper serializes the live listener and the
     * replay, which can both call notify.
     */
    private final RetryingEventPublisher retryingEventPublisher;

    /**
     * Attempt number passed to retryingPolicy.getDelay; set back to 0 after a successful
     * connection, so the first reconnect after a drop uses getDelay(0) again.
     */
    private final AtomicInteger retries;

    private final Collection<Listener> listeners;

    private final Collection<RemoteEventStream.PingListener> pingListeners;

    private final AtomicBoolean connected;

    /**
     * Set once the run loop has exited; it makes waitUntilConnected return and isClosed report
     * true.
     */
    private final AtomicBoolean reset;

    private final Lock lock;
    /**
     * Signalled on connect, when the remote stream closes, after a disconnect and when the loop
     * exits.
     */
    private final Condition connectionStateChanged;

    private final class RetryingEventPublisher extends SynchronizedEventPublisher implements EventPublisher {
        private final SequentialEventPublisher delegate;

        public RetryingEventPublisher(SequentialEventPublisher delegate) {
            super(delegate);
            this.delegate = delegate;
        }

        /**
         * Next sequence the sequential publisher expects, or -1 while no event has been seen yet.
         */
        public int getNextSequence() {
            return delegate.getNextSequence();
        }
    }

    private RetryingEventStream(ServiceEventStreamFactory<RemoteServiceEventStream> streamFactory, RetryingPolicy retryingPolicy, TimeProvider timeProvider, ExecutorService executor) {
        this.streamFactory = streamFactory;
        this.retryingPolicy = retryingPolicy;
        this.timeProvider = timeProvider;
        this.executor = executor;

        localStream = new LocalServiceEventStream();
        retryingEventPublisher = new RetryingEventPublisher(new SequentialEventPublisher(localStream.newPublisher()));

        retries = new AtomicInteger(0);

        listeners = new CopyOnWriteArrayList<>();

        pingListeners = new CopyOnWriteArrayList<>();

        connected = new AtomicBoolean(false);
        reset = new AtomicBoolean(false);

        lock = new ReentrantLock();
        connectionStateChanged = lock.newCondition();
    }

    @Override
    public <T> ListenerRegistration addListener(EventType type, Class<T> objectType, String primaryIdentifier, EventListener<T> listener, Executor executor) throws ServiceException {
        return localStream.addListener(type, objectType, primaryIdentifier, listener, executor);
    }

    @Override
    public Collection<StreamEvent> getEvents(int fromSequence) throws ServiceException {
        return localStream.getEvents(fromSequence);
    }

    @Override
    public int getCurrentSequence() throws ServiceException {
        return localStream.getCurrentSequence();
    }

    @Override
    public void run() {
        Listener listeners = Publisher.create(Listener.class, this.listeners);

        // Beyond shutdown, the loop stops only through the breaks on server reset and device
        // limit; every other failure leads to another attempt.
        while (!executor.isShutdown()) {
            Cancellable closeOperation = null,
                    pingListenersRegistration = null;
            ListenerRegistration listenerRegistration = null;

            RemoteServiceEventStream remoteStream = null;

            // Each pass takes the current count and advances it, so successive failures ask for
            // delays 0, 1, 2 and so on until a connection succeeds.
            int timeMs = retryingPolicy.getDelay(retries.getAndIncrement());
            Sleep sleep = new Sleep(timeProvider);

            listeners.beforeConnect(timeMs, sleep);

            try {
                sleep.sleep(timeMs, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // An interrupted sleep goes on with the next attempt
                continue;
            }

            listeners.connecting();

            try {
                // Waits at most five seconds for the remote stream to open.
                remoteStream = streamFactory.openStream(5, TimeUnit.SECONDS);

                int nextSequence = retryingEventPublisher.getNextSequence();
                int streamSequence = remoteStream.getCurrentSequence();

                // Example: next expected 101 means 100 was the last delivered; a server at 100 is
                // fine, but one at 99 has fewer events than the client already passed on, so it is
                // treated as reset.
                if (streamSequence < nextSequence - 1) {
                    // Server sequence is less than the client sequence, it must have been reset
                    listeners.serverReset();
                    // Ends the loop for good; the finally block still releases this attempt's
                    // resources.
                    break;
                }

                // Subscribes before replaying so events published during the replay are not
                // missed; an event that arrives both ways is passed on once, since the sequential
                // publisher keys buffered events by sequence and drops ones already passed.
                listenerRegistration = remoteStream.addListener(new EventListener() {
                    @Override
                    public void notify(StreamEvent event) {
                        retryingEventPublisher.notify(event);
                    }
                }, new BlockingExecutor());
                remoteStream.addPingListener(Publisher.create(RemoteEventStream.PingListener.class, pingListeners));

                // With -1 nothing has been seen yet, so there is nothing to replay and the first
                // live event sets the starting sequence.
                if (nextSequence != -1) {
                    for (StreamEvent event : remoteStream.getEvents(nextSequence)) {
                        retryingEventPublisher.notify(event);
                    }
                }

                lock.lock();
                try {
                    // The stream can already be closed after the replay; then the connected state
                    // is skipped, retries keeps counting and the loop tries again.
                    if (!remoteStream.isClosed()) {
                        retries.set(0);
                        connected.set(true);
                        listeners.connected();
                        connectionStateChanged.signalAll();

                        // The close operation clears connected and wakes the wait below; it takes
                        // the same lock, so it can run only while await has released it.
                        closeOperation = remoteStream.addCloseOperation(new Runnable() {
                            @Override
                            public void run() {
                                lock.lock();

                                try {
                                    connected.set(false);
                                    connectionStateChanged.signalAll();
                                } finally {
                                    lock.unlock();
                                }
                            }
                        });

                        // Re-checks after each wakeup, since the condition is also signalled by
                        // other transitions and can wake spuriously.
                        while (!remoteStream.isClosed()) {
                            connectionStateChanged.await();
                        }

                        closeOperation.cancel();

                        listeners.disconnected();
                        connectionStateChanged.signalAll();
                    }
                } finally {
                    lock.unlock();
                }
            } catch (SequenceNotFoundException e) {
                // The server no longer holds the requested sequence, which is handled the same way
                // as a detected reset.
                listeners.serverReset();
                break;
            } catch (DeviceLimitExceededException e) {
                listeners.deviceLimitExceeded();
                break;
            } catch (ServiceException | InterruptedException e) {
                // Other failures are printed and the loop retries with the next, longer delay.
                e.printStackTrace();
            } finally {
                // Runs after every attempt, including the breaks: removes the subscription, drops
                // the close operation and closes the remote stream.
                Stub.ifNull(listenerRegistration, ListenerRegistration.class).remove();
                Stub.ifNull(closeOperation, Cancellable.class).cancel();
                Stub.ifNull(remoteStream, RemoteServiceEventStream.class).close();
            }
        }

        // The loop has ended and will not recover, so set the reset flag so threads will not block while
        // waiting for a connection.
        reset.set(true);
        // Wakes every waiter so it sees reset and returns.
        notifyConnectionStateChanged();
    }

    /**
     * Returns once connected or once the loop has ended for good. The flags are checked under
     * the lock, so a signal sent between the check and the await cannot be missed.
     */
    public void waitUntilConnected() throws InterruptedException {
        lock.lock();
        try {
            while (!connected.get() && !reset.get()) {
                // The lock is reentrant and await releases every hold, so the nested lock inside
                // this call does not block the signalling threads.
                waitForConnectionStateChange();
            }
        } finally {
            lock.unlock();
        }
    }

    public void addListener(Listener listener) {
        // Copy-on-write collection, so listeners can be added or removed from any thread while run
        // is using it.
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private void notifyConnectionStateChanged() {
        lock.lock();

        try {
            connectionStateChanged.signalAll();
        } finally {
            lock.unlock();
        }
    }

    private void waitForConnectionStateChange() throws InterruptedException {
        lock.lock();

        try {
            connectionStateChanged.await();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Close operations run on server reset or device limit, the cases where the loop ends for
     * good; the returned handle unregisters the operation.
     */
    @Override
    public Cancellable addCloseOperation(final Runnable closeOperation) {
        Listener listener = new Adapter() {
            @Override
            public void serverReset() {
                closeOperation.run();
            }

            @Override
            public void deviceLimitExceeded() {
                closeOperation.run();
            }
        };
        addListener(listener);

        return new Cancellable() {
            @Override
            public void cancel() {
                removeListener(listener);
            }
        };
    }

    @Override
    public Cancellable addPingListener(final RemoteEventStream.PingListener listener) {
        // Each connection registers one publisher over this collection on its remote stream, so
        // ping listeners added here are reached through every later connection.
        pingListeners.add(listener);

        return new Cancellable() {
            @Override
            public void cancel() {
                pingListeners.remove(listener);
            }
        };
    }

    @Override
    public boolean isClosed() {
        return reset.get();
    }

    @Override
    public void close() {
        // This stream is stopped by shutting down its executor rather than by close.
        throw new UnsupportedOperationException();
    }
}
