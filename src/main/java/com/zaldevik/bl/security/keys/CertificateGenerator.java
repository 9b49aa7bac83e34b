package com.zaldevik.bl.security.keys;

import java.security.KeyPair;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import org.bouncycastle.operator.OperatorCreationException;

/**
 * Produces a certificate that binds the public key of the given pair.
 */
public interface CertificateGenerator {
    /**
     * Create a new {@link Certificate} based on the key pair
     * @param pair The RSA pair to embed
     * @return A certificate
     */
    Certificate newCertificate(KeyPair pair) throws OperatorCreationException, CertificateException;
}
