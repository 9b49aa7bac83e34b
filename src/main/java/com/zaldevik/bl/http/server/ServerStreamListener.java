/*
 * Serves one client's event-stream connection by answering its add and remove listener, get events
 * and current sequence requests through a StreamMessageWriter. create wraps the shared
 * ServiceEventStream in a local stream that delegates its history queries to it. create also
 * subscribes once to the shared stream and feeds every event into a publisher of that local
 * stream, and the client's own listener registrations are made on this local stream. Registrations
 * are counted per criteria, so repeated adds share one underlying registration. Service errors go
 * back to the client as error messages, I/O failures are printed, and serialization failures
 * become IllegalStateException.
 */
package com.zaldevik.bl.http.server;

import com.zaldevik.bl.http.streaming.EventStream;
import com.zaldevik.bl.http.streaming.StreamMessageWriter;
import com.zaldevik.bl.http.streaming.exceptions.ListenerRegistrationNotFoundException;
import com.zaldevik.bl.serialization.SerializationException;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.events.registration.ListenerRegistration;
import com.zaldevik.bl.service.events.registration.RegistrationCriteria;
import com.zaldevik.bl.service.events.stream.LocalServiceEventStream;
import com.zaldevik.bl.service.events.stream.ServiceEventStream;
import com.zaldevik.bl.service.events.stream.events.EventListener;
import com.zaldevik.bl.service.events.stream.events.EventPublisher;
import com.zaldevik.bl.service.events.stream.events.StreamEvent;
import com.zaldevik.bl.util.threading.BlockingExecutor;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

public class ServerStreamListener implements EventStream.Listener {

    /**
     * Keyed by criteria, so sharing a registration relies on RegistrationCriteria equality and
     * hash code.
     */
    private final Map<RegistrationCriteria, ServerListenerRegistration> registrations;
    private final ServiceEventStream serviceEventStream;
    private final StreamMessageWriter messageWriter;
    /**
     * This is the single subscription on the shared stream made in create, and disconnected
     * removes it.
     */
    private final ListenerRegistration parentRegistration;

    public static ServerStreamListener create(final ServiceEventStream stream, StreamMessageWriter messageWriter, Executor eventExecutor) {
        // Anonymous local stream whose getEvents and getCurrentSequence delegate to the shared
        // stream, while the rest of its behavior comes from LocalServiceEventStream.
        final LocalServiceEventStream myStream = new LocalServiceEventStream() {

            @Override
            public Collection<StreamEvent> getEvents(int fromSequence) throws ServiceException {
                return stream.getEvents(fromSequence);
            }

            @Override
            public int getCurrentSequence() throws ServiceException {
                return stream.getCurrentSequence();
            }
        };

        // Each event from the shared stream is passed to this publisher of the local stream, where
        // the per-client listeners added in addListener are registered.
        final EventPublisher publisher = myStream.newFirstMatchPublisher();

        ListenerRegistration registration;
        try {
            registration = stream.addListener(new EventListener() {
                @Override
                public void notify(StreamEvent event) {
                    publisher.notify(event);
                }
            }, eventExecutor);
        } catch (ServiceException e) {
            // A failed subscription makes create throw unchecked, and no listener object is
            // returned.
            throw new IllegalStateException(e);
        }

        return new ServerStreamListener(myStream, messageWriter, registration);
    }

    private ServerStreamListener(ServiceEventStream serviceEventStream, StreamMessageWriter messageWriter, ListenerRegistration parentRegistration) {
        this.serviceEventStream = serviceEventStream;
        this.messageWriter = messageWriter;
        this.parentRegistration = parentRegistration;
        registrations = new HashMap<RegistrationCriteria, ServerListenerRegistration>();
    }

    @Override
    public void notify(ServiceException error) {
    }

    @Override
    public void notify(StreamEvent event) {
    }

