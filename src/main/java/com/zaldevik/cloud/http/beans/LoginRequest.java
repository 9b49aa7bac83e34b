package com.zaldevik.cloud.http.beans;

import com.zaldevik.bl.serialization.json.CertificateJsonDeserializer;
import com.zaldevik.bl.serialization.json.CertificateJsonSerializer;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.security.cert.Certificate;

/**
 * A request to log in to a company's database using its certificate
 */
public class LoginRequest {

    /**
     * Key shared by the creator and the getter.
     */
    private static final String CERTIFICATE = "certificate";

    /** The certificate used to speak with a company's server */
    private final Certificate certificate;

    /**
     * Constructs a new login request
     *
     * @param certificate The certificate to authenticate against
     */
    @JsonCreator
    public LoginRequest(
            @JsonProperty(CERTIFICATE) @JsonDeserialize(using = CertificateJsonDeserializer.class)
            final Certificate certificate) {

        this.certificate = certificate;
    }

    /**
     * The certificate codec pair must match for the login payload to round-trip.
     */
    @JsonProperty(CERTIFICATE)
    @JsonSerialize(using = CertificateJsonSerializer.class)
    public Certificate getCertificate() {
        return certificate;
    }
}
