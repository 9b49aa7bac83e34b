/*
 * Supplies every convenience overload of addListener by reducing it to one abstract method that
 * registers a listener for a single event type, object type and primary identifier. Overloads
 * without event types use all EventType values, and missing object types or identifiers become
 * null. Overloads spanning several types call the single-type path once per combination and return
 * the results in a ListenerRegistrationSet, so one remove() undoes them all.
 */
package com.zaldevik.bl.service.events.stream;

import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.events.registration.ListenerRegistration;
import com.zaldevik.bl.service.events.registration.ListenerRegistrationSet;
import com.zaldevik.bl.service.events.registration.RegistrationCriteria;
import com.zaldevik.bl.service.events.stream.events.EventListener;
import com.zaldevik.bl.service.events.stream.events.EventType;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.Executor;

public abstract class AbstractServiceEventStream implements ServiceEventStream {

    @Override
    public ListenerRegistration addListener(final EventListener listener, final Executor executor) throws ServiceException {
        // A null class stands for any object type. The cast selects the Class overload over the
        // Collection one, which a bare null would make ambiguous.
        return addListener((Class) null, listener, executor);
    }

    @Override
    public <T> ListenerRegistration addListener(final Class<T> objectType, final EventListener<T> listener, final Executor executor) throws ServiceException {
        return addListener(Arrays.asList(EventType.values()), objectType, listener, executor);
    }

    @Override
    public <T> ListenerRegistration addListener(final EventType eventType, final Class<T> objectType, final EventListener<T> listener, final Executor executor) throws ServiceException {
        return addListener(eventType, objectType, null, listener, executor);
    }

    @Override
    public <T> ListenerRegistration addListener(
        final Class<T> objectType,
        final String primaryIdentifier,
        final EventListener<T> listener,
        final Executor executor) throws ServiceException {

        return addListener(Arrays.asList(EventType.values()), objectType, primaryIdentifier, listener, executor);
    }

    @Override
    public <T> ListenerRegistration addListener(final Collection<EventType> eventTypes, final Class<T> objectType, final EventListener<T> listener, final Executor executor)
        throws ServiceException {

        return addListener(eventTypes, objectType, null, listener, executor);
    }

    @Override
    public <T> ListenerRegistration addListener(
        final Collection<EventType> eventTypes,
        final Class<T> objectType,
        final String primaryIdentifier,
        final EventListener<T> listener,
        final Executor executor) throws ServiceException {

        // A null objectType still yields a one-element list holding null in the criteria.
        final ListenerRegistrationSet registrations = new ListenerRegistrationSet(new RegistrationCriteria(eventTypes, Collections.<Class>singletonList(objectType), primaryIdentifier));

        // Each event type produces its own registration. An empty collection yields an empty set
        // whose remove() does nothing.
        for (final EventType eventType : eventTypes) {
            registrations.add(addListener(eventType, objectType, primaryIdentifier, listener, executor));
        }

        return registrations;
    }

    @Override
    public ListenerRegistration addListener(final Collection<Class> objectTypes, final EventListener listener, final Executor executor) throws ServiceException {
        return addListener(Arrays.asList(EventType.values()), objectTypes, listener, executor);
    }

    @Override
    public ListenerRegistration addListener(
        final Collection<EventType> eventTypes,
        final Collection<Class> objectTypes,
        final EventListener listener,
        final Executor executor) throws ServiceException {

        // The group's criteria carry no primary identifier, since this overload registers every
        // object type without one.
        final ListenerRegistrationSet registrations = new ListenerRegistrationSet(new RegistrationCriteria(eventTypes, objectTypes, null));

        for (final EventType eventType : eventTypes) {
            // Registers the full cross product; for example, 3 event types and 2 classes give 6
            // registrations in the set.
            for (final Class objectType : objectTypes) {
                registrations.add(addListener(eventType, objectType, listener, executor));
            }
        }

        return registrations;
    }

    /**
     * Implementations perform the actual registration, and every other overload in this class ends
     * here.
     */
    @Override
    public abstract <T> ListenerRegistration addListener(
        final EventType eventType,
        final Class<T> objectType,
        final String primaryIdentifier,
        final EventListener<T> listener,
        Executor executor) throws ServiceException;
}
