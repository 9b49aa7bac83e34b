/*
 * Asks the repository for the latest bundle jar of a fixed artifact name on the channel. The
 * version is returned only when it is newer than what currentLatest reports, otherwise null. An
 * IOException is rethrown as RepositoryInaccessibleException, which must be unchecked since get
 * declares nothing.
 */
package com.zaldevik.fx.app.update;

import com.zaldevik.fx.app.update.exception.RepositoryInaccessibleException;
import com.zaldevik.versioning.ApplicationVersion;
import com.zaldevik.versioning.Artifact;
import com.zaldevik.versioning.ArtifactType;
import com.zaldevik.versioning.ReleaseChannel;
import com.zaldevik.versioning.repository.ArtifactRepository;
import com.google.common.base.Supplier;

import java.io.IOException;

public class NewVersionSupplier implements Supplier<ApplicationVersion> {

    private final Supplier<ApplicationVersion> currentLatest;
    private final ArtifactRepository repository;
    private final ReleaseChannel releaseChannel;

    public NewVersionSupplier(Supplier<ApplicationVersion> currentLatest, ArtifactRepository repository, ReleaseChannel releaseChannel) {
        this.currentLatest = currentLatest;
        this.repository = repository;
        this.releaseChannel = releaseChannel;
    }

    @Override
    public ApplicationVersion get() {
        try {
            Artifact artifact =  repository.getLatest(releaseChannel, "zaldevik-app-fx", ArtifactType.BUNDLE_JAR);
            if(artifact != null) {
                // currentLatest may be called twice. A null result means no version is known
                // locally, so any repository version counts as new.
                if(currentLatest.get() == null || artifact.getVersion().compareTo(currentLatest.get()) > 0) {
                    return artifact.getVersion();
                }
            }
        }
        catch (IOException e) {
            throw new RepositoryInaccessibleException(e);
        }

        // Also returned when the repository has no such artifact, or when its version is equal to
        // or older than the current one.
        return null;
    }

}
