/*
 * Stores the certificate of the chosen server endpoint as a trusted entry under a fixed alias in
 * the supplied key store, and does nothing for a null endpoint.
 */
package com.zaldevik.fx.app.initialization.discovery;

import com.zaldevik.bl.service.discovery.beans.ServerEndpoint;
import com.zaldevik.fx.app.initialization.InitializationConsumer;
import com.google.common.base.Supplier;

import java.security.KeyStore;

public class TrustSeverCertificate implements InitializationConsumer<ServerEndpoint> {
    private final Supplier<KeyStore> keyStoreSupplier;
    private final String serverAlias;

    public TrustSeverCertificate(Supplier<KeyStore> keyStoreSupplier, String serverAlias) {
        this.keyStoreSupplier = keyStoreSupplier;
        this.serverAlias = serverAlias;
    }

    @Override
    public void accept(ServerEndpoint input) throws Exception {
        if (input != null) {
            KeyStore keyStore = keyStoreSupplier.get();
            // setCertificateEntry replaces any trusted certificate already kept under serverAlias.
            keyStore.setCertificateEntry(serverAlias, input.getCertificate());
        }
    }
}
