/*
 * Serves one authenticated cloud session. Each call either reads artifacts from the repository or
 * reads and writes persistence records scoped to the restaurant id in the credentials given at
 * construction. CloudLoginServer creates instances after a successful login or certificate
 * assignment, so the credentials stay fixed for the session's life. IOException from the
 * repository and PersistenceException from persistence are both wrapped in ServiceException, with
 * the original as cause.
 */
package com.zaldevik.cloud.server;

import com.zaldevik.bl.beans.service.ServiceConfiguration;
import com.zaldevik.bl.service.ServiceBundle;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.cloud.CloudService;
import com.zaldevik.cloud.server.beans.AccountCredentials;
import com.zaldevik.cloud.server.persistence.CloudServerPersistence;
import com.zaldevik.cloud.server.persistence.PersistenceException;
import com.zaldevik.versioning.ApplicationVersion;
import com.zaldevik.versioning.Artifact;
import com.zaldevik.versioning.ArtifactType;
import com.zaldevik.versioning.ReleaseChannel;
import com.zaldevik.versioning.repository.ArtifactRepository;

import java.io.IOException;
import java.security.cert.Certificate;

/**
 * CloudServer interface implementation.
 */
public class CloudServer implements CloudService {

    private final CloudServerPersistence persistence;
    private final ArtifactRepository artifacts;
    private final AccountCredentials credentials;

    public CloudServer(final CloudServerPersistence persistence, final ArtifactRepository artifacts, final AccountCredentials credentials) {
        this.persistence = persistence;
        this.artifacts = artifacts;
        this.credentials = credentials;
    }

    /**
     * Artifact lookups do not consult the credentials, so every session sees the same artifacts
     * for a given channel, name and type.
     */
    @Override
    public Artifact getLatestArtifact(final ReleaseChannel channel, final String name, final ArtifactType type) throws ServiceException {
        try {
            return artifacts.getLatest(channel, name, type);
        } catch (IOException e) {
            throw new ServiceException(e);
        }
    }

    @Override
    public Artifact getArtifact(final ReleaseChannel channel, final String name, final ArtifactType type, final ApplicationVersion version) throws ServiceException {
        try {
            return artifacts.getArtifact(channel, name, type, version);
        } catch (IOException e) {
            throw new ServiceException(e);
        }
    }

    @Override
    public ServiceConfiguration getServiceConfiguration() throws ServiceException {
        try {
            return persistence.getServiceConfiguration(credentials.getRestaurantId());
        } catch (PersistenceException e) {
            throw new ServiceException(e);
        }
    }

    @Override
    public String getDatabaseName() throws ServiceException {
        // Read from the credentials held by the session, without touching persistence.
        return credentials.getDatabaseName();
    }

    @Override
    public Certificate getServerCertificate() throws ServiceException {
        try {
            return persistence.getServerCertificate(credentials.getRestaurantId());
        } catch (PersistenceException e) {
            throw new ServiceException(e);
        }
    }

    /**
     * Trust is checked against this session's restaurant, so a certificate assigned to a different
     * restaurant yields false.
     */
    @Override
    public boolean isCertificateTrusted(final Certificate certificate) throws ServiceException {
        try {
            return persistence.isCertificateTrusted(certificate, credentials.getRestaurantId());
        } catch (PersistenceException e) {
            throw new ServiceException(e);
        }
    }

    @Override
    public void offerServices(final ServiceBundle serviceBundle) throws ServiceException {
        try {
            // Stores the session's own certificate as the restaurant's server certificate. That is
            // the certificate set during login or assignment. getServerCertificate then returns it
            // to any session of the same restaurant.
            persistence.setServerCertificate(credentials.getCertificate(), credentials.getRestaurantId());
        } catch (PersistenceException e) {
            throw new ServiceException(e);
        }
    }
}
