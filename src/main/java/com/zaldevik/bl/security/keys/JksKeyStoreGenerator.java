/*
 * Builds an in-memory JKS keystore holding one freshly generated key pair, stored under the
 * caller's alias with its certificate. The pair is generated first and then handed to the
 * certificate generator.
 */
package com.zaldevik.bl.security.keys;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import org.bouncycastle.operator.OperatorCreationException;

public class JksKeyStoreGenerator implements KeyStoreGenerator {
    private final CertificateGenerator certificateGenerator;
    private final KeyPairGenerator keyPairGenerator;

    public JksKeyStoreGenerator(CertificateGenerator certificateGenerator, KeyPairGenerator keyPairGenerator) {
        this.certificateGenerator = certificateGenerator;
        this.keyPairGenerator = keyPairGenerator;
    }

    @Override
    public String getType() {
        return "JKS";
    }

    @Override
    public KeyStore newStore(String keyAlias, char[] password) throws KeyStoreException, NoSuchAlgorithmException, IOException, CertificateException, OperatorCreationException {
        KeyStore keyStore = KeyStore.getInstance("JKS");

        KeyPair keyPair = this.keyPairGenerator.newKeyPair();
        Certificate certificate = this.certificateGenerator.newCertificate(keyPair);

        // Loading with null initialises an empty store; setKeyEntry throws on a keystore that was
        // never loaded.
        keyStore.load(null); //init the keystore
        // The password guards only this key entry; the certificate array is the entry's chain of
        // length one.
        keyStore.setKeyEntry(keyAlias, keyPair.getPrivate(), password, new Certificate[] {certificate});
        return keyStore;
    }
}
