/*
 * Trust manager backed by a mutable KeyStore. Each change to the store rebuilds a platform
 * X509TrustManager from it and swaps it in, and every certificate check is forwarded to whichever
 * manager is current. The factory method builds the first manager before returning, and the add
 * and remove calls keep the store and the checking manager in step.
 */
package com.zaldevik.bl.service.http.security;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class KeyStoreX509TrustManager implements DynamicX509TrustManager {

    /**
     * Runs update once so delegateRef is set; the constructor leaves it null, and the check
     * methods would throw NullPointerException until a manager is built.
     */
    public static KeyStoreX509TrustManager newInstance(KeyStore keyStore) throws KeyStoreException, NoSuchAlgorithmException {

        KeyStoreX509TrustManager trustManager = new KeyStoreX509TrustManager(keyStore);
        trustManager.update();

        return trustManager;

    }

    /**
     * Replaced as a whole by update, so a check running during a rebuild uses either the old or
     * the new manager.
     */
    private final AtomicReference<X509TrustManager> delegateRef;
    private final KeyStore trustStore;

    private KeyStoreX509TrustManager(KeyStore trustStore) {
        this.trustStore = trustStore;
        delegateRef = new AtomicReference<>();
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        delegateRef.get().checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        delegateRef.get().checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return delegateRef.get().getAcceptedIssuers();
    }

    @Override
    public synchronized void addCertificate(Certificate certificate) throws KeyStoreException {
        // A random alias is used, so a certificate already in the store is not added again.
        if (trustStore.getCertificateAlias(certificate) != null) {
            return;
        }
        // The store is changed first; checks only see the new certificate once update has rebuilt
        // the delegate from the store.
        trustStore.setCertificateEntry(UUID.randomUUID().toString(), certificate);
        try {
            update();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // It must have succeeded to reach here!
        }
    }

    public void removeCertificate(String alias) throws KeyStoreException {
        trustStore.deleteEntry(alias);
        try {
            update();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // It must have succeeded to reach here!
        }
    }

    @Override
    public void removeCertificate(Certificate certificate) throws KeyStoreException {
        // Resolves the certificate to its alias in the store, then removes it by that alias, which
        // also rebuilds the delegate.
        removeCertificate(trustStore.getCertificateAlias(certificate));
    }

    @Override
    public List<Certificate> getTrustedCertificates() throws KeyStoreException {

        Enumeration<String> aliases = trustStore.aliases();
        List<Certificate> certificates = new ArrayList<>();

        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            // Key entries are skipped, so only standalone trusted certificates are listed; a store
            // with no such entries yields an empty list.
            if (trustStore.isCertificateEntry(alias)) {
                certificates.add(trustStore.getCertificate(alias));
            }
        }

        return certificates;

    }

    /**
     * Builds a TrustManagerFactory with the platform's default algorithm over the current store
     * contents and keeps the first X509TrustManager it offers. If the factory offers none, the
     * previous delegate stays in place.
     */
    public void update() throws KeyStoreException, NoSuchAlgorithmException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(trustStore);

        for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                delegateRef.set((X509TrustManager)trustManager);
                break;
            }
        }
    }

}
