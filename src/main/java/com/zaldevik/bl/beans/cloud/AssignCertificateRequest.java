/*
 * Request body that carries a username, a password and a certificate through Jackson. The
 * certificate is read and written by the dedicated certificate deserializer and serializer, while
 * the other fields map directly to their JSON names.
 */
package com.zaldevik.bl.beans.cloud;

import com.zaldevik.bl.serialization.json.CertificateJsonDeserializer;
import com.zaldevik.bl.serialization.json.CertificateJsonSerializer;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.security.cert.Certificate;

@SuppressWarnings("SpellCheckingInspection")
public class AssignCertificateRequest {
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    private static final String CERTIFICATE = "certificate";

    private final String username;
    private final String password;
    private final Certificate certificate;

    /**
     * Jackson builds instances through this constructor, using the custom deserializer to turn the
     * JSON certificate field into a Certificate.
     */
    @JsonCreator
    public AssignCertificateRequest(
        @JsonProperty(USERNAME) String username,
        @JsonProperty(PASSWORD) String password,
        @JsonProperty(CERTIFICATE) @JsonDeserialize(using = CertificateJsonDeserializer.class) Certificate certificate
    ) {
        this.username = username;
        this.password = password;
        this.certificate = certificate;
    }

    @JsonProperty(USERNAME)
    public String getUsername() {
        return username;
    }

    @JsonProperty(PASSWORD)
    public String getPassword() {
        return password;
    }

    /**
     * Writing back out goes through the matching serializer, so a serialized request can be read
     * again by the constructor.
     */
    @JsonProperty(CERTIFICATE)
    @JsonSerialize(using = CertificateJsonSerializer.class)
    public Certificate getCertificate() {
        return certificate;
    }
}
