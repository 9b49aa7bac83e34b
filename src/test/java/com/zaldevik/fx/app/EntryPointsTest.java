package com.zaldevik.fx.app;

import com.zaldevik.fx.app.cli.Cli;
import com.zaldevik.fx.app.launcher.GenerateLaunchConfiguration;
import com.zaldevik.fx.app.launcher.configuration.LaunchConfiguration;
import com.zaldevik.fx.app.update.installation.InstallationMessage;
import com.zaldevik.fx.app.update.installation.InstallationStatus;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The program's command-line entry points, called with the arguments a user gives them.
 */
class EntryPointsTest {

    @Test
    void printsVersionAndCommit() throws Exception {
        Properties config = new Properties();
        // Loaded relative to StaticConfig, so the expected output follows whatever version and
        // commit are packaged, with nothing hard-coded.
        try (InputStream in = StaticConfig.class.getResourceAsStream("resources/config/config.properties")) {
            config.load(in);
        }

        // With both flags in one call, the version line comes first, then the commit, each ending
        // in the platform line separator.
        String out = stdout(() -> CommandLineInterface.main(new String[]{"--version", "--commit"}));

        assertEquals(config.getProperty("version_name") + System.lineSeparator() + config.getProperty("commit")
                + System.lineSeparator(), out);
    }

    @Test
    void writesTheLaunchConfigurationThatLaunchReads(@TempDir Path dir) throws Exception {
        Path launchJson = dir.resolve("launch.json");

        // Sizes are given in mixed case ("128M", "2g"). The checks lowercase the result, so the
        // unit's case is not asserted.
        GenerateLaunchConfiguration.main(new String[]{"-i", "128M", "-m", "2g", "-o", launchJson.toString()});

        // read as Launch reads it into -Xms / -Xmx
        ObjectMapper objectMapper = new ObjectMapper();
        // Registers every Jackson module found on the classpath, so the file is read with the same
        // modules available.
        objectMapper.findAndRegisterModules();
        LaunchConfiguration read = objectMapper.readValue(launchJson.toFile(), LaunchConfiguration.class);
        assertEquals("128m", read.getInitialHeapSize().toString().toLowerCase());
        assertEquals("2g", read.getMaxHeapSize().toString().toLowerCase());
    }

    /**
     * The previous fxapp.json names its own keys directory: the installer's settings take it over,
     * so that directory is the one copied.
     */
    @Test
    void installMigratesAPreviousInstallation(@TempDir Path dir) throws Exception {
        Path previous = Files.createDirectories(dir.resolve("previous"));
        Path target = Files.createDirectories(dir.resolve("target"));
        // The workspace path points outside the previous directory, and is copied as text,
        // unchanged.
        Files.writeString(previous.resolve("workspace.path"), dir.resolve("workspaces").toString());
        Files.writeString(previous.resolve("fxapp.json"), "{\"security\":{\"keysDir\":\"oldkeys\"}}");
        Files.writeString(Files.createDirectories(previous.resolve("oldkeys")).resolve("terminal.jks"), "key");
        Files.writeString(previous.resolve("launch.json"), "{}");

        String out = stdout(() -> Cli.main(new String[]{"--install", "-v", "1.0.0.0", "-p", previous.toString(),
                "-t", target.toString(), "-l", "en"}));

        // read as InstallationRunner reads the installer's output
        List<InstallationMessage> messages = new ObjectMapper().reader().forType(InstallationMessage.class)
                .<InstallationMessage>readValues(out).readAll();
        // Exactly three messages, the first "Initializing..." and the last at progress 1.0.
        assertEquals(3, messages.size());
        assertEquals("Initializing...", messages.get(0).getMessage());
        InstallationMessage last = messages.get(2);
        assertEquals(InstallationStatus.INSTALLING, last.getStatus());
        assertEquals("Copying configuration...", last.getMessage());
        assertEquals(1.0, last.getProgress());
        for (String file : new String[]{"workspace.path", "fxapp.json", "oldkeys/terminal.jks", "launch.json"}) {
            assertEquals(Files.readString(previous.resolve(file)), Files.readString(target.resolve(file)), file);
        }
        // No default keys directory appears: keysDir from fxapp.json takes over, so only oldkeys
        // is copied.
        assertFalse(Files.exists(target.resolve("keys")));

        // a missing argument is reported as argparse4j reports it, and nothing runs
        PrintStream err = System.err;
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        // stderr is captured like stdout and restored in finally, so later tests print normally
        // even if this one fails.
        System.setErr(new PrintStream(errors, true, StandardCharsets.UTF_8));
        try {
            // Without -t nothing reaches stdout: the argument check stops the run before any step.
            assertEquals("", stdout(() -> Cli.main(new String[]{"--install", "-v", "1.0.0.0", "-p", previous.toString(),
                    "-l", "en"})));
        } finally {
            System.setErr(err);
        }
        assertTrue(errors.toString(StandardCharsets.UTF_8).contains("zaldevik: error: argument -t/--target-directory is required"),
                errors.toString(StandardCharsets.UTF_8));
    }

    /**
     * Like Runnable, but the entry points' checked exceptions can pass through.
     */
    private interface Command {
        void run() throws Exception;
    }

    /**
     * System.out is swapped only for the call and restored even on failure. Encoding and decoding
     * are both UTF-8, and autoflush puts all output in bytes before it is read.
     */
    private static String stdout(Command command) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        try {
            command.run();
        } finally {
            System.setOut(out);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }
}
