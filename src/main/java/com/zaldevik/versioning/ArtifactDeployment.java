package com.zaldevik.versioning;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The artifacts published for one version on one release channel, serialized by Jackson under the
 * property names below.
 */
public class ArtifactDeployment {
    /**
     * Constructor and getters share these names, so serialized deployments read back equal.
     */
    private static final String VERSION = "version", CHANNEL = "channel", ARTIFACTS = "artifacts";

    private final ApplicationVersion version;
    private final ReleaseChannel channel;
    private final List<Artifact> artifacts;

    @JsonCreator
    public ArtifactDeployment(@JsonProperty(VERSION) ApplicationVersion version, @JsonProperty(CHANNEL) ReleaseChannel channel, @JsonProperty(ARTIFACTS) List<Artifact> artifacts) {
        this.version = version;
        this.channel = channel;
        this.artifacts = artifacts;
    }

    @JsonProperty(VERSION)
    public ApplicationVersion getVersion() {
        return version;
    }

    @JsonProperty(CHANNEL)
    public ReleaseChannel getChannel() {
        return channel;
    }

    /**
     * Returns the list as given to the constructor, without copying.
     */
    @JsonProperty(ARTIFACTS)
    public List<Artifact> getArtifacts() {
        return artifacts;
    }

    @Override
    public boolean equals(Object o) {
        // Artifacts are compared with List.equals, so the same artifacts in another order make the
        // deployments unequal.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ArtifactDeployment that = (ArtifactDeployment) o;

        if (getVersion() != null ? !getVersion().equals(that.getVersion()) : that.getVersion() != null) return false;
        // Channel is compared by reference, so equal channels must be the same instance.
        if (getChannel() != that.getChannel()) return false;
        return getArtifacts() != null ? getArtifacts().equals(that.getArtifacts()) : that.getArtifacts() == null;
    }

    @Override
    public int hashCode() {
        // Uses exactly the fields equals compares, with 0 for null.
        int result = getVersion() != null ? getVersion().hashCode() : 0;
        result = 31 * result + (getChannel() != null ? getChannel().hashCode() : 0);
        result = 31 * result + (getArtifacts() != null ? getArtifacts().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ArtifactDeployment{" +
                "version=" + version +
                ", channel=" + channel +
                ", artifacts=" + artifacts +
                '}';
    }
}
