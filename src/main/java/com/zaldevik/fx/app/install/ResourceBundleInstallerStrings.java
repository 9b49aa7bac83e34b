/*
 * Answers each installer text by looking up a fixed key in the given resource bundle, so
 * translations live in bundle files rather than in code.
 */
package com.zaldevik.fx.app.install;

import java.util.ResourceBundle;

public class ResourceBundleInstallerStrings implements InstallerStrings {
    private final ResourceBundle resourceBundle;

    public ResourceBundleInstallerStrings(ResourceBundle resourceBundle) {
        this.resourceBundle = resourceBundle;
    }

    @Override
    public String copyingConfiguration() {
        // Each lookup happens at call time; getString throws MissingResourceException for an
        // absent key, so a bundle missing any of these keys fails only when that text is first
        // requested.
        return resourceBundle.getString("installer.copying_configuration");
    }

    @Override
    public String previousDirectoryDoesNotExist() {
        return resourceBundle.getString("installer.previous_directory_not_exist");
    }

    @Override
    public String couldNotLoadOwnInitializationSettings() {
        return resourceBundle.getString("installer.could_not_load_own_initialization_settings");
    }

    @Override
    public String initializing() {
        return resourceBundle.getString("installer.initializing");
    }

    @Override
    public String previousInstallationMissingConfiguration() {
        return resourceBundle.getString("installer.missing_configuration");
    }
}
