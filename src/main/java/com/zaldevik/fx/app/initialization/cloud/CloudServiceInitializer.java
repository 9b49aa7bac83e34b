/*
 * Logs the user into the cloud service for the first time and returns the resulting CloudService.
 * When the supplied login service is the embedded CloudLoginServer, it first seeds that server's
 * persistence with the user's account. The seeded account holds a bcrypt hash of the password and
 * a database name resolved from the email, plus a configuration group holding max_clients set to
 * 999. It then asks the login service to assign the supplied certificate using the same email and
 * password, and the reply is the returned service.
 */
package com.zaldevik.fx.app.initialization.cloud;

import com.zaldevik.bl.beans.cloud.AssignCertificateRequest;
import com.zaldevik.bl.security.dbname.DatabaseNameResolver;
import com.zaldevik.bl.security.passwords.BcryptPasswordEncryption;
import com.zaldevik.bl.service.cloud.CloudLoginService;
import com.zaldevik.bl.service.cloud.CloudService;
import com.zaldevik.cloud.server.CloudLoginServer;
import com.zaldevik.cloud.server.persistence.CloudServerPersistence;
import com.zaldevik.fx.app.initialization.Credentials;
import com.zaldevik.fx.app.initialization.Initializer;
import com.google.common.base.Supplier;

import java.security.cert.Certificate;

/**
 * {@link Initializer} for initially logging into  the cloud service.
 */
public class CloudServiceInitializer implements Initializer<CloudService> {
    private final Supplier<CloudLoginService> loginServiceSupplier;
    private final Supplier<Credentials> credentialsSupplier;
    private final Supplier<Certificate> certificateSupplier;
    private final DatabaseNameResolver databaseNameResolver;

    public CloudServiceInitializer(Supplier<CloudLoginService> loginServiceSupplier, Supplier<Credentials> credentialsSupplier, Supplier<Certificate> certificateSupplier, DatabaseNameResolver databaseNameResolver) {
        this.loginServiceSupplier = loginServiceSupplier;
        this.credentialsSupplier = credentialsSupplier;
        this.certificateSupplier = certificateSupplier;
        this.databaseNameResolver = databaseNameResolver;
    }

    @Override
    public CloudService initialize() throws Exception {
        // the credentials used to log into the cloud service
        Credentials credentials = credentialsSupplier.get();

        CloudLoginService cloudService = loginServiceSupplier.get();
        // Seeding happens before assignCertificate, so the embedded server already holds an
        // account matching the credentials sent below; a remote client skips this step entirely.
        if (cloudService instanceof CloudLoginServer) {
            // we're standalone, add the user account to the cloud server
            CloudServerPersistence persistence = ((CloudLoginServer) cloudService).getPersistence();

            // add the user account now
            persistence.addUser(1,
                    credentials.getEmail(),
                    new BcryptPasswordEncryption().hash(credentials.getPassword()),
                    1,
                    databaseNameResolver.resolve(credentials.getEmail()));

            // add configuration to the user account
            persistence.addConfiguration("max_clients", "999", persistence.addConfigurationGroup(1, -1));
        }

        Certificate certificate = certificateSupplier.get();

        // The plain password is sent here, while the embedded server stored only its bcrypt hash.
        return cloudService.assignCertificate(new AssignCertificateRequest(credentials.getEmail(), credentials.getPassword(), certificate));
    }
}
