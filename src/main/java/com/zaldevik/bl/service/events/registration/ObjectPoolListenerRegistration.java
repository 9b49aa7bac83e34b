/*
 * Registration for one listener held in an ObjectPool; removing it passes that exact listener
 * object back to the pool's remove.
 */
package com.zaldevik.bl.service.events.registration;

import com.zaldevik.bl.model.ObjectPool;
import com.zaldevik.bl.service.events.stream.events.EventListener;

public class ObjectPoolListenerRegistration<T> implements ListenerRegistration {

    private final RegistrationCriteria criteria;
    private final EventListener<T> eventListener;
    private final ObjectPool<EventListener<T>> objectPool;

    public ObjectPoolListenerRegistration(final RegistrationCriteria criteria, final EventListener<T> eventListener, final ObjectPool<EventListener<T>> objectPool) {
        this.criteria = criteria;
        this.eventListener = eventListener;
        this.objectPool = objectPool;
    }

    @Override
    public RegistrationCriteria getCriteria() {
        return criteria;
    }

    @Override
    public void remove() {
        // For this to match, the stored listener must be the instance that was added to the pool,
        // which may be a wrapper rather than the caller's original.
        objectPool.remove(eventListener);
    }
}
