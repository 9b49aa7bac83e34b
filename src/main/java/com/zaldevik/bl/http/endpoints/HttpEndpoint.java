/*
 * Method and URI pair that names a remote call. Jackson uses a "type" property to pick the subtype
 * and falls back to ImmutableHttpEndpoint when that property is missing.
 */
package com.zaldevik.bl.http.endpoints;

import com.zaldevik.bl.http.HttpMethod;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, defaultImpl = ImmutableHttpEndpoint.class, property = "type")
@JsonSubTypes({ @JsonSubTypes.Type(value = ImmutableHttpEndpoint.class, name = "immutable") })
public interface HttpEndpoint {
    HttpMethod getHttpMethod();
    String getUri();
}
