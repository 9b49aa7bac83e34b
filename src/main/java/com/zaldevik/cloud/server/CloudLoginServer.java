/*
 * Authenticates cloud clients and, on success, returns a CloudServer bound to the caller's account
 * credentials. assignCertificate checks a username and password against the stored hash, binds the
 * request's certificate to that account's restaurant, records a login under the new certificate
 * id, and builds credentials that carry the certificate. login finds the account through a
 * certificate that was assigned earlier and records a login for it. Persistence failures are
 * wrapped in ServiceException.
 */
package com.zaldevik.cloud.server;

import com.zaldevik.bl.beans.cloud.AssignCertificateRequest;
import com.zaldevik.bl.beans.cloud.LoginRequest;
import com.zaldevik.bl.security.passwords.PasswordEncryption;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.cloud.CloudLoginService;
import com.zaldevik.bl.service.cloud.CloudService;
import com.zaldevik.bl.service.exception.InvalidCredentialsException;
import com.zaldevik.bl.service.exception.UnknownCertificateException;
import com.zaldevik.cloud.server.beans.AccountCredentials;
import com.zaldevik.cloud.server.persistence.CloudServerPersistence;
import com.zaldevik.cloud.server.persistence.PersistenceException;
import com.zaldevik.versioning.repository.ArtifactRepository;

/**
 * A cloud login server implementation which makes use of the cloud service implementation
 */
public class CloudLoginServer implements CloudLoginService {

    private final CloudServerPersistence persistence;
    private final ArtifactRepository artifacts;
    private final PasswordEncryption passwordEncryption;

    public CloudLoginServer(final CloudServerPersistence persistence, final ArtifactRepository artifacts, final PasswordEncryption passwordEncryption) {
        this.persistence = persistence;
        this.artifacts = artifacts;
        this.passwordEncryption = passwordEncryption;
    }

    @Override
    public CloudService assignCertificate(final AssignCertificateRequest request) throws ServiceException {

        final AccountCredentials credentials;
        final int certificateId;

        try {
            credentials = persistence.getAccountCredentials(request.getUsername());
        } catch (final PersistenceException e) {
            throw new ServiceException("Failed to query persistence layer for user information", e);
        }

        // test if credentials are valid by comparing hashes
        if (credentials == null || !passwordEncryption.test(request.getPassword(), credentials.getPasswordHash())) {
            // An unknown user and a wrong password raise the same exception, so the caller cannot
            // tell which check failed.
            throw new InvalidCredentialsException();
        }

        try {
            // The returned id keys the login record; with the in-memory persistence it is 0 when
            // no account has that restaurant id.
            certificateId = persistence.assignCertificate(request.getCertificate(), credentials.getRestaurantId());
            persistence.addLogin(certificateId);
        } catch (final PersistenceException e) {
            throw new ServiceException("Failed to query persistence layer for user information", e);
        }

        // The credentials from the username lookup carry no certificate, so a new bean adds the
        // request's certificate and its new id; CloudServer.offerServices later reads that
        // certificate.
        return new CloudServer(persistence, artifacts, new AccountCredentials(credentials.getPasswordHash(),
                credentials.getRestaurantId(),
                credentials.getDatabaseName(),
                request.getCertificate(),
                certificateId));
    }

    @Override
    public CloudService login(final LoginRequest request) throws ServiceException {
        try {
            final AccountCredentials credentials = persistence.getAccountCredentials(request.getCertificate());
            // Null means no stored account trusts this certificate, so it was never assigned or
            // has been moved to another restaurant.
            if (credentials == null)
                throw new UnknownCertificateException();

            // Records a login under the id stored for the certificate, the same id
            // assignCertificate returned when it was bound.
            persistence.addLogin(credentials.getCertificateId());

            return new CloudServer(persistence, artifacts, credentials);
        } catch (final PersistenceException e) {
            throw new ServiceException("Failed to query persistence layer for user information", e);
        }
    }

    public CloudServerPersistence getPersistence() {
        return persistence;
    }
}
