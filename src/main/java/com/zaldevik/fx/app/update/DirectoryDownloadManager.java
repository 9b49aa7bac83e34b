/*
 * Tracks which application versions are downloaded into a directory, one subdirectory per full
 * version string, and downloads new ones. create seeds a sorted version set from the
 * subdirectories whose names parse as versions and registers a watch for entry creation and
 * deletion; run and pollWatchEvents later fold those events into the set. A download fills a
 * temporary directory inside the download directory, then renames it to the version directory and
 * records the version, both under the write lock. The read-write lock guards the set across
 * getVersions, download commits, deleteVersion and event polling.
 */
package com.zaldevik.fx.app.update;

import com.zaldevik.bl.util.time.TimeProvider;
import com.zaldevik.fx.app.update.exception.UpdateServiceException;
import com.zaldevik.versioning.ApplicationVersion;
import com.zaldevik.versioning.Artifact;
import com.zaldevik.versioning.ArtifactType;
import com.zaldevik.versioning.ReleaseChannel;
import com.zaldevik.versioning.repository.ArtifactRepository;
import com.zaldevik.versioning.repository.download.ArtifactDownloader;
import com.google.common.base.Supplier;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.io.FileUtils;

public class DirectoryDownloadManager implements UpdateService.DownloadManager, Runnable {

    private final ReleaseChannel releaseChannel;
    private final ArtifactRepository repository;
    private final String repositoryUrl;
    private final File downloadDirectory;
    private final WatchKey watchKey;
    /**
     * Ordered by ApplicationVersion's natural ordering and guarded by rwl.
     */
    private final SortedSet<ApplicationVersion> availableVersions;
    private final TimeProvider timeProvider;
    private final ReadWriteLock rwl;

    public static DirectoryDownloadManager create(ReleaseChannel releaseChannel, ArtifactRepository repository, String repositoryUrl, File downloadDirectory) throws IOException {
        Path downloadPath = downloadDirectory.toPath();

        WatchService watchService =
                downloadPath.getFileSystem().newWatchService();

        // Only direct entries of the download directory raise events, and each event carries the
        // entry's name relative to it.
        WatchKey watchKey =
                downloadDirectory.toPath().register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE);

        SortedSet<ApplicationVersion> availableVersions = new TreeSet<ApplicationVersion>();
        // The watch is registered before the scan, so a directory created during the scan also
        // arrives as an event. Adding it twice leaves the set unchanged.
        availableVersions.addAll(new DirectoryVersionsSupplier(downloadDirectory).get());

