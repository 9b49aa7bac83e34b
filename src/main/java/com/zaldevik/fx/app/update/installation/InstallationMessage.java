package com.zaldevik.fx.app.update.installation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One progress line of an installation (progress in percent), as the installer writes it in JSON.
 */
public class InstallationMessage {
    /**
     * Constructor and getters share these names, so a message written by Jackson reads back
     * unchanged.
     */
    private static final String STATUS = "status", PROGRESS = "progress", MESSAGE = "message";

    private final InstallationStatus status;
    private final double progress;
    private final String message;

    /**
     * Jackson leaves status or message null when the JSON lacks them.
     */
    @JsonCreator
    public InstallationMessage(@JsonProperty(STATUS) InstallationStatus status,
                               @JsonProperty(PROGRESS) double progress,
                               @JsonProperty(MESSAGE) String message) {
        this.status = status;
        this.progress = progress;
        this.message = message;
    }

    @JsonProperty(STATUS)
    public InstallationStatus getStatus() {
        return status;
    }

    @JsonProperty(PROGRESS)
    public double getProgress() {
        return progress;
    }

    @JsonProperty(MESSAGE)
    public String getMessage() {
        return message;
    }
}
