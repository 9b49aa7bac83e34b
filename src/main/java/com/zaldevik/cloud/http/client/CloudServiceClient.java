/*
 * Implements CloudService over HTTP. Each remote method wraps its arguments in a request bean and
 * passes it, with an endpoint from CloudServiceEndpoints and an expected response class, to
 * HttpClient.request; it then returns the decoded object or one field of it. CloudLoginClient
 * creates instances after a login, handing over the HttpClient it forked for that login and the
 * database name from LoginResponse, so all calls on one instance share that forked client. No
 * field changes after construction.
 */
package com.zaldevik.cloud.http.client;

import com.zaldevik.bl.beans.service.ServiceConfiguration;
import com.zaldevik.bl.http.client.HttpClient;
import com.zaldevik.bl.serialization.SerializationException;
import com.zaldevik.bl.service.ServiceBundle;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.cloud.CloudService;
import com.zaldevik.cloud.http.CloudServiceEndpoints;
import com.zaldevik.cloud.http.beans.GetArtifactRequest;
import com.zaldevik.cloud.http.beans.GetLatestArtifactRequest;
import com.zaldevik.cloud.http.beans.GetServerCertificateRequest;
import com.zaldevik.cloud.http.beans.GetServerCertificateResponse;
import com.zaldevik.cloud.http.beans.GetServiceConfigurationRequest;
import com.zaldevik.cloud.http.beans.IsCertificateTrustedRequest;
import com.zaldevik.cloud.http.beans.IsCertificateTrustedResponse;
import com.zaldevik.cloud.http.beans.OfferServicesRequest;
import com.zaldevik.cloud.http.beans.OfferServicesResponse;
import com.zaldevik.versioning.ApplicationVersion;
import com.zaldevik.versioning.Artifact;
import com.zaldevik.versioning.ArtifactType;
import com.zaldevik.versioning.ReleaseChannel;

import java.security.cert.Certificate;

/**
 * Allows a logged-in client to use a cloud service instance over an HTTP layer
 */
public class CloudServiceClient implements CloudService {

    /** The name of the database the client is logged into */
    private final String databaseName;

    /** The HTTP client to use for connecting to the server */
    private final HttpClient httpClient;

    /** The endpoint getter */
    private final CloudServiceEndpoints endpoints;

    /**
     * Constructs the client
     *
     * @param databaseName The database that we are logged into
     * @param httpClient The HTTP client
     * @param endpoints The endpoint getter
     */
    public CloudServiceClient(
            final String databaseName,
            final HttpClient httpClient,
            final CloudServiceEndpoints endpoints) {

        // The name comes from the login reply, so getDatabaseName needs no round trip to the
        // server.
        this.databaseName = databaseName;
        this.httpClient = httpClient;
        this.endpoints  = endpoints;
    }

    /**
     * Sends the channel, name and type under the latest-artifact endpoint and decodes the reply
     * straight into an Artifact, with no wrapper bean.
     */
    @Override
    public Artifact getLatestArtifact(
            final ReleaseChannel releaseChannel,
            final String name,
            final ArtifactType artifactType) throws ServiceException {

        try {

            return this.httpClient.request(
                    endpoints.getLatestArtifact(),
                    new GetLatestArtifactRequest(releaseChannel, name, artifactType),
                    Artifact.class);

        } catch (SerializationException e) {

            // Only SerializationException is translated here. Wrapping it keeps the cause while
            // callers deal only with the ServiceException that CloudService methods declare.
            throw new ServiceException(e);
        }
    }

    @Override
    public Artifact getArtifact(
            final ReleaseChannel releaseChannel,
            final String name,
            final ArtifactType artifactType,
            final ApplicationVersion applicationVersion) throws ServiceException {

        try {

            // Works like getLatestArtifact but also sends the exact version, with the bean's
            // "channel" and "type" keys.
            return this.httpClient.request(
                    endpoints.getArtifact(),
                    new GetArtifactRequest(releaseChannel, name, artifactType, applicationVersion),
                    Artifact.class);

        } catch (SerializationException e) {

            throw new ServiceException(e);
        }
    }

    @Override
    public ServiceConfiguration getServiceConfiguration() throws ServiceException {

        try {

            // The request bean has no fields, so the endpoint alone selects the data; the reply
            // decodes directly into a ServiceConfiguration.
            return this.httpClient.request(
                    endpoints.getServiceConfiguration(),
                    new GetServiceConfigurationRequest(),
                    ServiceConfiguration.class);

        } catch (SerializationException e) {

            throw new ServiceException(e);
        }
    }

    @Override
    public String getDatabaseName() throws ServiceException {
        // Returns the value captured at construction and never contacts the server, even though
        // the method declares ServiceException.
        return this.databaseName;
    }

    @Override
    public Certificate getServerCertificate() throws ServiceException {

        try {

            final GetServerCertificateResponse response;

            // The reply is decoded into a one-field wrapper whose certificate is read through
            // CertificateJsonDeserializer, and only that certificate is returned.
            response = this.httpClient.request(
                    endpoints.getServerCertificate(),
                    new GetServerCertificateRequest(),
                    GetServerCertificateResponse.class);

            return response.getCertificate();

        } catch (SerializationException e) {

            throw new ServiceException(e);
        }
    }

    @Override
    public boolean isCertificateTrusted(final Certificate certificate) throws ServiceException {

        try {

            final IsCertificateTrustedResponse response;

            // The certificate is written into the request by CertificateJsonSerializer, and the
            // server's reply is reduced to its boolean "trusted" field.
            response = this.httpClient.request(
                    endpoints.isCertificateTrusted(),
                    new IsCertificateTrustedRequest(certificate),
                    IsCertificateTrustedResponse.class);

            return response.isTrusted();

        } catch (SerializationException e) {

            throw new ServiceException(e);
        }
    }

    @Override
    public void offerServices(final ServiceBundle serviceBundle) throws ServiceException {

        try {

            // The decoded OfferServicesResponse has no fields and is dropped, so the method
            // returns normally unless the request throws.
            this.httpClient.request(
                    this.endpoints.offerServices(),
                    new OfferServicesRequest(),
                    OfferServicesResponse.class);

        } catch (SerializationException e) {

            throw new ServiceException(e);
        }
    }
}
