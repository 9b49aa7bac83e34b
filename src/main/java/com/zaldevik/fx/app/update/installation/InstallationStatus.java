/*
 * Stages of an installation; the runner's final messages use SUCCESS or ERROR.
 */
package com.zaldevik.fx.app.update.installation;

public enum InstallationStatus {
    WAITING,
    INSTALLING,
    SUCCESS,
    DOWNLOADING,
    ERROR
}
