package com.zaldevik.cloud.http.beans;

import com.zaldevik.bl.serialization.json.CertificateJsonDeserializer;
import com.zaldevik.bl.serialization.json.CertificateJsonSerializer;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.security.cert.Certificate;

/**
 * Identifies a client by its certificate
 */
public class ClientIdentification {

    /**
     * JSON key shared by the creator parameter and the getter; renaming one side alone breaks
     * round-tripping.
     */
    private static final String CERTIFICATE = "certificate";

    /** The certificate used to speak with a company's server */
    private final Certificate certificate;

    /**
     * Constructs the identification
     *
     * @param certificate The client's certificate
     */
    @JsonCreator
    public ClientIdentification(
            @JsonProperty(CERTIFICATE) @JsonDeserialize(using = CertificateJsonDeserializer.class)
            final Certificate certificate) {

        this.certificate = certificate;
    }

    /**
     * The custom serializer here must pair with the deserializer on the constructor, so a
     * certificate written out can be read back in.
     */
    @JsonProperty(CERTIFICATE)
    @JsonSerialize(using = CertificateJsonSerializer.class)
    public Certificate getCertificate() {
        return certificate;
    }
}
