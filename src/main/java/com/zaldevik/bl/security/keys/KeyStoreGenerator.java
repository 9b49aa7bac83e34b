package com.zaldevik.bl.security.keys;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.bouncycastle.operator.OperatorCreationException;

/**
 * Creates keystores already holding a new key entry. getType names the KeyStore type of the stores
 * it returns.
 */
public interface KeyStoreGenerator {
    /**
     * @return The type of keystore this Generator produces
     */
    String getType();

    /**
     * Create a new store
     * @param keyAlias The alias to store the key pair under
     * @param password The password for accessing the private key
     * @return A loaded keystore
     */
    KeyStore newStore(String keyAlias, char[] password) throws KeyStoreException, NoSuchAlgorithmException, IOException, CertificateException, OperatorCreationException;

}
