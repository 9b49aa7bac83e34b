/*
 * Groups several listener registrations under one criteria. It acts both as a mutable set of those
 * registrations and as a single registration whose removal undoes every member.
 */
package com.zaldevik.bl.service.events.registration;

import java.util.AbstractSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ListenerRegistrationSet extends AbstractSet<ListenerRegistration> implements Set<ListenerRegistration>, ListenerRegistration {

    private final RegistrationCriteria criteria;
    private final Set<ListenerRegistration> delegate;

    public ListenerRegistrationSet(final RegistrationCriteria criteria) {
        this(criteria, new HashSet<ListenerRegistration>());
    }

    public ListenerRegistrationSet(final RegistrationCriteria criteria, final Set<ListenerRegistration> delegate) {
        this.criteria = criteria;
        this.delegate = delegate;
    }

    @Override
    public boolean add(final ListenerRegistration listenerRegistration) {
        // Overriding add makes this AbstractSet mutable. Duplicates, as judged by the delegate
        // set, are ignored and return false.
        return delegate.add(listenerRegistration);
    }

    @Override
    public Iterator<ListenerRegistration> iterator() {
        return delegate.iterator();
    }

    @Override
    public int size() {
        return delegate.size();
    }

    @Override
    public RegistrationCriteria getCriteria() {
        return criteria;
    }

    @Override
    public void remove() {
        // Removal cascades to every member, including nested sets, but the members stay in this
        // set afterward.
        for (final ListenerRegistration registration : this) {
            registration.remove();
        }
    }
}
