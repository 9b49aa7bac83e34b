/*
 * Starts the main application in a new JVM: it locates the directory holding this code, reads
 * launch.json there for heap sizes, and spawns java with matching -Xms and -Xmx flags running
 * zaldevik.jar with --run.
 */
package com.zaldevik.fx.app.launcher;

import com.zaldevik.fx.app.launcher.configuration.LaunchConfiguration;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;

public class Launch {
    public static void main(String[] args) throws IOException, InterruptedException, URISyntaxException {
        // The code source location is the jar or classes directory this class came from;
        // toURI().getPath() decodes escapes such as spaces.
        File workspace = new File(Launch.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());

        // find out where we really are
        Path workspacePath = workspace.toPath();

        // Follows chains of links to the real file; a relative link target is resolved against
        // the link's directory.
        while (Files.isSymbolicLink(workspacePath))
            workspacePath = workspacePath.resolveSibling(Files.readSymbolicLink(workspacePath));

        workspace = workspacePath.toFile();

        // Steps up from the jar to its directory, which holds launch.json and zaldevik.jar.
        while (workspace.isFile())
            workspace = workspace.getParentFile();

        File launchConfigurationFile = new File(workspace, "launch.json");
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.findAndRegisterModules();
        LaunchConfiguration launchConfiguration = objectMapper.readValue(launchConfigurationFile, LaunchConfiguration.class);

        // toString yields forms like "256M", lowercased to "256m" for the JVM flag.
        String initialMemory = launchConfiguration.getInitialHeapSize().toString().toLowerCase();
        String maximumMemory = launchConfiguration.getMaxHeapSize().toString().toLowerCase();

        File boxyJar = new File(workspace, "zaldevik.jar");

        // The child runs on the same runtime as this launcher, with the workspace as its working
        // directory; start is not waited on, so main returns once the process is spawned.
        new ProcessBuilder(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                String.format("-Xms%s", initialMemory),
                String.format("-Xmx%s", maximumMemory),
                "-Dfile.encoding=UTF8",
                "-jar",
                boxyJar.getAbsolutePath(),
                "--run"
        )
                .directory(workspace)
                .start();
    }
}
