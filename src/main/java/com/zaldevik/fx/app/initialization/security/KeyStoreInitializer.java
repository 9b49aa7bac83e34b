/*
 * Opens or creates a per-user JKS key store on disk, naming its file after a hash of the user's
 * email inside the configured keys directory. An existing file is loaded; otherwise
 * JksKeyStoreGenerator builds a new store holding an entry under the configured key alias, and it
 * is written to that file so later runs load the same keys.
 */
package com.zaldevik.fx.app.initialization.security;

import com.zaldevik.bl.security.hashing.HashingAlgorithm;
import com.zaldevik.bl.security.keys.JksKeyStoreGenerator;
import com.zaldevik.bl.security.keys.RsaKeyPairGenerator;
import com.zaldevik.bl.security.keys.X509CertificateGenerator;
import com.zaldevik.fx.app.initialization.Credentials;
import com.zaldevik.fx.app.initialization.Initializer;
import com.zaldevik.fx.app.initialization.exception.InitializationException;
import com.zaldevik.fx.app.settings.initialization.SecuritySettings;
import com.google.common.base.Supplier;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;

public class KeyStoreInitializer implements Initializer<KeyStore> {

    private final Supplier<Credentials> credentialsSupplier;
    private final SecuritySettings securitySettings;
    private final HashingAlgorithm hashingAlgorithm;

    public KeyStoreInitializer(Supplier<Credentials> credentialsSupplier, SecuritySettings securitySettings, HashingAlgorithm hashingAlgorithm) {
        this.credentialsSupplier = credentialsSupplier;
        this.securitySettings = securitySettings;
        this.hashingAlgorithm = hashingAlgorithm;
    }

    @Override
    public KeyStore initialize() throws Exception {
        File keysDir = new File(securitySettings.getKeysDir());

        // This fails only when the directory is missing and cannot be created; any path that
        // already exists is accepted as is.
        if (!keysDir.exists() && !keysDir.mkdirs()) {
            throw new InitializationException("could not access or make keys directory.");
        }

        Credentials credentials = credentialsSupplier.get();
        // Encoding the email as UTF-8 before hashing keeps the file name independent of the
        // platform's default charset, so the same email always finds the same store.
        String storeName = hashingAlgorithm.hash(credentials.getEmail().getBytes("UTF-8"), 12) + ".jks";

        File storeFile = new File(keysDir, storeName);

        KeyStore keyStore;

        if (storeFile.exists()) {
            // The store is read with the same password array that is used when it is written in
            // the branch below.
            keyStore = KeyStore.getInstance("JKS");
            keyStore.load(new FileInputStream(storeFile), new char[0]);
        } else {
            keyStore = new JksKeyStoreGenerator(new X509CertificateGenerator(), new RsaKeyPairGenerator())
                .newStore(securitySettings.getKeyAlias(), new char[0]);
            // Writing the new store right away means the next call takes the load branch instead
            // of generating new keys.
            keyStore.store(new FileOutputStream(storeFile), new char[0]);
        }

        return keyStore;
    }
}
