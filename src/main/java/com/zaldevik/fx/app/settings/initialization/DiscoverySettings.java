/*
 * Holds the discovery section of the initialization settings: a broadcast port plus a timeout
 * measured in the given TimeUnit. Jackson binds it through the annotated constructor and getters
 * and ignores unknown properties. override merges two instances field by field.
 */
package com.zaldevik.fx.app.settings.initialization;

import com.zaldevik.bl.util.References;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.concurrent.TimeUnit;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DiscoverySettings {

    /**
     * The JSON property is named port although it fills broadcastPort.
     */
    private final static String PORT = "port";
    private final static String TIMEOUT = "timeout";
    private final static String TIME_UNIT = "timeUnit";

    private final Integer broadcastPort;
    private final Integer timeout;
    private final TimeUnit timeUnit;

    @JsonCreator
    public DiscoverySettings(
            @JsonProperty(PORT) Integer broadcastPort,
            @JsonProperty(TIMEOUT) Integer timeout,
            @JsonProperty(TIME_UNIT) TimeUnit timeUnit) {
        this.broadcastPort = broadcastPort;
        this.timeout = timeout;
        this.timeUnit = timeUnit;
    }

    @JsonProperty(PORT)
    public Integer getBroadcastPort() {
        return broadcastPort;
    }

    @JsonProperty(TIMEOUT)
    public Integer getTimeout() {
        return timeout;
    }

    @JsonProperty(TIME_UNIT)
    public TimeUnit getTimeUnit() {
        return timeUnit;
    }

    /**
     * Each null field of other falls back to this one's value independently, so other with timeout
     * 5 and no unit, over this with 2 SECONDS, gives 5 SECONDS.
     */
    @JsonIgnore
    public DiscoverySettings override(DiscoverySettings other) {
        if(other==null) return this;
        return  new DiscoverySettings(
                References.orIfNull(other.broadcastPort, broadcastPort),
                References.orIfNull(other.timeout, timeout),
                References.orIfNull(other.timeUnit, timeUnit)
        );
    }

}
