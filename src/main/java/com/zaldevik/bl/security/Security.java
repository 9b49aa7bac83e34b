package com.zaldevik.bl.security;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * TLS contexts over the terminal's own key store.
 */
public class Security {
    private Security() {
    }

    /**
     * @return a TLS context that presents the keys of the key store and decides trust with the trust manager
     */
    public static SSLContext createSslContext(KeyStore keyStore, char[] password, X509TrustManager trustManager)
            throws NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException, KeyManagementException {
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The password unlocks the private keys in the key store. A wrong one makes init throw
        // UnrecoverableKeyException.
        keyManagerFactory.init(keyStore, password);

        SSLContext sslContext = SSLContext.getInstance("TLS");
        // The single trust manager replaces the default trust store. A null SecureRandom leaves
        // randomness to the JSSE default.
        sslContext.init(keyManagerFactory.getKeyManagers(), new TrustManager[]{trustManager}, null);
        return sslContext;
    }
}
