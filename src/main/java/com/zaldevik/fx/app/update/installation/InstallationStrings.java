/*
 * Supplies the user-facing texts for installation and download outcomes, plus the locale tag that
 * InstallationRunner forwards to the installer process as its --locale argument.
 */
package com.zaldevik.fx.app.update.installation;

public interface InstallationStrings {
    String cantMoveToWorkspaces();

    String installationSuccess();

    String installationFinishedWithErrorCode();

    String installationInterrupted();

    String couldNotStartOrCommunicateWithProcess();

    String missingArtifacts();

    String getLocale();

    String versionInstalledByCouldNotLink();

    String failedToDownloadArtifacts();

    String downloadingArtifact(int current, int max, double binaryRate, double progressBinary);
}
