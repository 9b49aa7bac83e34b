package com.zaldevik.versioning.repository.download;

import com.zaldevik.bl.functions.Consumer;
import com.zaldevik.bl.util.StatusTrackingInputStream;
import com.zaldevik.bl.util.StreamStatus;
import com.zaldevik.bl.util.reflect.Publisher;
import com.zaldevik.bl.util.time.TimeProvider;
import com.zaldevik.versioning.Artifact;
import com.google.common.io.BaseEncoding;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * Downloads an artifact from the repository at repositoryUrl + artifact URI into a file named
 * fileName inside directory, checking the SHA-1 of the content when the artifact carries one.
 * Listeners hear of the start, the failure or the completion of each download.
 */
public class ArtifactDownloader implements Consumer<Artifact> {

    private final String repositoryUrl;
    private final File directory;
    private final String fileName;
    private final TimeProvider timeProvider;
    private final Collection<Listener> listenerCollection;
    private final Listener listeners;

    /**
     * A null repositoryUrl means artifact URIs are taken as full URLs.
     */
    public ArtifactDownloader(String repositoryUrl, File directory, String fileName, TimeProvider timeProvider) {
        this.repositoryUrl = repositoryUrl;
        this.directory = directory;
        this.fileName = fileName;
        this.timeProvider = timeProvider;
        // A set, so adding the same listener twice registers it once.
        this.listenerCollection = new LinkedHashSet<>();
        this.listeners = Publisher.create(Listener.class, listenerCollection);
    }

    public void addListener(Listener listener) {
        listenerCollection.add(listener);
    }

    /**
     * Downloads the artifact, replacing any existing file of the same name. On failure the
     * listeners get downloadFailed, the partial file is deleted and ArtifactDownloadException is
     * thrown.
     */
    @Override
    public void accept(Artifact artifact) {
        File target = new File(directory, fileName);
        try {
            // A fresh digest per call keeps calls from sharing hashing state.
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            URLConnection connection = new URL(getArtifactUrl(artifact)).openConnection();
            // Only HTTP connections have a status; other schemes, such as file URLs, skip this
            // check.
            if (connection instanceof HttpURLConnection) {
                int status = ((HttpURLConnection) connection).getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    // Thrown inside the try, so the target file is deleted and listeners hear of
                    // the failure.
                    throw new IOException(String.format("Unexpected response status %d for %s", status, connection.getURL()));
                }
            }

            // FileOutputStream empties an existing file first; DigestOutputStream hashes exactly
            // the bytes written to disk.
            try (StatusTrackingInputStream in = new StatusTrackingInputStream(connection.getInputStream(), timeProvider);
                 OutputStream out = new DigestOutputStream(new FileOutputStream(target), digest)) {
                // The size is -1 when the server does not send a content length.
                listeners.downloadStarted(artifact, in, connection.getContentLengthLong());
                ByteStreams.copy(in, out);
            }

            // Twenty digest bytes become 40 lowercase hex characters; equalsIgnoreCase below also
            // accepts an uppercase expected value.
            String sha1 = BaseEncoding.base16().lowerCase().encode(digest.digest());
            // Without an expected checksum any content is accepted.
            if (artifact.getSha1() != null && !artifact.getSha1().equalsIgnoreCase(sha1)) {
                throw new IOException(String.format("SHA-1 mismatch for %s: expected %s, got %s", artifact.getUri(), artifact.getSha1(), sha1));
            }
        } catch (IOException | NoSuchAlgorithmException e) {
            // The streams are already closed here; the result of delete is ignored, as the file
            // may never have been made.
            target.delete();
            Failure failure = new Failure(String.format("Failed to download %s: %s", artifact, e.getMessage()), e);
            listeners.downloadFailed(artifact, failure);
            throw new ArtifactDownloadException(failure.getMessage(), e);
        }

        // Reached only after the copy and checksum both succeeded.
        listeners.downloadComplete(artifact);
    }

    /**
     * Joins the repository URL and the artifact URI with exactly one slash; without a repository
     * URL the artifact URI is used as is.
     */
    private String getArtifactUrl(Artifact artifact) {
        String uri = artifact.getUri();
        if (repositoryUrl == null) {
            return uri;
        }
        String base = repositoryUrl.endsWith("/") ? repositoryUrl.substring(0, repositoryUrl.length() - 1) : repositoryUrl;
        return uri.startsWith("/") ? base + uri : base + "/" + uri;
    }

    public interface Listener {
        /**
         * The status is updated while the download runs; fileSize is -1 when unknown.
         */
        void downloadStarted(Artifact artifact, StreamStatus streamStatus, long fileSize);

        void downloadFailed(Artifact artifact, Failure failure);

        void downloadComplete(Artifact artifact);
    }

    /**
     * The reason a download failed.
     */
    public static class Failure {
        private final String message;
        private final Throwable cause;

        public Failure(String message, Throwable cause) {
            this.message = message;
            this.cause = cause;
        }

        public String getMessage() {
            return message;
        }

        public Throwable getCause() {
            return cause;
        }
    }
}
