/*
 * Runs a downloaded installer jar as a child process and moves its result into the workspaces
 * directory. run takes the shared lock, finds the newest installed version to pass to the
 * installer, streams the child's JSON progress messages into the Installation, and then either
 * promotes the temp directory to a versioned workspace and relinks the launcher, or publishes an
 * error. Every outcome ends in a message with progress 100.0, and the temp directory is removed if
 * it is still present.
 */
package com.zaldevik.fx.app.update.installation;

import com.zaldevik.fx.app.update.DirectoryVersionsSupplier;
import com.zaldevik.fx.app.update.LatestVersionSupplier;
import com.zaldevik.versioning.ApplicationVersion;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.locks.Lock;

import org.apache.commons.io.FileUtils;

public class InstallationRunner implements Runnable {


    private final Installation installation;
    private final File jarFile;
    private final File launcherFile;
    private final File workspacesDirectory;
    private final File tempDirectory;
    private final InstallationStrings strings;
    private final Lock lock;


    public InstallationRunner(Installation installation, File jarFile, File launcherFile, File workspacesDirectory, File tempDirectory, InstallationStrings strings, Lock lock) {
        this.installation = installation;
        this.jarFile = jarFile;
        this.launcherFile = launcherFile;
        this.workspacesDirectory = workspacesDirectory;
        this.tempDirectory = tempDirectory;
        this.strings = strings;
        this.lock = lock;
    }

    @Override
    public void run() {
        // The lock is held for the whole run, so two installations sharing it cannot touch the
        // workspaces directory at the same time.
        lock.lock();
        try {
            // The newest version found among the workspace subdirectories is passed to the
            // installer so it can start from that installation.
            ApplicationVersion previousVersion = new LatestVersionSupplier(
                    new DirectoryVersionsSupplier(workspacesDirectory)
            ).get();
            File previousDirectory = new File(workspacesDirectory, previousVersion.getFullVersionString());


            if (jarFile.exists() && launcherFile.exists()) {
                // The child uses the same Java runtime as this process, writes into tempDirectory,
                // and receives the locale tag so its messages match the UI language.
                String[] command = {
                        System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                        "-jar",
                        jarFile.getAbsolutePath(),
                        "--install",
                        "--previous-version", previousVersion.getFullVersionString(),
                        "--previous-directory", previousDirectory.getAbsolutePath(),
                        "--target-directory", tempDirectory.getAbsolutePath(),
                        "--locale", strings.getLocale()
                };
                ProcessBuilder processBuilder = new ProcessBuilder(command);
                processBuilder.directory(tempDirectory);
                processBuilder.redirectError(ProcessBuilder.Redirect.INHERIT);
                Process process = processBuilder.start();

                ObjectMapper objectMapper = new ObjectMapper();
                objectMapper.findAndRegisterModules();

                // Jackson's readValues reads a stream of consecutive JSON objects, so the child
                // can send one InstallationMessage at a time and each is published as soon as it
                // is parsed.
                MappingIterator<InstallationMessage> messageIterator = objectMapper.reader().forType(InstallationMessage.class).readValues(process.getInputStream());

                while (messageIterator.hasNext()){
                    installation.publish(messageIterator.next());
                }
                // The message stream ends only when the child closes stdout, so waitFor normally
                // returns soon after the loop.
                process.waitFor();
                if (process.exitValue() == 0){
                    File workspaceDirectory = new File(workspacesDirectory, installation.getVersion().getFullVersionString());
                    // The artifacts must go into tempDirectory before that directory is renamed
                    // into place; the && chain stops at the first failed rename.
                    if (
                            jarFile.renameTo(new File(tempDirectory, "zaldevik.jar"))
                                    && launcherFile.renameTo(new File(tempDirectory, "launch.exe"))
                                    && tempDirectory.renameTo(workspaceDirectory)
                            ) {

                        Path linkPath = new File(workspacesDirectory, "launch.exe").getAbsoluteFile().toPath();
                        Path targetPath = new File(workspaceDirectory, "launch.exe").getAbsoluteFile().toPath();
                        // && binds tighter than ||. A link is created when nothing is at linkPath,
                        // a dangling link counting as present because Files.exists follows links,
                        // or when an existing entry was deleted.
                        if (!Files.exists(linkPath) && !Files.isSymbolicLink(linkPath) || Files.deleteIfExists(linkPath)){
                            Files.createSymbolicLink(linkPath, targetPath);
                            installation.publish(new InstallationMessage(
                                    InstallationStatus.SUCCESS, 100.0, strings.installationSuccess()));
                        } else {
                            installation.publish(new InstallationMessage(
                                    InstallationStatus.ERROR, 100.0, strings.versionInstalledByCouldNotLink()));
                        }
                    } else {
                        installation.publish(new InstallationMessage(
                                InstallationStatus.ERROR, 100.0, strings.cantMoveToWorkspaces()));
                    }
                } else if (installation.getMessages().size() == 0 || installation.getLastMessage().getStatus() != InstallationStatus.ERROR) {
                    installation.publish(new InstallationMessage(InstallationStatus.ERROR, 100.0, strings.installationFinishedWithErrorCode()));
                    // The child's stderr is inherited by this process, so this copy finds nothing left to read.
                    ByteStreams.copy(process.getErrorStream(), System.err);
                }
            } else {
                installation.publish(new InstallationMessage(InstallationStatus.ERROR, 100.0, strings.missingArtifacts()));
            }
        } catch (IOException e) {
            e.printStackTrace();
            installation.publish(new InstallationMessage(InstallationStatus.ERROR, 100.0, strings.couldNotStartOrCommunicateWithProcess()));
        } catch (InterruptedException e) {
            e.printStackTrace();
            installation.publish(new InstallationMessage(InstallationStatus.ERROR, 100.0, strings.installationInterrupted()));
        } catch (Throwable t){
            t.printStackTrace();
            throw t;
        } finally {
            lock.unlock();
            // After a successful promotion tempDirectory no longer exists under its old name, so
            // only leftovers from a failed install are deleted.
            if (tempDirectory != null && tempDirectory.exists()){
                FileUtils.deleteQuietly(tempDirectory);
            }
        }
    }
}
