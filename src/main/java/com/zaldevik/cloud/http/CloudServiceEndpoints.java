package com.zaldevik.cloud.http;

import com.zaldevik.bl.http.endpoints.HttpEndpoint;

/**
 * Interface providing endpoint data for the cloud server
 */
public interface CloudServiceEndpoints {

    /**
     * Returns the authenticate endpoint
     *
     * @return The HTTP endpoint for authentication
     */
    HttpEndpoint assignCertificate();

    /**
     * Returns the login endpoint
     *
     * @return The HTTP endpoint for logging in
     */
    HttpEndpoint login();

    /**
     * Returns the latest artifact endpoint
     *
     * @return The HTTP endpoint for getting the latest artifact
     */
    HttpEndpoint getLatestArtifact();

    /**
     * Returns the certificate trust endpoint
     *
     * @return The HTTP endpoint for determining trust of a certificate
     */
    HttpEndpoint isCertificateTrusted();

    /**
     * Returns the server certificate endpoint
     *
     * @return The HTTP endpoint for retrieving the server certificate
     */
    HttpEndpoint getServerCertificate();

    /**
     * Returns the offer services endpoint
     *
     * @return The HTTP endpoint for offering services
     */
    HttpEndpoint offerServices();

    /**
     * Returns the artifact endpoint
     *
     * @return The HTTP endpoint for retrieving artifact data
     */
    HttpEndpoint getArtifact();

    /**
     * Returns the service configuration endpoint
     *
     * @return The HTTP endpoint for retrieving the service's configuration
     */
    HttpEndpoint getServiceConfiguration();
}
