package com.zaldevik.cloud.http.beans;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * A request for a service's configuration
 */
public class GetServiceConfigurationRequest {

    /**
     * Carries no data and serializes as an empty object.
     */
    @JsonCreator
    public GetServiceConfigurationRequest() {}
}
