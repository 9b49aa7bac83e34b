package com.zaldevik.fx.app.api;

/**
 * Tells the exit dialog whether an installer of a newer version was downloaded to run on exit.
 * New versions reach this program through the update service (fx.app.update), which downloads and
 * installs them itself, so no such installer is ever waiting here.
 */
public class VersionChecker {
    private VersionChecker() {
    }

    public static boolean isNewVersionAvailable() {
        return getDownloadPath() != null;
    }

    /**
     * @return the path of the downloaded installer, or null when there is none
     */
    public static String getDownloadPath() {
        // Always null, so isNewVersionAvailable is always false and the exit dialog finds no
        // installer to run.
        return null;
    }
}
