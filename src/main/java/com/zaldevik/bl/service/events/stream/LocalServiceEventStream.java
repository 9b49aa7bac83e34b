/*
 * In-memory event stream that keeps listeners in ObjectPools keyed by selector events and keeps
 * recent events in a backlog. The publishers it creates record each event, set the current
 * sequence and look up listeners under three selectors of falling specificity. getEvents replays
 * the backlog from a requested sequence. The listener map and backlog are shared by all
 * registrations and publishers of one instance.
 */
package com.zaldevik.bl.service.events.stream;

import com.zaldevik.bl.functions.BlConsumer;
import com.zaldevik.bl.model.BorrowedObject;
import com.zaldevik.bl.model.ObjectPool;
import com.zaldevik.bl.model.simple.SimpleObjectPool;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.events.exception.SequenceNotFoundException;
import com.zaldevik.bl.service.events.registration.ListenerRegistration;
import com.zaldevik.bl.service.events.registration.ObjectPoolListenerRegistration;
import com.zaldevik.bl.service.events.registration.RegistrationCriteria;
import com.zaldevik.bl.service.events.stream.events.EventListener;
import com.zaldevik.bl.service.events.stream.events.EventPublisher;
import com.zaldevik.bl.service.events.stream.events.EventType;
import com.zaldevik.bl.service.events.stream.events.StreamEvent;
import com.zaldevik.bl.util.collections.EvictingList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

public class LocalServiceEventStream extends AbstractServiceEventStream {

    /**
     * Orders events by ascending sequence for the binary search in getEvents, which relies on the
     * backlog being kept in that order.
     */
    private static final Comparator<StreamEvent> SEQUENCE_COMPARATOR = new Comparator<StreamEvent>() {

        @Override
        public int compare(final StreamEvent o1, final StreamEvent o2) {
            return o1.getSequence() - o2.getSequence();
        }
    };

    /**
     * Keys are selector events with sequence -1. Finding a pool depends on StreamEvent's equals
     * and hashCode matching selectors built from the same fields.
     */
    private final Map<StreamEvent, ObjectPool<EventListener>> listeners = new HashMap<>();
    private final List<StreamEvent> backlog;
    private final AtomicInteger currentSequence;

    public LocalServiceEventStream() {
        this(0);
    }

    public LocalServiceEventStream(final int backlogSize) {
        this.backlog = new EvictingList<>(new StreamEvent[backlogSize]);
        this.currentSequence = new AtomicInteger();
    }

    @Override
    public <T> ListenerRegistration addListener(
        final EventType eventType,
        final Class<T> objectType,
        final String primaryIdentifier,
        EventListener<T> listener,
        final Executor executor) {

        ObjectPool<EventListener<T>> objectPool;
        final StreamEvent<T> selector = new StreamEvent<>(-1, eventType, objectType, primaryIdentifier, null);

        // The first registration for a selector creates its pool, and later registrations with an
        // equal selector share it.
        if (listeners.containsKey(selector)) {
            objectPool = castPool(listeners.get(selector));
        } else {
            objectPool = SimpleObjectPool.newInstance();
            listeners.put(selector, castPool(objectPool));
        }

        // The wrapper, not the caller's listener, goes into both the pool and the registration, so
        // remove() targets the same object.
        listener = new ExecutorEventListenerWrapper<>(listener, executor);

        objectPool.addWeak(listener);

        return new ObjectPoolListenerRegistration<>(
            new RegistrationCriteria(
                Collections.<EventType>singletonList(eventType),
                Collections.<Class>singletonList(objectType),
                primaryIdentifier),
            listener,
            objectPool);
    }

    @Override
    public Collection<StreamEvent> getEvents(final int fromSequence) throws ServiceException {

        // The probe event carries only the sequence. A non-negative index means an event with
        // exactly that sequence is in the backlog.
        final int index = Collections.binarySearch(backlog, new StreamEvent(fromSequence, null, null, null), SEQUENCE_COMPARATOR);

        // For example, with current sequence 10 and backlog size 4, sequence 5 throws as
        // forgotten, 12 throws as not yet reached, and 6 through 11 fall through.
        if (fromSequence < (currentSequence.intValue() - backlog.size())) {
            throw new SequenceNotFoundException(String.format("Sequence %d has been forgotten (too old)", fromSequence));
        } else if (fromSequence > (currentSequence.intValue() + 1)) {
            throw new SequenceNotFoundException(String.format("Sequence %d has not been achieved yet.", fromSequence));
        } else if (index > -1) {
            // Returns a copy of the backlog from the matching event to its end.
            return new ArrayList<>(backlog.subList(index, backlog.size()));
        } else {
            // A sequence within range but absent from the backlog, such as current + 1, yields an
            // empty list rather than an error.
            return Collections.emptyList();
        }
    }

    @Override
    public int getCurrentSequence() throws ServiceException {
        return currentSequence.intValue();
    }

    public EventPublisher newFirstMatchPublisher() {

        return new EventPublisher() {

            @Override
            public <T> void notify(final StreamEvent<T> event) {

                backlog.add(event);
                // The sequence is taken from the published event, not incremented, so publishers
                // supply sequence numbers themselves.
                currentSequence.set(event.getSequence());

                // Only one listener is acquired from the merged pools, and null means none
                // matched.
                final BorrowedObject<EventListener<T>> acquiredMatch = getMatchingListeners(event).acquire();

                if (acquiredMatch != null) {
                    acquiredMatch.get().notify(event);
                    acquiredMatch.release();
                }
            }
        };
    }

    public EventPublisher newPublisher() {

        return new EventPublisher() {
            @Override
            public <T> void notify(final StreamEvent<T> event) {

                backlog.add(event);
                currentSequence.set(event.getSequence());

                getMatchingListeners(event).dispatch(new BlConsumer<EventListener<T>>() {
                    @Override
                    public void accept(final EventListener<T> listener) {
                        listener.notify(event);
                    }
                });
            }
        };
    }

    /**
     * Merges three pools, all for the event's own type: the exact identifier, any identifier of
     * that class, and any class. For example, type E on class C with id x reaches listeners filed
     * under (E, C, x), (E, C, null) and (E, null, null).
     */
    public <T> ObjectPool<EventListener<T>> getMatchingListeners(final StreamEvent<T> event) {

        final StreamEvent<T> specificSelector = new StreamEvent<>(
            -1,
            event.getEventType(),
            event.getObjectType(),
            event.getPrimaryIdentifier());

        final StreamEvent<T> wildcardSelector = new StreamEvent<>(
            -1,
            event.getEventType(),
            event.getObjectType(),
            null);

        final StreamEvent<T> catchAllSelector = new StreamEvent<>(
            -1,
            event.getEventType(),
            null,
            null);

        return getListenersForSelector(specificSelector)
            .with(getListenersForSelector(wildcardSelector))
            .with(getListenersForSelector(catchAllSelector));
    }

    /**
     * An unknown selector gets a fresh empty pool that is not stored in the map.
     */
    public <T> ObjectPool<EventListener<T>> getListenersForSelector(final StreamEvent<T> selector) {
        if (listeners.containsKey(selector)) {
            return castPool(listeners.get(selector));
        } else {
            return SimpleObjectPool.newInstance();
        }
    }

    /**
     * This is an unchecked cast; the map holds raw pools so that one map can serve listeners of
     * any T.
     */
    private <V> ObjectPool<V> castPool(final ObjectPool objectPool) {
        return (ObjectPool<V>) objectPool;
    }
}