        return new DirectoryDownloadManager(releaseChannel, repository, repositoryUrl, downloadDirectory, watchKey, availableVersions, TimeProvider.SYSTEM);
    }

    public DirectoryDownloadManager(ReleaseChannel releaseChannel, ArtifactRepository repository, String repositoryUrl, File downloadDirectory, WatchKey watchKey, SortedSet<ApplicationVersion> availableVersions, TimeProvider timeProvider) {
        this.releaseChannel = releaseChannel;
        this.repository = repository;
        this.repositoryUrl = repositoryUrl;
        this.downloadDirectory = downloadDirectory;
        this.watchKey = watchKey;
        this.availableVersions = availableVersions;
        this.timeProvider = timeProvider;
        this.rwl = new ReentrantReadWriteLock();
    }

    @Override
    public SortedSet<ApplicationVersion> getVersions() {
        rwl.readLock().lock();
        try {
            // Copies under the read lock, so callers can iterate without holding the lock and do
            // not see later changes.
            return new TreeSet<ApplicationVersion>(availableVersions);
        }
        finally { rwl.readLock().unlock(); }
    }

    @Override
    public DownloadBuilder downloadArtifacts(final ApplicationVersion version) {
        return new DownloadBuilder() {
            // Equality on name and type lets the LinkedHashSet drop repeated requests for the same
            // artifact while keeping first-request order.
            class DownloadEntry {
                private final String name;
                private final ArtifactType type;

                DownloadEntry(String name, ArtifactType type) {
                    this.name = name;
                    this.type = type;
                }

                @Override
                public boolean equals(Object o) {
                    if (this == o) return true;
                    if (o == null || getClass() != o.getClass()) return false;

                    DownloadEntry that = (DownloadEntry) o;

                    if (name != null ? !name.equals(that.name) : that.name != null) return false;
                    return type == that.type;

                }

                @Override
                public int hashCode() {
                    int result = name != null ? name.hashCode() : 0;
                    result = 31 * result + (type != null ? type.hashCode() : 0);
                    return result;
                }
            }

            private final Set<DownloadEntry> downloadEntries = new LinkedHashSet<DownloadEntry>();
            private final Set<ArtifactDownloader.Listener> listeners = new LinkedHashSet<ArtifactDownloader.Listener>();

            @Override
            public DownloadBuilder artifact(String name, ArtifactType type) {
                downloadEntries.add(new DownloadEntry(name, type));
                return this;
            }

            @Override
            public DownloadBuilder withListener(ArtifactDownloader.Listener listener) {
                listeners.add(listener);
                return this;
            }

            @Override
            public void download() throws IOException {
                // An empty request returns without touching the disk or the version set.
                if(downloadEntries.size() == 0) { return; }

                // Creating the temporary directory inside the download directory keeps it on the
                // same file system as the version directory, since renameTo may fail across file
                // systems.
                File tempDir = java.nio.file.Files.createTempDirectory(downloadDirectory.toPath(), ".download-").toFile();
                try {
                    for (DownloadEntry entry : downloadEntries) {
                        // A missing artifact aborts the whole download, and the outer finally
                        // deletes whatever was already fetched.
                        Artifact artifact = repository.getArtifact(releaseChannel, entry.name, entry.type, version);
                        if (artifact == null) {
                            throw new IllegalStateException(String.format("Artifact %s.%s:%s does not exist in repository",
                                    entry.name, entry.type.toString(), version.getFullVersionString()));
                        }
                        // Each file is named "name.type" inside the temporary directory, which
                        // after the rename is the path getArtifactFile returns.
                        ArtifactDownloader downloader = new ArtifactDownloader(repositoryUrl, tempDir, String.format("%s.%s", entry.name, entry.type.toString()), timeProvider);
                        for (ArtifactDownloader.Listener listener : listeners) {
                            downloader.addListener(listener);
                        }
                        downloader.accept(artifact);
                    }

                    // The write lock covers only the rename and the set update, so readers are not
                    // blocked during the transfer itself.
                    rwl.writeLock().lock();
                    try {
                        File versionDirectory = getVersionDirectory(version);
                        // On a failed rename the exception propagates and the outer finally
                        // removes the temporary directory.
                        if (!tempDir.renameTo(versionDirectory)) {
                            throw new UpdateServiceException(String.format("Unable to move temporary download directory: %s\n" +
                                    "To directory: %s", tempDir.getAbsolutePath(), versionDirectory.getAbsolutePath()));
                        }
                        // The version is recorded at once instead of waiting for the watch event.
                        // The later create event for the same name then leaves the set unchanged.
                        availableVersions.add(version);
                    } finally {
                        rwl.writeLock().unlock();
                    }
                }
                finally {
                    // After a successful rename the temporary directory no longer exists, so this
                    // only cleans up after a failure.
                    if(tempDir.exists()) {
                        FileUtils.deleteQuietly(tempDir);
                    }
                }
            }
        };
    }

    /**
     * Each get takes a fresh snapshot, so a holder of this supplier always sees the current set.
     */
    public Supplier<SortedSet<ApplicationVersion>> versions() {
        return new Supplier<SortedSet<ApplicationVersion>>() {
            @Override
            public SortedSet<ApplicationVersion> get() {
                return getVersions();
            }
        };
    }

    @Override
    public void deleteVersion(ApplicationVersion version) {
        rwl.writeLock().lock();
        try {
            if(availableVersions.contains(version)) {
                // The version leaves the set only when deletion succeeds. If deleteQuietly returns
                // false, the version stays listed.
                if(FileUtils.deleteQuietly(getVersionDirectory(version))) {
                    availableVersions.remove(version);
                }
            }
        }
        finally { rwl.writeLock().unlock(); }
    }

    @Override
    public File getArtifactFile(ApplicationVersion version, String name, ArtifactType type) {
        // Builds the same path as getVersionDirectory plus "name.type" and does not check that the
        // file exists.
        return new File(new File(downloadDirectory, version.getFullVersionString()), String.format("%s.%s", name, type.toString()));
    }

    private File getVersionDirectory(ApplicationVersion version) {
        return new File(downloadDirectory, version.getFullVersionString());
    }

    @Override
    public void run() {
        // Each run drains the events pending at that moment once; pollEvents does not wait for new
        // ones.
        pollWatchEvents();
    }

    /**
     * Applies pending directory creations and deletions to the available versions and returns the number of changes.
     */
    int pollWatchEvents() {
        rwl.writeLock().lock();
        try {
            int changes = 0;
            for (WatchEvent event : watchKey.pollEvents()) {
                Object context = event.context();
                // Overflow events carry no Path context, so they are skipped.
                if (context instanceof Path) {
                    Path p = (Path) context;
                    // Keeps only contexts that are a single name, i.e. direct entries of the
                    // watched directory.
                    if (p.getParent() == null) {
                        ApplicationVersion version;
                        try {
                            // Names that fail to parse are skipped and not counted. Unlike the
                            // initial scan, no directory check is made here.
                            version = ApplicationVersion.parse(p.toFile().getName());
                        } catch (IllegalArgumentException e) {
                            continue;
                        }
                        if (StandardWatchEventKinds.ENTRY_CREATE.equals(event.kind())) {
                            availableVersions.add(version);
                        } else if (StandardWatchEventKinds.ENTRY_DELETE.equals(event.kind())) {
                            availableVersions.remove(version);
                        } else {
                            continue;
                        }
                        // Counts every create or delete applied, whether or not the set actually
                        // changed. For example, a create and a delete of the same version
                        // directory in one poll return 2 and leave the set as it was.
                        changes++;
                    }
                }
            }
            // Returns the key to the ready state so it can be signalled again for later events.
            watchKey.reset();
            return changes;
        }
        finally {
            rwl.writeLock().unlock();
        }
    }

    WatchKey getWatchKey() {
        return watchKey;
    }

    @Override
    public boolean hasVersion(ApplicationVersion version) {
        return availableVersions.contains(version);
    }

}
