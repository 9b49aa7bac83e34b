package com.zaldevik.fx.app.update;

import com.zaldevik.bl.serialization.json.JsonSerialization;
import com.zaldevik.bl.util.reflect.Stub;
import com.zaldevik.cloud.server.CloudServer;
import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.initialization.service.http.ServiceHttpConfiguration;
import com.zaldevik.fx.app.initialization.update.UpdateServiceInitializer;
import com.zaldevik.fx.app.settings.initialization.UpdateSettings;
import com.zaldevik.versioning.ApplicationVersion;
import com.zaldevik.versioning.Artifact;
import com.zaldevik.versioning.ArtifactDeployment;
import com.zaldevik.versioning.ArtifactType;
import com.zaldevik.versioning.ReleaseChannel;
import com.zaldevik.versioning.repository.ArtifactRepository;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The update check as startup joins it: UpdateServiceInitializer on a local server with a
 * workspace, asking the login server's artifact repository through CloudServiceRepository.
 */
class UpdateCheckTest {

    /**
     * The two versions differ only in the third component.
     */
    private static final ApplicationVersion INSTALLED = ApplicationVersion.parse("1.0.0.0");
    private static final ApplicationVersion NEWER = ApplicationVersion.parse("1.0.1.0");

    @Test
    void downloadsANewerVersionOnceAndFindsNoneWithoutARepository(@TempDir Path dir) throws Exception {
        Path workspaces = Files.createDirectories(dir.resolve("workspaces"));
        // A workspace named by the installed version's full version string.
        Files.createDirectories(workspaces.resolve(INSTALLED.getFullVersionString()));
        Path repository = Files.createDirectories(dir.resolve("repository"));
        // Both versions are listed. Only NEWER is beyond INSTALLED and may be offered.
        List<ArtifactDeployment> deployments = Arrays.asList(deployment(repository, INSTALLED), deployment(repository, NEWER));
        ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
        try {
            // Only the artifact repository is given to the cloud server.
            UpdateService updateService = start(new CloudServer(null, listed(deployments), null), repository, workspaces, executor);

            // the check at start downloads both artifacts of the newer version and offers it
            long deadline = System.currentTimeMillis() + 30_000;
            // Polls every 100 ms for at most 30 s. The assertion below reports a timeout.
            while (updateService.getAvailableUpdate() == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            assertEquals(NEWER, updateService.getAvailableUpdate());
            // Downloads land in workspaces/downloads/<full version>; "downloads" comes from the
            // settings in start.
            Path downloaded = workspaces.resolve("downloads").resolve(NEWER.getFullVersionString());
            // The saved file name takes an extension from the artifact type: .bundle-jar for
            // BUNDLE_JAR, .exe for EXE.
            assertArrayEquals(Files.readAllBytes(repository.resolve("1.0.1.0/zaldevik-app-fx")),
                    Files.readAllBytes(downloaded.resolve("zaldevik-app-fx.bundle-jar")));
            assertArrayEquals(Files.readAllBytes(repository.resolve("1.0.1.0/zaldevik-app-fx-launcher")),
                    Files.readAllBytes(downloaded.resolve("zaldevik-app-fx-launcher.exe")));

            // the next check finds nothing newer than the download
            assertNull(updateService.downloadNewVersion());

            // the standalone master's login server has no artifact repository (a null object)
            Path otherWorkspaces = Files.createDirectories(dir.resolve("other"));
            // Separate workspaces, so the first download cannot count here.
            UpdateService standalone = start(new CloudServer(null, Stub.of(ArtifactRepository.class), null), repository,
                    otherWorkspaces, executor);
            assertNull(standalone.downloadNewVersion());
            assertNull(standalone.getAvailableUpdate());
        } finally {
            // Stops the scheduled checks (every 6 hours) so their threads do not outlive the test.
            executor.shutdownNow();
        }
    }

    private static UpdateService start(CloudServer cloudService, Path repository, Path workspaces,
                                       ScheduledExecutorService executor) throws Exception {
        // The repository's file URI is the download base. Checks repeat every 6 hours.
        UpdateSettings settings = new UpdateSettings(ReleaseChannel.PRODUCTION, repository.toUri().toString(), "downloads",
                6, TimeUnit.HOURS, true);
        return new UpdateServiceInitializer(() -> new ServiceHttpConfiguration(true, "127.0.0.1", 16123, new JsonSerialization()),
                () -> cloudService, workspaces::toFile, settings, executor, ResManager.getInstance()).initialize();
    }

    /**
     * A version published with both artifacts the update downloads, each file holding its own
     * path.
     */
    private static ArtifactDeployment deployment(Path repository, ApplicationVersion version) throws Exception {
        Artifact[] artifacts = {
                new Artifact("zaldevik-app-fx", ArtifactType.BUNDLE_JAR, version, null, version.getFullVersionString() + "/zaldevik-app-fx"),
                new Artifact("zaldevik-app-fx-launcher", ArtifactType.EXE, version, null, version.getFullVersionString() + "/zaldevik-app-fx-launcher")};
        for (Artifact artifact : artifacts) {
            Path file = repository.resolve(artifact.getUri());
            Files.createDirectories(file.getParent());
            Files.writeString(file, artifact.getUri());
        }
        return new ArtifactDeployment(version, ReleaseChannel.PRODUCTION, Arrays.asList(artifacts));
    }

    /**
     * The artifact list as a repository: the latest is the highest version of the name and type.
     */
    private static ArtifactRepository listed(List<ArtifactDeployment> deployments) {
        return new ArtifactRepository.Adapter() {
            @Override
            public Artifact getLatest(ReleaseChannel channel, String name, ArtifactType type) {
                // The highest version of that name and type, or null when none is listed.
                return artifacts(name, type).max(Comparator.comparing(Artifact::getVersion)).orElse(null);
            }

            @Override
            public Artifact getArtifact(ReleaseChannel channel, String name, ArtifactType type, ApplicationVersion version) {
                // The first artifact of exactly that version, or null.
                return artifacts(name, type).filter(a -> a.getVersion().equals(version)).findFirst().orElse(null);
            }

            private Stream<Artifact> artifacts(String name, ArtifactType type) {
                // Every deployment here is PRODUCTION, and the channel argument is not filtered
                // on.
                return deployments.stream().flatMap(d -> d.getArtifacts().stream())
                        .filter(a -> a.getName().equals(name) && a.getType() == type);
            }
        };
    }
}
