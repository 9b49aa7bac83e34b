/*
 * Supplies the localized texts the installer reports to its logger at each stage.
 */
package com.zaldevik.fx.app.install;

public interface InstallerStrings {
    String copyingConfiguration();

    String previousDirectoryDoesNotExist();

    String couldNotLoadOwnInitializationSettings();

    String initializing();

    String previousInstallationMissingConfiguration();
}
