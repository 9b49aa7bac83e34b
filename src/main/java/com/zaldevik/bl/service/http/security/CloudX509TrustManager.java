/*
 * Adds a cloud-service fallback to client-certificate checks. When the wrapped trust manager
 * rejects a client chain, the leaf certificate is checked with the cloud service. If the service
 * accepts it, the certificate is stored in the wrapped manager so later checks pass locally.
 * Server checks, accepted issuers and certificate storage all go straight to the delegate.
 */
package com.zaldevik.bl.service.http.security;

import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.cloud.CloudService;

import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

public class CloudX509TrustManager implements DynamicX509TrustManager {

    /**
     * Holds the stored certificates; every call other than the client-check fallback is forwarded
     * here unchanged.
     */
    private final DynamicX509TrustManager delegate;
    private final CloudService cloudService;

    public CloudX509TrustManager(DynamicX509TrustManager delegate, CloudService cloudService) {
        this.delegate = delegate;
        this.cloudService = cloudService;
    }

    @Override
    public List<Certificate> getTrustedCertificates() throws KeyStoreException {
        return delegate.getTrustedCertificates();
    }

    @Override
    public void removeCertificate(Certificate certificate) throws KeyStoreException {
        delegate.removeCertificate(certificate);
    }

    @Override
    public void addCertificate(Certificate certificate) throws KeyStoreException {
        delegate.addCertificate(certificate);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
        try {
            delegate.checkClientTrusted(x509Certificates, s);
        } catch (CertificateException ex) {
            try {
                // Only the leaf at index 0 is checked. An empty chain or a refusal rethrows the
                // delegate's original exception, and the catches below do not intercept it because
                // they match only ServiceException and KeyStoreException.
                if (x509Certificates.length > 0 && cloudService.isCertificateTrusted(x509Certificates[0])) {
                    // Goes through this class's addCertificate, which forwards to the delegate, so
                    // the next check of this certificate passes without a cloud call.
                    addCertificate(x509Certificates[0]);
                } else throw ex;
            } catch (ServiceException e) {
                throw new CertificateException("could not check certificate trust with cloud service", e);
            } catch (KeyStoreException e) {
                throw new CertificateException("could not add client certificate", e);
            }
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
        delegate.checkServerTrusted(x509Certificates, s);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return delegate.getAcceptedIssuers();
    }
}
