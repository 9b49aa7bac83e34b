package com.zaldevik.bl.service.cloud;

import com.zaldevik.bl.beans.service.ServiceConfiguration;
import com.zaldevik.bl.http.HttpMethod;
import com.zaldevik.bl.http.ServiceEndpoint;
import com.zaldevik.bl.service.ServiceBundle;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.versioning.ApplicationVersion;
import com.zaldevik.versioning.Artifact;
import com.zaldevik.versioning.ArtifactType;
import com.zaldevik.versioning.ReleaseChannel;

import java.security.cert.Certificate;

/**
 * Service access when running on the cloud.
 */
public interface CloudService
{
    /**
     * Get the code name of the database associated with the present user.
     * 
     * @return the database name.
     * @throws ServiceException
     *             when the request failed.
     */
    @ServiceEndpoint(HttpMethod.GET)
    String getDatabaseName() throws ServiceException;

    /**
     * Get the server certificate associated with the present user. Without the
     * certificate you cannot talk to the server.
     * 
     * @return the server certificate associated with the tenant of the user.
     * @throws ServiceException
     *             when the request failed.
     */
    @ServiceEndpoint(HttpMethod.GET)
    Certificate getServerCertificate() throws ServiceException;

    /**
     * Ask whether certificate is still trusted by the server.
     * 
     * @param certificate
     *            the certificate to check.
     * @return true if the certificate is still trusted by the server.
     * @throws ServiceException
     *             when the request failed.
     */
    @ServiceEndpoint(HttpMethod.GET)
    boolean isCertificateTrusted(final Certificate certificate)
            throws ServiceException;

    /**
     * Offer the server new services.
     * 
     * @param serviceBundle
     *            the new service bundle.
     * @throws ServiceException
     *             when the request failed.
     */
    @ServiceEndpoint(HttpMethod.PUT)
    void offerServices(final ServiceBundle serviceBundle)
            throws ServiceException;

	/**
	 * Returns the newest artifact of the given type on the channel, as filtered by the version
	 * argument.
	 */
	@ServiceEndpoint(HttpMethod.GET)
	Artifact getLatestArtifact(final ReleaseChannel channel, String version,
			ArtifactType type) throws ServiceException;

	/**
	 * Same lookup as getLatestArtifact, but also takes a minimum application version.
	 */
	@ServiceEndpoint(HttpMethod.GET)
	Artifact getArtifact(ReleaseChannel channel, String version,
			ArtifactType type, ApplicationVersion minimumVersion) throws ServiceException;

    /**
     * Return the service configuration.
     * @throws ServiceException  when the request failed.
     */
    @ServiceEndpoint(HttpMethod.GET)
    ServiceConfiguration getServiceConfiguration()
            throws ServiceException;

}
