package com.zaldevik.bl.beans.service.parameters;

import com.zaldevik.bl.beans.service.ServiceParameter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * How many clients may connect at once. Travels in JSON as a bare number.
 */
public class MaxClients implements ServiceParameter<MaxClients, Integer> {

    private final int value;

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public MaxClients(int value) {
        this.value = value;
    }

    @JsonValue
    @Override
    public Integer value() {
        return value;
    }

    /**
     * Limits from several configuration groups add up.
     */
    @Override
    public MaxClients combine(MaxClients other) {
        // Plain int addition: 3 and 2 give 5. A sum beyond Integer.MAX_VALUE wraps to a negative
        // number.
        return new MaxClients(value + other.value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        return value == ((MaxClients) o).value;
    }

    @Override
    public int hashCode() {
        // The value itself, which agrees with equals.
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
