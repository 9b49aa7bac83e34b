/*
 * Maps each cloud service operation to a fixed HTTP method and path relative to the service root,
 * and builds a new immutable endpoint on every call. getServerCertificate and offerServices share
 * the path /certificates/server, so only GET versus PUT tells the two requests apart.
 */
package com.zaldevik.cloud.http.endpoints;

import com.zaldevik.bl.http.HttpMethod;
import com.zaldevik.bl.http.endpoints.HttpEndpoint;
import com.zaldevik.bl.http.endpoints.ImmutableHttpEndpoint;
import com.zaldevik.cloud.http.CloudServiceEndpoints;

/**
 * Uses hard-coded endpoints for the cloud service
 */
public class HardcodedCloudServiceEndpoints implements CloudServiceEndpoints {

    @Override
    public HttpEndpoint assignCertificate() {
        return new ImmutableHttpEndpoint(HttpMethod.POST, "/assignCertificate");
    }

    @Override
    public HttpEndpoint login() {
        return new ImmutableHttpEndpoint(HttpMethod.POST, "/login");
    }

    @Override
    public HttpEndpoint getLatestArtifact() {
        return new ImmutableHttpEndpoint(HttpMethod.GET, "/artifacts/latest");
    }

    @Override
    public HttpEndpoint getServerCertificate() {
        return new ImmutableHttpEndpoint(HttpMethod.GET, "/certificates/server");
    }

    @Override
    public HttpEndpoint isCertificateTrusted() {
        return new ImmutableHttpEndpoint(HttpMethod.GET, "/certificates/trusted");
    }

    /**
     * Uses PUT on the server-certificate path because offering services stores the caller's
     * certificate as the restaurant's server certificate, which the GET endpoint then reads.
     */
    @Override
    public HttpEndpoint offerServices() {
        return new ImmutableHttpEndpoint(HttpMethod.PUT, "/certificates/server");
    }

    @Override
    public HttpEndpoint getArtifact() {
        return new ImmutableHttpEndpoint(HttpMethod.GET, "/artifacts/artifact");
    }

    @Override
    public HttpEndpoint getServiceConfiguration() {
        return new ImmutableHttpEndpoint(HttpMethod.GET, "/service/configuration");
    }
}
