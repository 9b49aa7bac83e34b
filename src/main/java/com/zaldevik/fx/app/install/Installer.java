package com.zaldevik.fx.app.install;

import com.zaldevik.bl.serialization.Serialization;
import com.zaldevik.bl.serialization.SerializationException;
import com.zaldevik.bl.serialization.json.JsonSerialization;
import com.zaldevik.fx.app.settings.initialization.InitializationSettings;
import com.zaldevik.versioning.ApplicationVersion;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

public class Installer implements Runnable {
    private final InstallerStrings strings;
    private final ApplicationVersion previousVersion;
    private final File previousDirectory;
    private final File targetDirectory;
    private final InstallationLogger logger;
    private boolean strict;

    /**
     * Creates a new installer for copying the previous installation over to the new one.
     * @param strings The localized strings used for updates
     * @param previousVersion The previous version to upgrade from
     * @param previousDirectory The previous directory to back up from
     * @param targetDirectory The target directory to copy to
     * @param logger The logger used to write updates to
     */
    public Installer(InstallerStrings strings, ApplicationVersion previousVersion, File previousDirectory, File targetDirectory, InstallationLogger logger) {
        this.strings = strings;
        this.previousVersion = previousVersion;
        this.previousDirectory = previousDirectory;
        this.targetDirectory = targetDirectory;
        this.logger = logger;
        this.strict = false;
    }

    /**
     * Runs the installer with the initialization settings of the specified version and copies data from the old interoperating
     * system to the new interoperation system. It is possible that this process might fail, in which case an error message
     * is expected to be written to the logger.
     */
    @Override
    public void run() {
        // Any InstallationAbortedException from here on, including ones raised by the logger
        // itself, deletes the target directory before rethrowing.
        try {
            logger.message(strings.initializing());

            // copy workspace path
            File workspacePathFile = new File(previousDirectory, "workspace.path");
            // workspace.path is the one required file; its absence aborts even when strict is off.
            if (!workspacePathFile.exists()) {
                logger.error(strings.previousInstallationMissingConfiguration());
                throw new InstallationAbortedException("workspace.path file doesn't exist at: "
                        + workspacePathFile.getAbsolutePath());
            }

            try {
                FileUtils.copyFile(workspacePathFile, new File(targetDirectory, "workspace.path"));
            } catch (IOException e) {
                logger.error(strings.previousInstallationMissingConfiguration());
                throw new InstallationAbortedException(e);
            }

            // create JSON serialization
            Serialization serialization = new JsonSerialization();

            // load own initialization settings from the classpath
            InitializationSettings settings;
            // If the resource is missing, the stream is null and deserialize decides what happens;
            // only IOException and SerializationException are turned into an abort here.
            try (InputStream in = getClass().getResourceAsStream("/com/zaldevik/fx/app/fxapp.json")) {
                settings = serialization.deserialize(in, InitializationSettings.class);
            } catch (IOException | SerializationException e) {
                logger.error(strings.couldNotLoadOwnInitializationSettings());
                throw new InstallationAbortedException(e);
            }
            // Progress is set to 1.0 right after the settings load, before any of the optional
            // copies run.
            logger.message(strings.copyingConfiguration()).progress(1.0f);

            // This only reports an error and does not abort; the remaining existence checks then
            // simply find nothing to copy.
            if (!previousDirectory.exists()) {
                logger.error(strings.previousDirectoryDoesNotExist());
            }

            // copy fxapp.json
            File fxapp = new File(previousDirectory, "fxapp.json");
            if (fxapp.exists()) {
                try (InputStream in = new FileInputStream(fxapp)) {
                    // The previous fxapp.json overrides the bundled defaults before being copied,
                    // so the keys directory below comes from the old installation when it has one.
                    settings = settings.override(serialization.deserialize(in, InitializationSettings.class));
                    FileUtils.copyFile(fxapp, new File(targetDirectory, "fxapp.json"));
                }
                catch (IOException | SerializationException e) {
                    // ok, if the configuration isnt present
                    tolerableFailure("fxapp.json not present", e);
                }
            }

            // copy keystore
            String keysPath = settings.getSecuritySettings().getKeysDir();

            File sourceKeysDir = new File(keysPath);
            File targetKeysDir;
            // A relative keys path is resolved against each installation directory; an absolute
            // path points at one shared location for both.
            if (!sourceKeysDir.isAbsolute()) {
                sourceKeysDir = new File(previousDirectory, keysPath).getAbsoluteFile();
                targetKeysDir = new File(targetDirectory, keysPath).getAbsoluteFile();
            }
            else
                targetKeysDir = new File(keysPath);

            // Skipping when source equals target avoids copying a shared absolute directory onto
            // itself.
            if (sourceKeysDir.exists() && !sourceKeysDir.equals(targetKeysDir)) {
                try {
                    FileUtils.copyDirectory(sourceKeysDir, targetKeysDir);
                } catch (IOException e) {
                    // ok, if it doesn't exist
                    tolerableFailure("keys directory doesn't exist", e);
                }
            }

            // copy launch configuration
            File launchSettings = new File(previousDirectory, "launch.json");
            if (launchSettings.exists()) {
                try {
                    FileUtils.copyFile(launchSettings, new File(targetDirectory, "launch.json"));
                } catch (IOException e) {
                    // ok, if it doesn't exist
                    tolerableFailure("launch.json file doesn't exist", e);
                }
            }
        }
        catch (InstallationAbortedException e) {
            // clean up leftovers
            FileUtils.deleteQuietly(targetDirectory);
            // Rethrown after cleanup so the caller still sees the failure; other runtime
            // exceptions skip the cleanup.
            throw e;
        }
    }

    /**
     * Sets whether this installer is strict.
     * The default for this flag is {@code false}, meaning it will tolerate missing configuration files (for instance, when the previous version
     * had no configuration files).
     *
     * If this flag is set to {@code true}, when a configuration file is found missing, the installer will immediately abort.
     *
     * @param strict The flag
     */
    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    /**
     * Throws an {@link InstallationAbortedException} if {@link #setStrict strict} is on.
     *
     * @param message The message to display
     */
    private void tolerableFailure(String message) {
        tolerableFailure(message, null);
    }

    /**
     * Throws an {@link InstallationAbortedException} if {@link #setStrict strict} is on.
     *
     * @param message The message to display
     * @param e The exception to pass in as cause
     */
    private void tolerableFailure(String message, Exception e) {
        // With strict off the failure is silently ignored, and the optional file is left uncopied.
        if (strict)
            throw new InstallationAbortedException(message, e);
    }
}
