/*
 * Value describing what a listener subscribed to: event types, object classes and a primary
 * identifier, any of which may be null. Jackson builds it through the annotated constructor and
 * writes it through the matching getters. equals and hashCode compare all three fields
 * null-safely.
 */
package com.zaldevik.bl.service.events.registration;

import com.zaldevik.bl.service.events.stream.events.EventType;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;

public class RegistrationCriteria {

    private final Collection<EventType> eventTypes;
    private final Collection<Class> objectTypes;
    private final String primaryIdentifier;

    @JsonCreator
    public RegistrationCriteria(
        @JsonProperty("eventTypes") final Collection<EventType> eventTypes,
        @JsonProperty("objectTypes") final Collection<Class> objectTypes,
        @JsonProperty("primaryIdentifier") final String primaryIdentifier) {

        // The collections are stored by reference, so later changes the caller makes to them show
        // through the getters and alter equals and hashCode.
        this.eventTypes = eventTypes;
        this.objectTypes = objectTypes;
        this.primaryIdentifier = primaryIdentifier;
    }

    @JsonProperty("eventTypes")
    public Collection<EventType> getEventTypes() {
        return eventTypes;
    }

    @JsonProperty("objectTypes")
    public Collection<Class> getObjectTypes() {
        return objectTypes;
    }

    @JsonProperty("primaryIdentifier")
    public String getPrimaryIdentifier() {
        return primaryIdentifier;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Because classes are compared with getClass(), a subclass instance never equals a plain
        // RegistrationCriteria, even with the same fields.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final RegistrationCriteria that = (RegistrationCriteria) o;

        // Collection fields compare with their own equals, so two Lists must hold the same
        // elements in the same order.
        if (getEventTypes() != null ? !getEventTypes().equals(that.getEventTypes()) : that.getEventTypes() != null) return false;
        if (getObjectTypes() != null ? !getObjectTypes().equals(that.getObjectTypes()) : that.getObjectTypes() != null) return false;
        return !(getPrimaryIdentifier() != null ? !getPrimaryIdentifier().equals(that.getPrimaryIdentifier()) : that.getPrimaryIdentifier() != null);
    }

    @Override
    public int hashCode() {
        // A null field contributes 0. For example, field hashes a, b and c give 961a + 31b + c,
        // and all-null criteria hash to 0.
        int result = getEventTypes() != null ? getEventTypes().hashCode() : 0;
        result = 31 * result + (getObjectTypes() != null ? getObjectTypes().hashCode() : 0);
        result = 31 * result + (getPrimaryIdentifier() != null ? getPrimaryIdentifier().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "RegistrationCriteria{" + "eventTypes=" + eventTypes + ", objectTypes=" + objectTypes + ", primaryIdentifier='" + primaryIdentifier + '\'' + '}';
    }
}
