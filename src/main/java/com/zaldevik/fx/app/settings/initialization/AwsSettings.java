/*
 * Holds the AWS section of the initialization settings as an immutable value. Jackson reads it
 * through the annotated constructor and writes it through the getters under the same property
 * names, ignoring unknown properties. A property missing from the JSON stays null, which override
 * reads as not set.
 */
package com.zaldevik.fx.app.settings.initialization;

import com.zaldevik.bl.util.References;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.concurrent.TimeUnit;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AwsSettings {

    private final static String ENDPOINT_CACHING = "endpointCaching";
    private final static String TIME_UNIT = "timeUnit";

    private final Integer endpointsCachingDuration;
    private final TimeUnit timeUnit;

    @JsonCreator
    public AwsSettings(
            @JsonProperty(ENDPOINT_CACHING) Integer endpointsCachingDuration,
            @JsonProperty(TIME_UNIT)TimeUnit timeUnit) {
        this.endpointsCachingDuration = endpointsCachingDuration;
        this.timeUnit = timeUnit;
    }

    @JsonProperty(ENDPOINT_CACHING)
    public Integer getEndpointsCachingDuration() {
        return endpointsCachingDuration;
    }

    @JsonProperty(TIME_UNIT)
    public TimeUnit getTimeUnit() {
        return timeUnit;
    }

    /**
     * Builds a new instance in which each non-null field of other wins over this one's. For
     * example, a caching duration of 10 here and 20 in other gives 20, while a null other returns
     * this itself.
     */
    @JsonIgnore
    public AwsSettings override(AwsSettings other) {
        if(other==null) return this;
        return  new AwsSettings(
                References.orIfNull(other.endpointsCachingDuration, endpointsCachingDuration),
                References.orIfNull(other.timeUnit, timeUnit)
        );
    }

}
