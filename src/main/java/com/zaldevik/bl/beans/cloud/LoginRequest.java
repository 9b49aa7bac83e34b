/*
 * Request body holding only a certificate, converted to and from JSON by the same custom
 * certificate deserializer and serializer as the other certificate requests.
 */
package com.zaldevik.bl.beans.cloud;

import com.zaldevik.bl.serialization.json.CertificateJsonDeserializer;
import com.zaldevik.bl.serialization.json.CertificateJsonSerializer;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.security.cert.Certificate;

public class LoginRequest {
    private static final String CERTIFICATE = "certificate";

    private final Certificate certificate;

    /**
     * The certificate field is turned into a Certificate here, and getCertificate writes it back
     * with the matching serializer.
     */
    @JsonCreator
    public LoginRequest(
        @JsonProperty(CERTIFICATE)  @JsonDeserialize(using = CertificateJsonDeserializer.class) Certificate certificate
    ) {
        this.certificate = certificate;
    }

    @JsonProperty(CERTIFICATE)
    @JsonSerialize(using = CertificateJsonSerializer.class)
    public Certificate getCertificate() {
        return certificate;
    }
}
