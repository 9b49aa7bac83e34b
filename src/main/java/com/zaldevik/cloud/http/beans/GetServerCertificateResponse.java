package com.zaldevik.cloud.http.beans;

import com.zaldevik.bl.serialization.json.CertificateJsonDeserializer;
import com.zaldevik.bl.serialization.json.CertificateJsonSerializer;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.security.cert.Certificate;

/**
 * A response containing the server certificate
 */
public class GetServerCertificateResponse {

    /**
     * Same key as the other certificate beans; the getter and creator must agree on it.
     */
    private static final String CERTIFICATE = "certificate";

    /** The certificate used to speak with a company's server */
    private final Certificate certificate;

    /**
     * Constructs the response
     *
     * @param certificate The server's certificate
     */
    @JsonCreator
    public GetServerCertificateResponse(
            @JsonProperty(CERTIFICATE) @JsonDeserialize(using = CertificateJsonDeserializer.class)
            final Certificate certificate) {

        this.certificate = certificate;
    }

    /**
     * Serializer and deserializer must stay paired so the certificate survives a round trip.
     */
    @JsonProperty(CERTIFICATE)
    @JsonSerialize(using = CertificateJsonSerializer.class)
    public Certificate getCertificate() {
        return certificate;
    }
}
