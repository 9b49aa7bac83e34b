/*
 * Holds the printing section of the initialization settings: a timeout and its TimeUnit, both
 * possibly null. Jackson binds it by the annotated constructor and getters, ignoring unknown
 * properties.
 */
package com.zaldevik.fx.app.settings.initialization;

import com.zaldevik.bl.util.References;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.concurrent.TimeUnit;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PrintingSettings {

    private final static String TIMEOUT = "timeout";
    private final static String TIME_UNIT = "timeUnit";

    private final Integer timeout;
    private final TimeUnit timeUnit;

    @JsonCreator
    public PrintingSettings(
            @JsonProperty(TIMEOUT) Integer timeout,
            @JsonProperty(TIME_UNIT) TimeUnit timeUnit) {
        this.timeout = timeout;
        this.timeUnit = timeUnit;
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
     * Takes other's timeout and unit separately when each is non-null, so other with only timeout
     * 30, over this with 10 SECONDS, gives 30 SECONDS. A null other returns this.
     */
    @JsonIgnore
    public PrintingSettings override(PrintingSettings other) {
        if(other==null) return this;
        return new PrintingSettings(
                References.orIfNull(other.timeout, timeout),
                References.orIfNull(other.timeUnit, timeUnit)
        );
    }

}
