/*
 * Contract for preparing a repository's data: expose the repository, add one build's artifacts to
 * its store, and clear what was added.
 */
package com.zaldevik.versioning.repository;

import com.zaldevik.versioning.Artifact;

import java.util.Collection;

public interface ArtifactRepositoryInstrumentation {
    ArtifactRepository getRepository();

    void addBuild(Collection<Artifact> buildArtifacts) throws Exception;

    void truncate() throws Exception;
}
