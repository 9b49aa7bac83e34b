/*
 * Contract for looking up application artifacts by channel, name and type (either the latest one
 * or a given version) and for listing deployments. The nested Adapter implements every method by
 * throwing UnsupportedOperationException, so a subclass can override only some of the methods and
 * any call to the rest fails.
 */
package com.zaldevik.versioning.repository;

import com.zaldevik.versioning.ApplicationVersion;
import com.zaldevik.versioning.Artifact;
import com.zaldevik.versioning.ArtifactDeployments;
import com.zaldevik.versioning.ArtifactType;
import com.zaldevik.versioning.ReleaseChannel;

import java.io.IOException;

public interface ArtifactRepository {
    /**
     * Obtains the latest release of the application on the specified channel
     *
     * @param releaseChannel the channel to obtain a release from
     * @return artifact containing all relevant update information
     * @see ReleaseChannel
     */
    Artifact getLatest(ReleaseChannel releaseChannel, String artifactName, ArtifactType artifactType) throws IOException;

    /**
     * Looks up the artifact of one exact version, in contrast to getLatest.
     */
    Artifact getArtifact(ReleaseChannel releaseChannel, String artifactName, ArtifactType artifactType, ApplicationVersion version) throws IOException;

    ArtifactDeployments getArtifactDeployments() throws IOException;

    /**
     * Each method throws UnsupportedOperationException until a subclass overrides it.
     */
    class Adapter implements ArtifactRepository {

        @Override
        public Artifact getLatest(ReleaseChannel releaseChannel, String artifactName, ArtifactType artifactType) throws IOException {
            throw new UnsupportedOperationException();
        }

        @Override
        public Artifact getArtifact(ReleaseChannel releaseChannel, String artifactName, ArtifactType artifactType, ApplicationVersion version) throws IOException {
            throw new UnsupportedOperationException();
        }

        @Override
        public ArtifactDeployments getArtifactDeployments() throws IOException {
            throw new UnsupportedOperationException();
        }
    }
}
