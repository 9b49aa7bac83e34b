/*
 * Creates a self-signed X.509 certificate for a key pair: subject and issuer share the same fixed
 * name, and it is signed with the pair's own private key. It is valid from now for 24 hours and
 * always carries serial number 1.
 */
package com.zaldevik.bl.security.keys;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class X509CertificateGenerator implements CertificateGenerator {
    @Override
    public Certificate newCertificate(KeyPair pair) throws OperatorCreationException, CertificateException {
        Calendar calendar = GregorianCalendar.getInstance();

        Date startDate = calendar.getTime();
        // Adding 24 hours after taking startDate makes endDate exactly one day later.
        calendar.add(Calendar.HOUR, 24);
        Date endDate = calendar.getTime();
        BigInteger serial = BigInteger.ONE;
        X500NameBuilder x500NameBuilder = new X500NameBuilder(BCStyle.INSTANCE)
                .addRDN(BCStyle.OU, "OU")
                .addRDN(BCStyle.O, "O")
                .addRDN(BCStyle.CN, "CN");

        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                x500NameBuilder.build(),
                serial,
                startDate,
                endDate,
                x500NameBuilder.build(),
                pair.getPublic()
        );

        // SHA256WithRSAEncryption needs an RSA private key; the signer builder throws
        // OperatorCreationException if it cannot be built for that key.
        X509CertificateHolder cert = builder.build(new JcaContentSignerBuilder("SHA256WithRSAEncryption").build(pair.getPrivate()));

        // Converts the Bouncy Castle holder into a standard java.security.cert.Certificate through
        // the JCA.
        return new JcaX509CertificateConverter()
                .getCertificate(cert);
    }
}
