/*
 * HttpEndpoint with final fields that Jackson builds through the annotated constructor from the
 * "method" and "uri" properties, and writes back under the same names.
 */
package com.zaldevik.bl.http.endpoints;

import com.zaldevik.bl.http.HttpMethod;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ImmutableHttpEndpoint implements HttpEndpoint {
    private final HttpMethod httpMethod;
    private final String uri;

    @JsonCreator
    public ImmutableHttpEndpoint(@JsonProperty("method") HttpMethod httpMethod,
                                 @JsonProperty("uri") String uri
    ) {
        this.httpMethod = httpMethod;
        this.uri = uri;
    }

    @Override
    @JsonProperty("method")
    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    @Override
    @JsonProperty("uri")
    public String getUri() {
        return uri;
    }

    @SuppressWarnings("StringBufferReplaceableByString")
    @Override
    public String toString() {
        // Gives text such as ImmutableHttpEndpoint{httpMethod=GET, uri='/status'}.
        final StringBuilder sb = new StringBuilder("ImmutableHttpEndpoint{");
        sb.append("httpMethod=").append(httpMethod);
        sb.append(", uri='").append(uri).append('\'');
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Any HttpEndpoint implementation can equal this one; the comparison uses only method and
        // URI.
        if (o == null || !(o instanceof HttpEndpoint)) return false;

        HttpEndpoint that = (HttpEndpoint) o;

        if (getHttpMethod() != that.getHttpMethod()) return false;
        // This endpoint's URI must be non-null. A null URI on the other side just gives false.
        return getUri().equals(that.getUri());

    }

    @Override
    public int hashCode() {
        // Combines method then URI with the multiplier 31, using the same two fields that equals
        // compares; both must be non-null.
        int result = getHttpMethod().hashCode();
        result = 31 * result + getUri().hashCode();
        return result;
    }
}
