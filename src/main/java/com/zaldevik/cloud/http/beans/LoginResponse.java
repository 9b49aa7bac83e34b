package com.zaldevik.cloud.http.beans;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A response from login
 */
public class LoginResponse {

    /**
     * An instance field rather than static, yet still a compile-time constant, so it can be used
     * in annotations.
     */
    private final String DATABASE_NAME = "databaseName";

    /** The database to log into after the login completes */
    private final String databaseName;

    /**
     * A missing key yields a null database name, which the login clients then pass along
     * unchecked.
     */
    @JsonCreator
    public LoginResponse(@JsonProperty(DATABASE_NAME) final String databaseName) {
        this.databaseName = databaseName;
    }

    @JsonProperty(DATABASE_NAME)
    public String getDatabaseName() {
        return databaseName;
    }
}
