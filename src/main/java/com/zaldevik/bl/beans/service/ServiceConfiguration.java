/*
 * JSON-mapped service settings holding the maximum client count; unknown keys are ignored on read,
 * and equality, hashing and toString all derive from that one value.
 */
package com.zaldevik.bl.beans.service;

import com.zaldevik.bl.beans.service.parameters.MaxClients;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ServiceConfiguration {

    private static final String MAX_CLIENTS = "maxClients";

    private final MaxClients maxClients;

    @JsonCreator
    public ServiceConfiguration(@JsonProperty(MAX_CLIENTS) MaxClients maxClients) {
        this.maxClients = maxClients;
    }

    @JsonProperty(MAX_CLIENTS)
    public MaxClients getMaxClients() {
        return maxClients;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ServiceConfiguration that = (ServiceConfiguration) o;

        // Null-safe comparison: two configurations without maxClients are equal, and hashCode uses
        // 0 for that case so equal objects hash alike.
        return getMaxClients() != null ? getMaxClients().equals(that.getMaxClients()) : that.getMaxClients() == null;

    }

    @Override
    public int hashCode() {
        return getMaxClients() != null ? getMaxClients().hashCode() : 0;
    }

    @Override
    public String toString() {
        return "ServiceConfiguration{" +
                "maxClients=" + maxClients +
                '}';
    }
}
