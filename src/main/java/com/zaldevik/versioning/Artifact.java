package com.zaldevik.versioning;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One published file of a release: its name, type and version, the SHA-1 of its content and the
 * repository URI it can be downloaded from. Serialized by Jackson under the property names below.
 */
public class Artifact {
    /**
     * Constructor and getters share these names, so serialized artifacts read back equal.
     */
    private static final String NAME = "name", TYPE = "type", VERSION = "version", SHA1 = "sha1", URI = "uri";

    private final String name;
    private final ArtifactType type;
    private final ApplicationVersion version;
    private final String sha1;
    private final String uri;

    /**
     * Jackson leaves any property absent from the JSON null.
     */
    @JsonCreator
    public Artifact(@JsonProperty(NAME) String name, @JsonProperty(TYPE) ArtifactType type, @JsonProperty(VERSION) ApplicationVersion version, @JsonProperty(SHA1) String sha1, @JsonProperty(URI) String uri) {
        this.name = name;
        this.type = type;
        this.version = version;
        this.sha1 = sha1;
        this.uri = uri;
    }

    @JsonProperty(NAME)
    public String getName() {
        return name;
    }

    @JsonProperty(TYPE)
    public ArtifactType getType() {
        return type;
    }

    @JsonProperty(VERSION)
    public ApplicationVersion getVersion() {
        return version;
    }

    /**
     * Hex encoded SHA-1 checksum of the artifact's content; may be null when unknown.
     */
    @JsonProperty(SHA1)
    public String getSha1() {
        return sha1;
    }

    /**
     * Location of the artifact relative to the repository root, in the form /repo/path/name.
     */
    @JsonProperty(URI)
    public String getUri() {
        return uri;
    }

    @Override
    public boolean equals(Object o) {
        // All five fields take part, so two artifacts with the same name and version but different
        // checksums or URIs are unequal.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Artifact artifact = (Artifact) o;

        if (getName() != null ? !getName().equals(artifact.getName()) : artifact.getName() != null) return false;
        // Type is compared by reference, so equal types must be the same instance.
        if (getType() != artifact.getType()) return false;
        if (getVersion() != null ? !getVersion().equals(artifact.getVersion()) : artifact.getVersion() != null) return false;
        if (getSha1() != null ? !getSha1().equals(artifact.getSha1()) : artifact.getSha1() != null) return false;
        return getUri() != null ? getUri().equals(artifact.getUri()) : artifact.getUri() == null;
    }

    @Override
    public int hashCode() {
        // Uses exactly the fields equals compares, with 0 for null, so equal artifacts hash alike.
        int result = getName() != null ? getName().hashCode() : 0;
        result = 31 * result + (getType() != null ? getType().hashCode() : 0);
        result = 31 * result + (getVersion() != null ? getVersion().hashCode() : 0);
        result = 31 * result + (getSha1() != null ? getSha1().hashCode() : 0);
        result = 31 * result + (getUri() != null ? getUri().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Prints every field, including the checksum; null fields print as null.
        return "Artifact{" +
                "name='" + name + '\'' +
                ", type=" + type +
                ", version=" + version +
                ", sha1='" + sha1 + '\'' +
                ", uri='" + uri + '\'' +
                '}';
    }
}
