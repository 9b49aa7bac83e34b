/*
 * Derives a device identifier string by hashing the encoded public key of a certificate that is
 * fetched from a supplier when initialize runs.
 */
package com.zaldevik.fx.app.initialization.security;

import com.zaldevik.bl.security.hashing.HashingAlgorithm;
import com.zaldevik.fx.app.initialization.Initializer;
import com.google.common.base.Supplier;

import java.security.cert.Certificate;

public class DeviceIdInitializer implements Initializer<String> {

    private final Supplier<Certificate> certificateSupplier;
    private final HashingAlgorithm hashingAlgorithm;

    public DeviceIdInitializer(Supplier<Certificate> certificateSupplier, HashingAlgorithm hashingAlgorithm) {
        this.certificateSupplier = certificateSupplier;
        this.hashingAlgorithm = hashingAlgorithm;
    }

    @Override
    public String initialize() throws Exception {
        // A null certificate, for example when the key store has no entry under the expected
        // alias, makes getPublicKey throw NullPointerException.
        Certificate certificate = certificateSupplier.get();
        return hashingAlgorithm.hash(certificate.getPublicKey().getEncoded(), 16);
    }
}
