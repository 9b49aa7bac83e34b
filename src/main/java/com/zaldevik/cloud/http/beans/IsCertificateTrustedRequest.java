package com.zaldevik.cloud.http.beans;

import com.zaldevik.bl.serialization.json.CertificateJsonDeserializer;
import com.zaldevik.bl.serialization.json.CertificateJsonSerializer;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.security.cert.Certificate;

/**
 * A request to check whether a certificate is trusted
 */
public class IsCertificateTrustedRequest {

    /**
     * The key must match the getter's annotation for round-tripping.
     */
    private static final String CERTIFICATE = "certificate";

    /** The certificate used to speak with a company's server */
    private final Certificate certificate;

    /**
     * Constructs the request
     *
     * @param certificate The certificate to check
     */
    @JsonCreator
    public IsCertificateTrustedRequest(
            @JsonProperty(CERTIFICATE) @JsonDeserialize(using = CertificateJsonDeserializer.class)
            final Certificate certificate) {

        this.certificate = certificate;
    }

    /**
     * Uses the same certificate codec pair as the other certificate beans.
     */
    @JsonProperty(CERTIFICATE)
    @JsonSerialize(using = CertificateJsonSerializer.class)
    public Certificate getCertificate() {
        return certificate;
    }
}
