package com.zaldevik.versioning.repository.download;

/**
 * Thrown when an artifact cannot be downloaded or its checksum does not match. Unchecked, because
 * ArtifactDownloader.accept cannot declare checked exceptions.
 */
public class ArtifactDownloadException extends RuntimeException {
    public ArtifactDownloadException(String message) {
        super(message);
    }

    /**
     * Keeps the original exception as cause for logs and callers.
     */
    public ArtifactDownloadException(String message, Throwable cause) {
        super(message, cause);
    }
}
