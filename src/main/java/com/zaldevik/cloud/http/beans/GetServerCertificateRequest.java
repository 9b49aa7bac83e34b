package com.zaldevik.cloud.http.beans;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * A request to retrieve the server certificate
 */
public class GetServerCertificateRequest {

    /**
     * Has no fields, so it serializes to an empty JSON object.
     */
    @JsonCreator
    public GetServerCertificateRequest() {}
}
