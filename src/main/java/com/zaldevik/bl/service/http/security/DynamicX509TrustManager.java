/*
 * Trust manager whose set of trusted certificates can be listed, added to and removed from while
 * it is in use.
 */
package com.zaldevik.bl.service.http.security;

import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.util.List;

import javax.net.ssl.X509TrustManager;

public interface DynamicX509TrustManager extends X509TrustManager {

    List<Certificate> getTrustedCertificates() throws KeyStoreException;

    void removeCertificate(Certificate certificate) throws KeyStoreException;

    void addCertificate(Certificate certificate) throws KeyStoreException;

}
