/*
 * Contract for subscribing listeners to service events and reading recent events by sequence
 * number. Listeners can be filtered by event type, object class and primary identifier, and each
 * overload fixes a different subset. Every overload takes an Executor with the listener and
 * returns a ListenerRegistration.
 */
package com.zaldevik.bl.service.events.stream;

import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.events.registration.ListenerRegistration;
import com.zaldevik.bl.service.events.stream.events.EventListener;
import com.zaldevik.bl.service.events.stream.events.EventType;
import com.zaldevik.bl.service.events.stream.events.StreamEvent;

import java.util.Collection;
import java.util.concurrent.Executor;

public interface ServiceEventStream {

    /**
     * Overloads that omit a filter leave it open. In AbstractServiceEventStream that means all
     * event types, a null object class or a null identifier.
     */
    ListenerRegistration addListener(EventListener listener, Executor executor) throws ServiceException;

    <T> ListenerRegistration addListener(Class<T> objectType, EventListener<T> listener, Executor executor) throws ServiceException;

    <T> ListenerRegistration addListener(EventType eventType, Class<T> objectType, EventListener<T> listener, Executor executor) throws ServiceException;

    <T> ListenerRegistration addListener(Class<T> objectType, String primaryIdentifier, EventListener<T> listener, Executor executor) throws ServiceException;

    <T> ListenerRegistration addListener(EventType eventType, Class<T> objectType, String primaryIdentifier, EventListener<T> listener, Executor executor) throws ServiceException;

    <T> ListenerRegistration addListener(Collection<EventType> eventTypes, Class<T> objectType, String primaryIdentifier, EventListener<T> listener, Executor executor)
        throws ServiceException;

    <T> ListenerRegistration addListener(Collection<EventType> eventTypes, Class<T> objectType, EventListener<T> listener, Executor executor) throws ServiceException;

    ListenerRegistration addListener(Collection<Class> objectTypes, EventListener listener, Executor executor) throws ServiceException;

    ListenerRegistration addListener(Collection<EventType> eventTypes, Collection<Class> objectTypes, EventListener listener, Executor executor) throws ServiceException;

    /**
     * Returns events from the given sequence onward. LocalServiceEventStream throws
     * SequenceNotFoundException when the sequence is too old or too far ahead.
     */
    Collection<StreamEvent> getEvents(int fromSequence) throws ServiceException;

    int getCurrentSequence() throws ServiceException;
}
