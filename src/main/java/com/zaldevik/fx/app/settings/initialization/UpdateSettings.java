/*
 * Holds the update section of the initialization settings: a release channel, repository URL,
 * downloads directory, check interval with its TimeUnit, and a check-on-startup flag. Jackson
 * reads these through the annotated constructor and writes them through the getters under the same
 * names, ignoring unknown properties, and any omitted one stays null. override merges a partial
 * instance over a complete one.
 */
package com.zaldevik.fx.app.settings.initialization;

import com.zaldevik.bl.util.References;
import com.zaldevik.versioning.ReleaseChannel;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.concurrent.TimeUnit;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdateSettings {

    /**
     * The JSON name channel fills releaseChannel, while the other properties use their field
     * names.
     */
    private final static String RELEASE_CHANNEL = "channel";
    private final static String REPOSITORY_URL = "repositoryUrl";
    private final static String DOWNLOADS_DIRECTORY = "downloadsDirectory";
    private final static String CHECK_INTERVAL = "updateCheckInterval";
    private final static String TIME_UNIT = "timeUnit";
    private final static String CHECK_ON_STARTUP = "checkOnStartup";

    private final ReleaseChannel releaseChannel;
    private final String repositoryUrl;
    private final String downloadsDirectory;
    /**
     * Interval and unit are separate nullable values that only together give a duration.
     */
    private final Integer updateCheckInterval;
    private final TimeUnit timeUnit;
    private final Boolean checkOnStartup;

    @JsonCreator
    public UpdateSettings(
            @JsonProperty(RELEASE_CHANNEL) ReleaseChannel releaseChannel,
            @JsonProperty(REPOSITORY_URL) String repositoryUrl,
            @JsonProperty(DOWNLOADS_DIRECTORY) String downloadsDirectory,
            @JsonProperty(CHECK_INTERVAL) Integer updateCheckInterval,
            @JsonProperty(TIME_UNIT) TimeUnit timeUnit,
            @JsonProperty(CHECK_ON_STARTUP) Boolean checkOnStartup) {
        this.releaseChannel = releaseChannel;
        this.repositoryUrl = repositoryUrl;
        this.downloadsDirectory = downloadsDirectory;
        this.updateCheckInterval = updateCheckInterval;
        this.timeUnit = timeUnit;
        this.checkOnStartup = checkOnStartup;
    }

    @JsonProperty(RELEASE_CHANNEL)
    public ReleaseChannel getReleaseChannel() {
        return releaseChannel;
    }

    @JsonProperty(REPOSITORY_URL)
    public String getRepositoryUrl() {
        return repositoryUrl;
    }

    @JsonProperty(DOWNLOADS_DIRECTORY)
    public String getDownloadsDirectory() {
        return downloadsDirectory;
    }

    @JsonProperty(CHECK_INTERVAL)
    public Integer getUpdateCheckInterval() {
        return updateCheckInterval;
    }

    @JsonProperty(TIME_UNIT)
    public TimeUnit getTimeUnit() {
        return timeUnit;
    }

    /**
     * Returns a Boolean that is null when the JSON omitted the flag.
     */
    @JsonProperty(CHECK_ON_STARTUP)
    public Boolean getCheckOnStartup() {
        return checkOnStartup;
    }

    /**
     * Every field falls back to this one's value on its own, so interval and unit can come from
     * different layers. This with 1 HOURS and other with interval 6 and no unit yields 6 HOURS. A
     * null other returns this.
     */
    @JsonIgnore
    public UpdateSettings override(UpdateSettings other) {
        if(other==null) return this;
        return new UpdateSettings(
                References.orIfNull(other.releaseChannel, releaseChannel),
                References.orIfNull(other.repositoryUrl, repositoryUrl),
                References.orIfNull(other.downloadsDirectory, downloadsDirectory),
                References.orIfNull(other.updateCheckInterval, updateCheckInterval),
                References.orIfNull(other.timeUnit, timeUnit),
                References.orIfNull(other.checkOnStartup, checkOnStartup)
        );
    }

}
