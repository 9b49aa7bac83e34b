package com.zaldevik.cloud.server;

import com.zaldevik.bl.beans.cloud.AssignCertificateRequest;
import com.zaldevik.bl.beans.cloud.LoginRequest;
import com.zaldevik.bl.security.dbname.HashingDatabaseNameResolver;
import com.zaldevik.bl.security.hashing.HashingAlgorithms;
import com.zaldevik.bl.security.keys.RsaKeyPairGenerator;
import com.zaldevik.bl.security.keys.X509CertificateGenerator;
import com.zaldevik.bl.security.passwords.BcryptPasswordEncryption;
import com.zaldevik.bl.service.cloud.CloudService;
import com.zaldevik.bl.service.exception.InvalidCredentialsException;
import com.zaldevik.bl.service.exception.UnknownCertificateException;
import com.zaldevik.bl.util.reflect.Stub;
import com.zaldevik.cloud.server.persistence.CloudServerPersistence;
import com.zaldevik.cloud.server.persistence.jdbc.JdbcCloudServerPersistence;
import com.zaldevik.versioning.repository.ArtifactRepository;

import org.junit.jupiter.api.Test;

import java.security.cert.Certificate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The embedded login server of a standalone master, built as CloudLoginServiceInitializer and
 * CloudServiceInitializer build it.
 */
class StandaloneLoginTest {

    private static final String EMAIL = "owner@example.com";

    @Test
    void assignsCertificateLogsInAgainAndRefusesStrangers() throws Exception {
        // The persistence lives in memory, so each run starts with no users, configurations or
        // certificates.
        CloudServerPersistence persistence = JdbcCloudServerPersistence.createInMemory();
        CloudLoginServer server = new CloudLoginServer(persistence, Stub.of(ArtifactRepository.class), new BcryptPasswordEncryption());
        // The same FNV-1a resolver the name is checked against below, derived from the email
        // alone.
        String databaseName = new HashingDatabaseNameResolver(HashingAlgorithms.FNV_1A).resolve(EMAIL);
        // The password is stored as a bcrypt hash made by a separate instance; the server's own
        // instance must verify it.
        persistence.addUser(1, EMAIL, new BcryptPasswordEncryption().hash("secret"), 1, databaseName);
        // max_clients of 999 in the group created here. Login must read it back as the number 999.
        persistence.addConfiguration("max_clients", "999", persistence.addConfigurationGroup(1, -1));
        Certificate certificate = newCertificate();

        // Email and password bind the certificate to the account. After that, login needs only the
        // certificate.
        CloudService assigned = server.assignCertificate(new AssignCertificateRequest(EMAIL, "secret", certificate));
        assertEquals(databaseName, assigned.getDatabaseName());

        CloudService loggedIn = server.login(new LoginRequest(certificate));
        assertEquals(databaseName, loggedIn.getDatabaseName());
        assertEquals(999, loggedIn.getServiceConfiguration().getMaxClients().value());

        // A wrong password and an unknown email both end in InvalidCredentialsException, with
        // nothing to tell them apart.
        assertThrows(InvalidCredentialsException.class,
                () -> server.assignCertificate(new AssignCertificateRequest(EMAIL, "wrong", certificate)));
        assertThrows(InvalidCredentialsException.class,
                () -> server.assignCertificate(new AssignCertificateRequest("nobody@example.com", "secret", certificate)));
        // A certificate never assigned is refused with UnknownCertificateException, not
        // InvalidCredentialsException.
        assertThrows(UnknownCertificateException.class, () -> server.login(new LoginRequest(newCertificate())));
    }

    private static Certificate newCertificate() throws Exception {
        return new X509CertificateGenerator().newCertificate(new RsaKeyPairGenerator().newKeyPair());
    }
}
