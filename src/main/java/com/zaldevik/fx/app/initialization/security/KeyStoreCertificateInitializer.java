/*
 * Looks up a certificate under a fixed alias in a key store that is fetched from a supplier when
 * initialize runs.
 */
package com.zaldevik.fx.app.initialization.security;

import com.zaldevik.fx.app.initialization.Initializer;
import com.google.common.base.Supplier;

import java.security.KeyStore;
import java.security.cert.Certificate;

public class KeyStoreCertificateInitializer implements Initializer<Certificate> {

    private final Supplier<KeyStore> keyStoreSupplier;
    private final String alias;

    public KeyStoreCertificateInitializer(Supplier<KeyStore> keyStoreSupplier, String alias) {
        this.keyStoreSupplier = keyStoreSupplier;
        this.alias = alias;
    }

    @Override
    public Certificate initialize() throws Exception {
        KeyStore keyStore = keyStoreSupplier.get();
        // KeyStore.getCertificate returns null when no entry has this alias, and throws
        // KeyStoreException if the store has not been loaded.
        return keyStore.getCertificate(alias);
    }
}
