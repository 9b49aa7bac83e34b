/*
 * Implements InstallationStrings by looking each text up under a fixed "installation." key in a
 * ResourcesFacade. Most methods pass only the key. downloadingArtifact also passes format
 * arguments, and getLocale reports the language tag of the facade's resource locale. Changing a
 * key here requires the same key in the resource bundles.
 */
package com.zaldevik.fx.app.update.installation;

import com.zaldevik.bl.ResourcesFacade;
import com.zaldevik.fx.app.launcher.configuration.BinaryScale;

public class ResourceFacadeInstallationStrings implements InstallationStrings {

    private final ResourcesFacade resources;

    public ResourceFacadeInstallationStrings(ResourcesFacade resources) {
        this.resources = resources;
    }

    @Override
    public String cantMoveToWorkspaces() {
        return resources.string("installation.cant_move_to_workspaces");
    }

    @Override
    public String installationSuccess() {
        return resources.string("installation.installation_success");
    }

    @Override
    public String installationFinishedWithErrorCode() {
        return resources.string("installation.finished_with_error_code");
    }

    @Override
    public String installationInterrupted() {
        return resources.string("installation.interrupted");
    }

    @Override
    public String couldNotStartOrCommunicateWithProcess() {
        return resources.string("installation.could_not_communicate");
    }

    @Override
    public String missingArtifacts() {
        return resources.string("installation.missing_artifacts");
    }

    @Override
    public String versionInstalledByCouldNotLink() {
        return resources.string("installation.installed_but_could_not_link");
    }

    @Override
    public String failedToDownloadArtifacts() {
        return resources.string("installation.failed_download_artifacts");
    }

    /**
     * The arguments go to the resource text in the order current, max, formatted rate, progress.
     * The rate is truncated to int before BinaryScale formats it, so 1536.9 becomes 1536.
     */
    @Override
    public String downloadingArtifact(int current, int max, double binaryRate, double progressBinary) {
        return resources.string("installation.downloading",
                current,
                max,
                BinaryScale.BYTE.formatWithScaleChange((int)binaryRate),
                progressBinary
        );
    }

    /**
     * Returns a language tag such as "en-US", which InstallationRunner passes unchanged to the
     * child process.
     */
    @Override
    public String getLocale() {
        return resources.getResources().getLocale().toLanguageTag();
    }
}
