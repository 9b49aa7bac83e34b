/*
 * Carries the JSON request for the newest artifact of a given name and type on a release channel,
 * built by CloudServiceClient.getLatestArtifact. The @JsonCreator constructor and the annotated
 * getters share the three key constants, so reading and writing use the same names. The object
 * cannot change once it is built.
 */
package com.zaldevik.cloud.http.beans;

import com.zaldevik.versioning.ArtifactType;
import com.zaldevik.versioning.ReleaseChannel;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A request for data about the latest version of an artifact
 */
public class GetLatestArtifactRequest {

    /**
     * Keys here are "releaseChannel" and "artifactType", while GetArtifactRequest uses "channel"
     * and "type" for the same kinds of value, so the two beans' keys must not be merged.
     */
    private static final String RELEASE_CHANNEL = "releaseChannel";
    private static final String NAME = "name";
    private static final String ARTIFACT_TYPE = "artifactType";

    /** The channel to retrieve the artifact from */
    private final ReleaseChannel releaseChannel;

    /** The artifact's name */
    private final String name;

    /** The artifact's type */
    private final ArtifactType artifactType;

    @JsonCreator
    public GetLatestArtifactRequest(
            @JsonProperty(RELEASE_CHANNEL) final ReleaseChannel releaseChannel,
            @JsonProperty(NAME) final String name,
            @JsonProperty(ARTIFACT_TYPE) final ArtifactType artifactType) {

        this.releaseChannel = releaseChannel;
        this.name = name;
        this.artifactType = artifactType;
    }

    @JsonProperty(RELEASE_CHANNEL)
    public ReleaseChannel getReleaseChannel() {
        return this.releaseChannel;
    }

    @JsonProperty(NAME)
    public String getName() {
        return this.name;
    }

    @JsonProperty(ARTIFACT_TYPE)
    public ArtifactType getArtifactType() {
        return this.artifactType;
    }
}
