/*
 * Keeps the newest application release downloaded and installs it on request. A periodic task asks
 * a version supplier for a newer version, downloads its two artifacts through a DownloadManager,
 * deletes every other downloaded version and tells registered listeners. Installation creates a
 * temporary workspace directory and hands the artifact files to an InstallationRunner on the
 * executor, and the downloaded version is deleted when installation succeeds. downloadAndInstall
 * can first download a version that is not held, reporting download as the first half of progress
 * and installation as the second. One lock guards downloadNewVersion and is also passed to each
 * InstallationRunner.
 */
package com.zaldevik.fx.app.update;

import com.zaldevik.bl.util.StreamStatus;
import com.zaldevik.bl.util.reflect.Publisher;
import com.zaldevik.bl.util.reflect.Stub;
import com.zaldevik.fx.app.update.exception.UpdateServiceException;
import com.zaldevik.fx.app.update.installation.Installation;
import com.zaldevik.fx.app.update.installation.InstallationMessage;
import com.zaldevik.fx.app.update.installation.InstallationRunner;
import com.zaldevik.fx.app.update.installation.InstallationStatus;
import com.zaldevik.fx.app.update.installation.InstallationStrings;
import com.zaldevik.versioning.ApplicationVersion;
import com.zaldevik.versioning.Artifact;
import com.zaldevik.versioning.ArtifactType;
import com.zaldevik.versioning.ReleaseChannel;
import com.zaldevik.versioning.repository.ArtifactRepository;
import com.zaldevik.versioning.repository.download.ArtifactDownloadException;
import com.zaldevik.versioning.repository.download.ArtifactDownloader;
import com.google.common.base.Supplier;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class UpdateService {

    /**
     * Returns the version to download next, or null when there is none.
     */
    private final Supplier<ApplicationVersion> newVersionSupplier;
    private final DownloadManager downloadManager;
    private final Executor installationExecutor;
    private final File workspacesDirectory;
    private final InstallationStrings installationStrings;
    /**
     * A LinkedHashSet keeps listeners in the order they were added and ignores a listener added
     * twice.
     */
    private final Collection<Listener> listenerCollection;
    /**
     * Built by Publisher.create over listenerCollection, the same collection that addListener and
     * removeListener change.
     */
    private final Listener listeners;
    private final Lock updateLock;

    /**
     * Creates an update service whose download manager holds no versions and cannot download.
     *
     * @return dysfunctional mock
     */
    public static UpdateService dysfunctionalMock() {
        // The manager holds no versions, so getAvailableUpdate returns null and installUpdate()
        // throws UpdateServiceException. The executor, workspace directory and strings are null.
        return new UpdateService(Stub.of(Supplier.class), new DownloadManager() {
                    SortedSet<ApplicationVersion> emptySet = Collections.unmodifiableSortedSet(new TreeSet<ApplicationVersion>());

                    @Override
                    public boolean hasVersion(ApplicationVersion version) {
                        return false;
                    }

                    @Override
                    public SortedSet<ApplicationVersion> getVersions() {
                        return emptySet;
                    }

                    @Override
                    public DownloadBuilder downloadArtifacts(ApplicationVersion version) {
                        return new DownloadBuilder() {
                            @Override
                            public DownloadBuilder artifact(String name, ArtifactType type) {
                                return this;
                            }

                            @Override
                            public DownloadBuilder withListener(ArtifactDownloader.Listener listener) {
                                return null;
                            }

                            @Override
                            public void download() throws IOException {
                                throw new UnsupportedOperationException();
                            }
                        };
                    }

                    @Override
                    public void deleteVersion(ApplicationVersion version) {

                    }

                    @Override
                    public File getArtifactFile(ApplicationVersion version, String name, ArtifactType type) {
                        return null;
                    }
                }, null, null, null);
    }

    /**
     * Builds the service and then schedules downloadNewVersion at a fixed rate on the given
     * executor.
     */
    public static UpdateService start(ArtifactRepository artifactRepository, String repositoryUrl,
                                      ReleaseChannel releaseChannel, File downloadDirectory, File workspacesDirectory,
                                      ScheduledExecutorService executorService, InstallationStrings installationStrings,
                                      int checkingDelay, int checkingPeriod, TimeUnit timeUnit) throws IOException {
        final UpdateService updateService = newInstance(artifactRepository, repositoryUrl, releaseChannel, downloadDirectory,
                workspacesDirectory, executorService, installationStrings);
        executorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // A periodic task on a ScheduledExecutorService stops repeating once a run throws,
                // so every Throwable is caught and printed to keep later checks running.
                try {
                    updateService.downloadNewVersion();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }, checkingDelay, checkingPeriod, timeUnit);
        return updateService;
    }

    public static UpdateService newInstance(ArtifactRepository artifactRepository, String repositoryUrl,
                                            ReleaseChannel releaseChannel, File downloadDirectory,
                                            File workspacesDirectory, ScheduledExecutorService executor,
                                            InstallationStrings installationStrings)
            throws IOException {
        // A download directory that is missing and cannot be created aborts construction.
        if (!downloadDirectory.exists() && !downloadDirectory.mkdirs()) {
            throw new UpdateServiceException("Unable to create downloads directory");
        }
        DirectoryDownloadManager downloadManager = DirectoryDownloadManager.create(releaseChannel, artifactRepository, repositoryUrl, downloadDirectory);
        // The supplier is built from the versions the download manager holds and those found in
        // the workspaces directory, together with the repository and release channel.
        final UpdateService service = new UpdateService(new NewVersionSupplier(
                                new LatestVersionSupplier(
                                        downloadManager.versions(),
                                        new DirectoryVersionsSupplier(workspacesDirectory)
                                ),
                                artifactRepository, releaseChannel
                ),
                downloadManager,
                executor,
                workspacesDirectory,
                installationStrings
        );
        // The same executor runs installations and, every 500 ms, the download manager as a
        // periodic task.
        executor.scheduleAtFixedRate(downloadManager, 500, 500, TimeUnit.MILLISECONDS);
        return service;
    }

    UpdateService(Supplier<ApplicationVersion> newVersionSupplier, DownloadManager downloadManager, Executor installationExecutor, File workspacesDirectory, InstallationStrings installationStrings) {
        this.newVersionSupplier = newVersionSupplier;
        this.downloadManager = downloadManager;
        this.installationExecutor = installationExecutor;
        this.workspacesDirectory = workspacesDirectory;
        this.installationStrings = installationStrings;
        this.listenerCollection = new LinkedHashSet<>();
        this.listeners = Publisher.create(Listener.class, listenerCollection);
        updateLock = new ReentrantLock();
    }

    /**
     * Holds updateLock for the whole check, download and cleanup. Two overlapping scheduled runs
     * therefore cannot download or delete versions at once, and neither can a run and anything
     * else holding the lock. Returns the version found even if it is not among the manager's
     * versions afterwards, or null when the supplier has nothing new.
     */
    public ApplicationVersion downloadNewVersion() {
        updateLock.lock();
        try {
            ApplicationVersion newVersion = newVersionSupplier.get();
            if (newVersion == null) {
                return null;
            }
            try {
                downloadManager.downloadArtifacts(newVersion)
                        .artifact("zaldevik-app-fx", ArtifactType.BUNDLE_JAR)
                        .artifact("zaldevik-app-fx-launcher", ArtifactType.EXE)
                        .download();
            } catch (ArtifactDownloadException | IOException e) {
                // Download failures surface as UpdateServiceException carrying the version, which
                // the scheduled task in start catches and prints.
                throw new UpdateServiceException(String.format("Failed to download artifact for update: %s", newVersion.toString()), e);
            }

            // A copy is taken because the manager may return an unmodifiable set, as the mock
            // does. With downloaded {1.2, 1.3} and new version 1.3, only 1.2 is deleted and
            // listeners hear 1.3; if 1.3 is missing, nothing is deleted and nobody is told.
            Set<ApplicationVersion> versionsForRemoval = new HashSet<>(downloadManager.getVersions());
            if (versionsForRemoval.contains(newVersion)) {
                versionsForRemoval.remove(newVersion);
                for (ApplicationVersion applicationVersion : versionsForRemoval) {
                    downloadManager.deleteVersion(applicationVersion);
                }
                listeners.newVersionAvailable(newVersion);
            }
            return newVersion;
        } finally {
            updateLock.unlock();
        }
    }

    /**
     * The set is sorted, so last() is the highest version held; an empty set gives null.
     */
    public ApplicationVersion getAvailableUpdate() {
        SortedSet<ApplicationVersion> availableVersions = downloadManager.getVersions();
        return availableVersions.isEmpty() ? null : availableVersions.last();
    }

    public Installation installUpdate() {
        ApplicationVersion updateVersion = getAvailableUpdate();
        if (updateVersion == null) {
            throw new UpdateServiceException("There is no update available for installation.");
        }
        return installUpdate(updateVersion);
    }

    /**
     * Progress and status reach callers only through the returned Installation, which the runner
     * fills from the executor thread.
     */
    private Installation installUpdate(final ApplicationVersion updateVersion) {
        Installation installation = new Installation(updateVersion);
        // The workspace is made beside the others, so the runner can rename it into place.
        final File tempDirectory;
        try {
            tempDirectory = java.nio.file.Files.createTempDirectory(workspacesDirectory.toPath(), ".install-").toFile();
        } catch (IOException e) {
            throw new UpdateServiceException("unable to create the installation directory", e);
        }
        installationExecutor.execute(new InstallationRunner(
                installation,
                downloadManager.getArtifactFile(updateVersion, "zaldevik-app-fx", ArtifactType.BUNDLE_JAR),
                downloadManager.getArtifactFile(updateVersion, "zaldevik-app-fx-launcher", ArtifactType.EXE),
                workspacesDirectory,
                tempDirectory,
                installationStrings,
                updateLock));
        // Once installation reports SUCCESS, the downloaded copy of that version is deleted, as it
        // now lives in a workspace.
        installation.addListener(new Installation.Listener() {
            @Override
            public void messageReceived(InstallationMessage message) {
                if (message != null && message.getStatus() == InstallationStatus.SUCCESS) {
                    downloadManager.deleteVersion(updateVersion);
                }
            }
        });
        return installation;
    }


    /**
     * A version already held is installed directly, with progress on the runner's 0 to 100 scale.
     * Otherwise the returned Installation is filled from an executor task that downloads first and
     * then installs.
     */
    public Installation downloadAndInstall(final ApplicationVersion version) {
        if (!downloadManager.hasVersion(version)) {
            final Installation installation = new Installation(version);
            installationExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        downloadManager.downloadArtifacts(version)
                                .artifact("zaldevik-app-fx", ArtifactType.BUNDLE_JAR)
                                .artifact("zaldevik-app-fx-launcher", ArtifactType.EXE)
                                .withListener(new ArtifactDownloader.Listener() {
                                    int artifactCount = 0;
                                    Timer timer;

                                    @Override
                                    public void downloadStarted(Artifact artifact, final StreamStatus streamStatus, final long fileSize) {
                                        // artifactCount counts artifacts started so far: 1 for the
                                        // jar and 2 for the launcher, matching the two artifact()
                                        // calls.
                                        ++artifactCount;
                                        // Each artifact gets its own timer that reports progress
                                        // every 100 ms after a 100 ms delay; it is cancelled on
                                        // completion or failure.
                                        timer = new Timer("update-download-timer");
                                        timer.schedule(new TimerTask() {
                                            @Override
                                            public void run() {
                                                // downloading covers the first half of the overall progress, 25% per artifact
                                                double progress = ((artifactCount - 1) * 25.) + (((double) streamStatus.getTotalRead() / (double) fileSize) * 25.);
                                                installation.publish(new InstallationMessage(InstallationStatus.DOWNLOADING, progress,
                                                        installationStrings.downloadingArtifact(artifactCount, 2, streamStatus.getRatePerSecond(), streamStatus.getTotalRead() * 100. / fileSize)
                                                ), false);
                                            }
                                        }, 100, 100);
                                    }

                                    @Override
                                    public void downloadFailed(Artifact artifact, ArtifactDownloader.Failure failure) {
                                        installation.publish(new InstallationMessage(InstallationStatus.ERROR, 100., installationStrings.failedToDownloadArtifacts()));
                                        timer.cancel();
                                    }

                                    @Override
                                    public void downloadComplete(Artifact artifact) {
                                        timer.cancel();
                                    }
                                })
                                .download();
                    } catch (RuntimeException | IOException e) {
                        // Exceptions from the download end the task with ERROR at full progress,
                        // and no installation is started.
                        installation.publish(new InstallationMessage(InstallationStatus.ERROR, 100., installationStrings.failedToDownloadArtifacts()));
                        return;
                    }
                    // Installation progress is squeezed into the upper half: a runner message at
                    // 40 is republished as 50 + 40 / 2 = 60, and 100 stays 100. Status and text
                    // pass through unchanged.
                    installUpdate(version).addListener(new Installation.Listener() {
                        @Override
                        public void messageReceived(InstallationMessage message) {
                            installation.publish(new InstallationMessage(message.getStatus(), 50. + (message.getProgress() / 2.), message.getMessage()));
                        }
                    });
                }
            });
            return installation;
        } else {
            return installUpdate(version);
        }
    }

    public void addListener(Listener listener) {
        this.listenerCollection.add(listener);
    }

    public void removeListener(Listener listener) {
        this.listenerCollection.remove(listener);
    }

    /**
     * The path is not checked for existence; the dialog's finish button looks for zaldevik.jar
     * inside it.
     */
    public File getWorkspace(ApplicationVersion applicationVersion) {
        return new File(this.workspacesDirectory, applicationVersion.getFullVersionString());
    }

    public interface Listener {
        /**
         * Called from downloadNewVersion on the scheduler thread while updateLock is held.
         */
        void newVersionAvailable(ApplicationVersion version);
    }

    /**
     * Stores downloaded versions by ApplicationVersion and resolves each artifact, named with its
     * type, to a file.
     */
    public interface DownloadManager {

        boolean hasVersion(ApplicationVersion version);

        SortedSet<ApplicationVersion> getVersions();

        DownloadBuilder downloadArtifacts(ApplicationVersion version);

        void deleteVersion(ApplicationVersion version);

        File getArtifactFile(ApplicationVersion version, String name, ArtifactType type);

        /**
         * Artifacts and a listener are added by chaining calls, and download() then fetches them;
         * each call returns the builder.
         */
        interface DownloadBuilder {
            DownloadBuilder artifact(String artifactName, ArtifactType artifactType);

            DownloadBuilder withListener(ArtifactDownloader.Listener listener);

            void download() throws IOException;
        }
    }
}
