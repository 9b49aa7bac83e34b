/*
 * Carries a JSON request that names one artifact by release channel, name, type and exact version;
 * CloudServiceClient.getArtifact builds it and hands it to the HTTP client. The @JsonCreator
 * constructor reads the same four keys that the annotated getters write, so one set of names
 * serves both directions. The object cannot change once it is built.
 */
package com.zaldevik.cloud.http.beans;

import com.zaldevik.versioning.ApplicationVersion;
import com.zaldevik.versioning.ArtifactType;
import com.zaldevik.versioning.ReleaseChannel;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A request for data about a specific version of an artifact
 */
public class GetArtifactRequest {

    /**
     * These wire keys are "channel" and "type", unlike the "releaseChannel" and "artifactType"
     * keys of GetLatestArtifactRequest. Each bean must keep its own names to match what the server
     * expects.
     */
    private static final String RELEASE_CHANNEL = "channel";
    private static final String NAME = "name";
    private static final String TYPE = "type";
    private static final String VERSION = "version";

    /** The channel to retrieve the artifact from */
    private final ReleaseChannel channel;

    /** The artifact's name */
    private final String name;

    /** The artifact's type */
    private final ArtifactType type;

    /** The version to check */
    private final ApplicationVersion version;

    @JsonCreator
    public GetArtifactRequest(
            @JsonProperty(RELEASE_CHANNEL)
            final ReleaseChannel channel,

            @JsonProperty(NAME)
            final String name,

            @JsonProperty(TYPE)
            final ArtifactType type,

            @JsonProperty(VERSION)
            final ApplicationVersion version) {

        this.channel = channel;
        this.name = name;
        this.type = type;
        this.version = version;
    }

    @JsonProperty(RELEASE_CHANNEL)
    public ReleaseChannel getChannel() {
        return this.channel;
    }

    @JsonProperty(NAME)
    public String getName() {
        return this.name;
    }

    @JsonProperty(TYPE)
    public ArtifactType getType() {
        return this.type;
    }

    @JsonProperty(VERSION)
    public ApplicationVersion getVersion() { return this.version; }
}
