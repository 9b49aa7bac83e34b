package com.zaldevik.cloud.http.beans;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Response from checking whether a certificate is trusted
 */
public class IsCertificateTrustedResponse {

    private static final String TRUSTED = "trusted";

    /** Whether the certificate is trusted */
    private final boolean trusted;

    /**
     * A primitive boolean, so a missing "trusted" key deserializes as false.
     */
    @JsonCreator
    public IsCertificateTrustedResponse(
            @JsonProperty(TRUSTED)
            final boolean trusted) {

        this.trusted = trusted;
    }

    @JsonProperty(TRUSTED)
    public boolean isTrusted() {
        return trusted;
    }
}
