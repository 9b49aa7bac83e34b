/*
 * Turns the parsed installation options into an Installer run. It reads the locale tag, previous
 * version, previous directory and target directory, and checks that both directories exist. It
 * then builds an Installer with locale-specific strings from a resource bundle and a
 * JSON-serializing logger that writes to standard output. Each option arrives as a one-element
 * list, so only its first value is used.
 */
package com.zaldevik.fx.app.cli;

import com.zaldevik.bl.serialization.json.JsonSerialization;
import com.zaldevik.fx.app.install.InstallationLogger;
import com.zaldevik.fx.app.install.Installer;
import com.zaldevik.fx.app.install.ResourceBundleInstallerStrings;
import com.zaldevik.versioning.ApplicationVersion;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;
import java.util.ResourceBundle;

import net.sourceforge.argparse4j.inf.Namespace;

public class Install {
    /**
     * Every install argument is present: Cli parses them as required with --install.
     */
    public static void run(Namespace namespace) throws FileNotFoundException {
        // First, make sure to parse the Locale, previous version, and directories so we can fail fast prior to sending anything to stdout
        Locale locale = Locale.forLanguageTag(namespace.<String>getList("install_locale").get(0).toString());
        ApplicationVersion version = ApplicationVersion.parse(namespace.<String>getList("install_previous_version").get(0).toString());
        // Creating a File does not touch the filesystem; whether the path exists is tested only
        // below.
        File previousDirectory = new File(namespace.<String>getList("install_previous_directory").get(0).toString());
        File targetDirectory = new File(namespace.<String>getList("install_target_directory").get(0).toString());

        if (locale == null) {
            throw new IllegalArgumentException("could not find locale: " + namespace.getString("install_locale"));
        }

        // exists() returns false both when the path is absent and when it cannot be checked, which
        // is why the message names both cases.
        if (!previousDirectory.exists()) {
            throw new FileNotFoundException(previousDirectory.getAbsolutePath() + " does not exist or is inaccessible");
        }

        if (!targetDirectory.exists()) {
            throw new FileNotFoundException(targetDirectory.getAbsolutePath() + " does not exist or is inaccessible");
        }

        // Run the installer
        new Installer(new ResourceBundleInstallerStrings(ResourceBundle.getBundle("com.zaldevik.fx.app.bundles.strings", locale)), version, previousDirectory, targetDirectory, new InstallationLogger(new JsonSerialization(), System.out)).run();
    }
}