    @Override
    public void addListener(RegistrationCriteria criteria) {
        try {
            // A repeated criteria only raises the count, but it is still acknowledged with
            // writeAddListener below.
            if (registrations.containsKey(criteria)) {
                registrations.get(criteria).increment();
            } else {
                ListenerRegistration registration;
                try {
                    if (criteria.getPrimaryIdentifier() != null) {
                        // A primary identifier requires exactly one object type; for example, an
                        // identifier with two object types gets an error message, no registration
                        // and no acknowledgement.
                        if (criteria.getObjectTypes().size() != 1) {
                            messageWriter.writeError(new ServiceException("invalid criteria: primaryIdentifier != null && objectTypes != 1"));
                            return;
                        }
                        // Each new registration gets its own ServerEventListener writing to this
                        // connection's writer, plus a BlockingExecutor.
                        registration = serviceEventStream.addListener(criteria.getEventTypes(),
                                criteria.getObjectTypes().iterator().next(),
                                criteria.getPrimaryIdentifier(),
                                new ServerEventListener(messageWriter),
                                new BlockingExecutor());
                    } else {
                        registration = serviceEventStream.addListener(criteria.getEventTypes(),
                                criteria.getObjectTypes(),
                                new ServerEventListener(messageWriter),
                                new BlockingExecutor());
                    }
                    // The entry starts with a count of one.
                    registrations.put(criteria, new ServerListenerRegistration(registration));
                } catch (ServiceException e) {
                    // A registration failure is reported to the client and the acknowledgement is
                    // skipped.
                    messageWriter.writeError(e);
                    return;
                }
            }
            messageWriter.writeAddListener(criteria);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SerializationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void getEvents(int fromSequence, Collection<StreamEvent> events) {
        try {
            try {
                // This assigns only the local parameter; if the fetch fails, an error message is
                // written and the reply below carries the events argument as passed in.
                events = serviceEventStream.getEvents(fromSequence);
            } catch (ServiceException e) {
                try {
                    messageWriter.writeError(e);
                } catch (IOException e2) {
                    e2.printStackTrace();
                } catch (SerializationException e1) {
                    throw new IllegalStateException(e1);
                }
            }
            try {
                messageWriter.writeGetEvents(fromSequence, events);
            } catch (SerializationException e1) {
                throw new IllegalStateException("unable to serialize replay events message", e1);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void getCurrentSequence(int currentSequence) {
        try {
            try {
                // As in getEvents, a failed lookup writes an error message and the reply then
                // carries the argument value.
                currentSequence = serviceEventStream.getCurrentSequence();
            } catch (ServiceException e) {
                try {
                    messageWriter.writeError(e);
                } catch (IOException e2) {
                    e2.printStackTrace();
                } catch (SerializationException e1) {
                    throw new IllegalStateException(e1);
                }
            }
            try {
                messageWriter.writeGetCurrentSequence(currentSequence);
            } catch (SerializationException e1) {
                throw new IllegalStateException("unable to serialize replay events message", e1);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void disconnected() {
        // Removing the shared-stream subscription stops events from reaching this connection's
        // publisher.
        this.parentRegistration.remove();
    }

    @Override
    public void removeListener(RegistrationCriteria criteria) {
        try {
            // The acknowledgement is sent whether or not this removal drops the count to zero, and
            // criteria that were never added are answered with
            // ListenerRegistrationNotFoundException.
            if (registrations.containsKey(criteria)) {
                registrations.get(criteria).decrement();
                messageWriter.writeRemoveListener(criteria);
            } else {
                messageWriter.writeError(new ListenerRegistrationNotFoundException());
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (SerializationException e) {
            throw new IllegalStateException("unexpected error");
        }
    }

    /**
     * This is an inner class so that decrement can remove its own entry from the outer
     * registrations map.
     */
    private class ServerListenerRegistration implements ListenerRegistration {

        private final ListenerRegistration registration;
        /**
         * Holds the number of adds minus removes for one criteria.
         */
        private final AtomicInteger count;

        private ServerListenerRegistration(ListenerRegistration registration) {
            this.registration = registration;
            this.count = new AtomicInteger(1);
        }

        public void increment() {
            count.incrementAndGet();
        }

        public void decrement() {
            // For example, add, add, remove, remove moves the count 1, 2, 1, 0, and only at zero
            // are the map entry and the underlying registration removed.
            if (count.decrementAndGet() == 0) {
                // The entry is looked up by the underlying registration's criteria, not by the key
                // used in put.
                registrations.remove(registration.getCriteria());
                registration.remove();
            }
        }

        @Override
        public RegistrationCriteria getCriteria() {
            return registration.getCriteria();
        }

        @Override
        public void remove() {
            // Removes the underlying registration directly, without consulting or changing the
            // count.
            registration.remove();
        }
    }
}
