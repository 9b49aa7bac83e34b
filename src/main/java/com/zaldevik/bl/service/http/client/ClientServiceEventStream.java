/*
 * Wraps a RemoteEventStream as a service event stream. Events arriving from the remote side are
 * republished into a local in-process stream, which holds the actual listeners. Listener
 * registration, event replay and sequence queries are written to the remote side, and each call
 * blocks for up to five seconds until a matching reply arrives. Replies are caught by short-lived
 * Confirmation objects kept in a shared pool whose publisher receives the remote callbacks. Each
 * call adds its confirmation before writing its request and removes it in a finally block. A
 * disconnect sets the shared closed flag and runs the registered close operations.
 */
package com.zaldevik.bl.service.http.client;

import com.zaldevik.bl.functions.BlConsumer;
import com.zaldevik.bl.http.streaming.EventStream;
import com.zaldevik.bl.http.streaming.RemoteEventStream;
import com.zaldevik.bl.model.ObjectPool;
import com.zaldevik.bl.model.simple.SimpleObjectPool;
import com.zaldevik.bl.serialization.SerializationException;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.events.registration.ListenerRegistration;
import com.zaldevik.bl.service.events.registration.RegistrationCriteria;
import com.zaldevik.bl.service.events.stream.LocalServiceEventStream;
import com.zaldevik.bl.service.events.stream.RemoteServiceEventStream;
import com.zaldevik.bl.service.events.stream.ServiceEventStream;
import com.zaldevik.bl.service.events.stream.events.EventListener;
import com.zaldevik.bl.service.events.stream.events.EventType;
import com.zaldevik.bl.service.events.stream.events.StreamEvent;
import com.zaldevik.bl.util.Cancellable;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public class ClientServiceEventStream implements RemoteServiceEventStream
{
    /**
     * Holds the real listener registrations and is fed by the MessagerEventPublisher wired in
     * fromEventStream.
     */
    private final ServiceEventStream localStream;
    private final RemoteEventStream remoteStream;
    /**
     * Runnables to run when the remote side reports a disconnect. The disconnect adapter captures
     * this same pool object.
     */
    private final ObjectPool<Runnable> closeOperations;
    /**
     * The disconnect adapter sets this to true, and no shown code sets it back to false.
     */
    private final AtomicBoolean closed;
    /**
     * Pending confirmations. The pool's publisher is a listener on the remote stream, so a remote
     * callback reaches the pending confirmations, and each one filters by criteria or sequence.
     */
    private final ObjectPool<EventStream.Listener> confirmations;

    /**
     * Creates the shared pool and flag objects before the instance exists, so the anonymous
     * listeners and the returned stream use the same objects. Three listeners are then registered
     * in order: the event republisher, the disconnect handler and the confirmation publisher.
     */
    public static ClientServiceEventStream fromEventStream(final RemoteEventStream eventStream)
    {
        final LocalServiceEventStream localStream = new LocalServiceEventStream();
        final ObjectPool<Runnable> closeOperations = SimpleObjectPool.newInstance();
        final AtomicBoolean closed = new AtomicBoolean(false);
        final ObjectPool<EventStream.Listener> confirmations = SimpleObjectPool.newInstance();

        // Each StreamEvent from the remote side goes to a publisher of the local stream, which
        // delivers it to listeners registered through addListener.
        eventStream.addListener(new MessagerEventPublisher(localStream.newPublisher()));
        eventStream.addListener(new EventStream.Adapter()
        {
            @Override
            public void disconnected()
            {
                // The flag is set before the close operations run, so a close operation that calls
                // isClosed already sees true.
                closed.set(true);
                // The consumer given to dispatch runs each Runnable it receives.
                closeOperations.dispatch(new BlConsumer<Runnable>()
                {
                    @Override
                    public void accept(Runnable input)
                    {
                        input.run();
                    }
                });
            }
        });

        // Confirmations wait in a pool of their own, so each is removed again once its call ends.
        eventStream.addListener(confirmations.publisher(EventStream.Listener.class));

        return new ClientServiceEventStream(localStream, eventStream, closeOperations, closed, confirmations);
    }

    /**
     * A one-shot latch that uses the AtomicBoolean both as the flag and as the monitor. Subclasses
     * override a single Adapter callback, check that the reply is theirs, store any result and
     * then call confirm. The flag is never reset, so any later await returns at once.
     */
    private static class AbstractConfirmation extends EventStream.Adapter implements Confirmation
    {
        private final AtomicBoolean confirmed = new AtomicBoolean(false);

        @Override
        public final void await(final int duration, final TimeUnit unit) throws InterruptedException, TimeoutException
        {
            // Fast path: once a reply has been seen, await returns without taking the monitor.
            if ( !confirmed.get() )
            {
                synchronized (confirmed)
                {
                    // One wait only: a spurious wakeup before the reply ends in a TimeoutException
                    // rather than a further wait. The flag is read again under the monitor, so a
                    // reply that came since the first check is not waited for.
                    if ( !confirmed.get() )
                    {
                        // For example, 5 seconds converts to 5000 ms. A duration under one
                        // millisecond converts to 0, and wait(0) waits with no time limit until
                        // notified.
                        confirmed.wait(unit.toMillis(duration));
                    }
                }

                if ( !confirmed.get() )
                {
                    throw new TimeoutException("did not receive confirmation");
                }
            }
        }

        /**
         * The flag is set and waiters are notified under the same monitor that await checks under,
         * so a waiter cannot miss a reply that lands between its check and its wait.
         */
        protected void confirm()
        {
            synchronized (confirmed)
            {
                confirmed.set(true);
                confirmed.notifyAll();
            }
        }
    }

    /**
     * Matches only an addListener echo whose criteria are equal to its own, so replies to other
     * concurrent registrations do not release this wait.
     */
    private static class AddListenerConfirmation extends AbstractConfirmation
    {
        private final RegistrationCriteria criteria;

        private AddListenerConfirmation(final RegistrationCriteria criteria)
        {
            this.criteria = criteria;
        }

        @Override
        public void addListener(final RegistrationCriteria criteria)
        {
            if ( this.criteria.equals(criteria) )
            {
                confirm();
            }
        }
    }

    /**
     * The same matching as AddListenerConfirmation, but on the removeListener callback.
     */
    private static class RemoveListenerConfirmation extends AbstractConfirmation
    {
        private final RegistrationCriteria criteria;

        private RemoveListenerConfirmation(final RegistrationCriteria criteria)
        {
            this.criteria = criteria;
        }

        @Override
        public void removeListener(final RegistrationCriteria criteria)
        {
            if ( this.criteria.equals(criteria) )
            {
                confirm();
            }
        }
    }

    /**
     * The events field is assigned before confirm sets the atomic flag, so a caller that sees the
     * flag true also sees the collection.
     */
    private static class GetEventsConfirmation extends AbstractConfirmation
    {
        private final int fromSequence;
        private Collection<StreamEvent> events;

        private GetEventsConfirmation(final int fromSequence)
        {
            this.fromSequence = fromSequence;
        }

        @Override
        public void getEvents(final int fromSequence, final Collection<StreamEvent> events)
        {
            // Matching is by starting sequence only, so one reply releases every pending call for
            // the same fromSequence.
            if ( fromSequence == this.fromSequence )
            {
                this.events = events;
                confirm();
            }
        }

        public Collection<StreamEvent> getEvents()
        {
            return events;
        }
    }

    private static class GetCurrentSequenceConfirmation extends AbstractConfirmation
    {
        /**
         * Stays -1 until a reply arrives. Any reply is accepted without matching, so concurrent
         * callers are all released by whichever reply arrives first.
         */
        private int currentSequence = -1;

        private GetCurrentSequenceConfirmation()
        {
        }

        @Override
        public void getCurrentSequence(final int currentSequence)
        {
            this.currentSequence = currentSequence;
            confirm();
        }

        public int getCurrentSequence()
        {
            return currentSequence;
        }
    }

    /**
     * Private: instances are only built by fromEventStream, after the listeners are wired.
     */
    private ClientServiceEventStream(final ServiceEventStream localStream, final RemoteEventStream remoteStream, final ObjectPool<Runnable> closeOperations, final AtomicBoolean closed,
                                     final ObjectPool<EventStream.Listener> confirmations)
    {
        this.localStream = localStream;
        this.remoteStream = remoteStream;
        this.closeOperations = closeOperations;
        this.closed = closed;
        this.confirmations = confirmations;
    }

    /**
     * Every addListener overload first registers locally, then passes the result to
     * processRegistration so the same criteria are registered remotely.
     */
    @Override
    public ListenerRegistration addListener(final EventListener listener, final Executor executor) throws ServiceException
    {
        return processRegistration(localStream.addListener(listener, executor));
    }

    @Override
    public <T> ListenerRegistration addListener(final Class<T> objectType, final EventListener<T> listener, final Executor executor) throws ServiceException
    {
        return processRegistration(localStream.addListener(objectType, listener, executor));
    }

    @Override
    public <T> ListenerRegistration addListener(final EventType eventType, final Class<T> objectType, final EventListener<T> listener, final Executor executor) throws ServiceException
    {
        return processRegistration(localStream.addListener(eventType, objectType, listener, executor));
    }

    @Override
    public <T> ListenerRegistration addListener(final Class<T> objectType, final String primaryIdentifier, final EventListener<T> listener, final Executor executor) throws ServiceException
    {
        return processRegistration(localStream.addListener(objectType, primaryIdentifier, listener, executor));
    }

    @Override
    public <T> ListenerRegistration addListener(final EventType type, final Class<T> objectType, final String primaryIdentifier, final EventListener<T> listener, final Executor executor) throws ServiceException
    {
        return processRegistration(localStream.addListener(type, objectType, primaryIdentifier, listener, executor));
    }

    @Override
    public <T> ListenerRegistration addListener(final Collection<EventType> eventTypes, final Class<T> objectType, final String primaryIdentifier,
                                                final EventListener<T> listener, final Executor executor) throws ServiceException
    {
        return processRegistration(localStream.addListener(eventTypes, objectType, primaryIdentifier, listener, executor));
    }

    @Override
    public <T> ListenerRegistration addListener(final Collection<EventType> eventTypes, final Class<T> objectType, final EventListener<T> listener, final Executor executor) throws ServiceException
    {
        return processRegistration(localStream.addListener(eventTypes, objectType, listener, executor));
    }

    @Override
    public ListenerRegistration addListener(final Collection<Class> objectTypes, final EventListener listener, final Executor executor) throws ServiceException
    {
        return processRegistration(localStream.addListener(objectTypes, listener, executor));
    }

    @Override
    public ListenerRegistration addListener(final Collection<EventType> eventTypes, final Collection<Class> objectTypes, final EventListener listener, final Executor executor)
            throws ServiceException
    {
        return processRegistration(localStream.addListener(eventTypes, objectTypes, listener, executor));
    }

    /**
     * The confirmation joins the pool before the request is written, so a reply that comes right
     * after the write is not missed. A SerializationException is rethrown as IllegalStateException
     * instead of ServiceException.
     */
    @Override
    public Collection<StreamEvent> getEvents(final int fromSequence) throws ServiceException
    {
        final GetEventsConfirmation confirmation = new GetEventsConfirmation(fromSequence);
        try
        {
            confirmations.add(confirmation);
            // The request carries an empty event collection. The reply with the same fromSequence
            // carries the events that are returned.
            remoteStream.writeGetEvents(fromSequence, Collections.emptyList());
            confirmation.await(5, TimeUnit.SECONDS);
            return confirmation.getEvents();
        }
        catch ( IOException | TimeoutException | InterruptedException e )
        {
            throw new ServiceException("unable to replay events", e);
        }
        catch ( SerializationException e )
        {
            throw new IllegalStateException(e);
        }
        finally
        {
            confirmations.remove(confirmation);
        }
    }

    @Override
    public int getCurrentSequence() throws ServiceException
    {
        final GetCurrentSequenceConfirmation confirmation = new GetCurrentSequenceConfirmation();
        try
        {
            confirmations.add(confirmation);
            // The request is sent with -1, and the value returned is the one carried by the reply.
            remoteStream.writeGetCurrentSequence(-1);
            confirmation.await(5, TimeUnit.SECONDS);
            return confirmation.getCurrentSequence();
        }
        catch ( IOException | TimeoutException | InterruptedException e )
        {
            throw new ServiceException("unable to obtain current sequence", e);
        }
        catch ( SerializationException e )
        {
            throw new IllegalStateException(e);
        }
        finally
        {
            confirmations.remove(confirmation);
        }
    }

    /**
     * Makes the remote side mirror a local registration. If the write fails or no matching reply
     * comes within 5 seconds, the local registration is removed again before the ServiceException
     * is thrown, so no local listener is left without a remote counterpart. For example, a
     * TimeoutException after 5000 ms leads to remove() and then "unable to add listener".
     */
    private ListenerRegistration processRegistration(final ListenerRegistration listenerRegistration) throws ServiceException
    {
        final Confirmation confirmation = new AddListenerConfirmation(listenerRegistration.getCriteria());
        try
        {
            confirmations.add(confirmation);
            remoteStream.writeAddListener(listenerRegistration.getCriteria());
            confirmation.await(5, TimeUnit.SECONDS);
        }
        catch ( IOException | SerializationException | InterruptedException | TimeoutException e )
        {
            listenerRegistration.remove();
            throw new ServiceException("unable to add listener", e);
        }
        finally
        {
            confirmations.remove(confirmation);
        }

        return new ListenerRegistration()
        {
            @Override
            public RegistrationCriteria getCriteria()
            {
                return listenerRegistration.getCriteria();
            }

            @Override
            public void remove()
            {
                // Local removal comes first, so the listener stops receiving events even if the
                // remote write below fails. The removal is written without waiting for a
                // confirmation, and write errors are only printed.
                listenerRegistration.remove();
                try
                {
                    remoteStream.writeRemoveListener(listenerRegistration.getCriteria());
                }
                catch ( IOException | SerializationException e )
                {
                    e.printStackTrace();
                }
            }
        };
    }

    public ServiceEventStream getLocalStream()
    {
        return localStream;
    }

    /**
     * The operation runs only when the remote stream reports a disconnect. Cancelling removes it
     * from the pool.
     */
    @Override
    public Cancellable addCloseOperation(final Runnable closeOperation)
    {
        closeOperations.add(closeOperation);
        return new Cancellable()
        {
            @Override
            public void cancel()
            {
                closeOperations.remove(closeOperation);
            }
        };
    }

    @Override
    public Cancellable addPingListener(final RemoteEventStream.PingListener listener)
    {
        return remoteStream.addPingListener(listener);
    }

    @Override
    public boolean isClosed()
    {
        return closed.get();
    }

    /**
     * Closing only closes the remote stream. The closed flag and the close operations depend on
     * the remote stream then reporting disconnected.
     */
    @Override
    public void close()
    {
        remoteStream.close();
    }

    /**
     * A listener on the remote stream that a call can block on until its matching reply arrives.
     */
    interface Confirmation extends EventStream.Listener
    {
        void await(int duration, TimeUnit unit) throws InterruptedException, TimeoutException;
    }
}
