package com.zaldevik.versioning.repository.cloudservice;

import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.cloud.CloudService;
import com.zaldevik.versioning.ApplicationVersion;
import com.zaldevik.versioning.Artifact;
import com.zaldevik.versioning.ArtifactType;
import com.zaldevik.versioning.ReleaseChannel;
import com.zaldevik.versioning.repository.ArtifactRepository;

import java.io.IOException;

/**
 * Artifact repository that asks a cloud service for artifacts. Deployment listings are not
 * offered by the cloud service, so getArtifactDeployments keeps the Adapter's
 * UnsupportedOperationException.
 */
public class CloudServiceRepository extends ArtifactRepository.Adapter {

    private final CloudService cloudService;

    public CloudServiceRepository(CloudService cloudService) {
        this.cloudService = cloudService;
    }

    @Override
    public Artifact getLatest(ReleaseChannel releaseChannel, String artifactName, ArtifactType artifactType) throws IOException {
        try {
            return cloudService.getLatestArtifact(releaseChannel, artifactName, artifactType);
        } catch (ServiceException e) {
            // Service failures surface as IOException, to fit the repository interface.
            throw new IOException(e);
        }
    }

    @Override
    public Artifact getArtifact(ReleaseChannel releaseChannel, String artifactName, ArtifactType artifactType, ApplicationVersion version) throws IOException {
        try {
            return cloudService.getArtifact(releaseChannel, artifactName, artifactType, version);
        } catch (ServiceException e) {
            // The IOException keeps the ServiceException as cause, and its message is the cause's
            // toString.
            throw new IOException(e);
        }
    }
}
