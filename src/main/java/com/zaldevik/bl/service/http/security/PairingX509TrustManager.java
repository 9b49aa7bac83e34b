/*
 * Lets a peer whose certificate is not yet trusted pair by matching a one-time PIN. Client and
 * server checks first go to the wrapped dynamic trust manager. On rejection, the leaf certificate
 * is tested against each pending PinCode. A match stores the certificate in the wrapped manager
 * and consumes that PIN, so the certificate is trusted from then on and the PIN cannot pair a
 * second certificate.
 */
package com.zaldevik.bl.service.http.security;

import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.X509TrustManager;

public class PairingX509TrustManager implements X509TrustManager {

    private final DynamicX509TrustManager trustManager;
    /**
     * PINs waiting to be used; each is removed after its first successful pairing.
     */
    private final Set<PinCode> pinCodes;

    public PairingX509TrustManager(DynamicX509TrustManager trustManager) {
        this.trustManager = trustManager;
        pinCodes = new HashSet<>();
    }

    public void addPinCode(PinCode pinCode) {
        pinCodes.add(pinCode);
    }

    public void removePinCode(PinCode pinCode) {
        pinCodes.remove(pinCode);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {

        try {
            trustManager.checkClientTrusted(x509Certificates, s);
        } catch (CertificateException ex) {
            // A rejection is overridden only by a PIN match; otherwise the original exception
            // propagates.
            if (pair(x509Certificates)) return;
            throw ex;
        }

    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {

        try {
            trustManager.checkServerTrusted(x509Certificates, s);
        } catch (CertificateException ex) {
            if (pair(x509Certificates)) return;
            throw ex;
        }

    }

    private boolean pair(Certificate[] certificates) {
        try {
            // Only the leaf at index 0 is tested, and an empty chain fails. Encoding or key store
            // errors count as no match, so the caller rethrows the original rejection.
            return certificates.length > 0 && pair(certificates[0]);
        } catch (CertificateEncodingException | KeyStoreException e) {
            return false;
        }
    }

    private boolean pair(Certificate certificate) throws CertificateEncodingException, KeyStoreException {

        PinCode pinCode = getPinCode(certificate);
        if (pinCode == null) return false;

        // The certificate is stored before the PIN is dropped; if storing throws, the PIN stays
        // pending and the pairing reports failure.
        trustManager.addCertificate(certificate);
        pinCodes.remove(pinCode);

        return true;
    }

    private PinCode getPinCode(Certificate certificate) throws CertificateEncodingException {
        // The first matching PIN in the set's iteration order is the one consumed.
        for (PinCode pin : pinCodes) {
            if (pin.test(certificate)) return pin;
        }
        return null;
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return trustManager.getAcceptedIssuers();
    }

    /**
     * Returns the live set, so a caller's changes alter which PINs are pending.
     */
    public Set<PinCode> getPinCodes() {
        return pinCodes;
    }

    public void removeCertificate(Certificate certificate) throws KeyStoreException {
        trustManager.removeCertificate(certificate);
    }

    public void addCertificate(Certificate certificate) throws KeyStoreException {
        trustManager.addCertificate(certificate);
    }
}
