/*
 * Top-level initialization settings read from JSON by Jackson: five nested sections (AWS, Couch,
 * discovery, security, printing), an update section, a cloud service URL and three Boolean
 * switches. Each property missing from the JSON becomes null, and unknown ones are ignored.
 * override layers a second instance over this one. It hands each section to that section's own
 * override and takes each scalar from other unless it is null, so a complete base instance can be
 * refined by a partial one.
 */
package com.zaldevik.fx.app.settings.initialization;

import com.zaldevik.bl.util.References;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class InitializationSettings {

    private final static String AWS = "aws";
    private final static String COUCH = "couch";
    private final static String DISCOVERY = "discovery";
    private final static String SECURITY = "security";
    private final static String PRINTING = "printing";
    private final static String CLOUD_SERVICE = "cloudService";
    private final static String CLIENT_ONLY="clientOnly";
    private final static String SHOW_EXCEPTION_DIALOGS = "showExceptionDialogs";
    private final static String SINGLE_INSTANCE = "singleInstance";
    /**
     * The update section is read and written under the property name update, not updateSettings.
     */
    private final static String UPDATE_SETTINGS = "update";

    /**
     * Nested sections are null when absent from the JSON, and the getters return them as they are.
     */
    private final AwsSettings awsSettings;
    private final CouchSettings couchSettings;
    private final DiscoverySettings discoverySettings;
    private final SecuritySettings securitySettings;
    private final PrintingSettings printingSettings;
    private final String cloudServiceUrl;
    /**
     * Boolean wrappers rather than boolean, so a missing switch can be told apart from false and
     * left for override to fill in.
     */
    private final Boolean clientOnly;
    private final Boolean showExceptionDialogs;
    private final Boolean singleInstance;
    private final UpdateSettings updateSettings;

    @JsonCreator
    public InitializationSettings(
            @JsonProperty(AWS) AwsSettings awsSettings,
            @JsonProperty(COUCH) CouchSettings couchSettings,
            @JsonProperty(DISCOVERY) DiscoverySettings discoverySettings,
            @JsonProperty(SECURITY) SecuritySettings securitySettings,
            @JsonProperty(PRINTING) PrintingSettings printingSettings,
            @JsonProperty(CLOUD_SERVICE) String cloudServiceUrl,
            @JsonProperty(CLIENT_ONLY) Boolean clientOnly,
            @JsonProperty(SHOW_EXCEPTION_DIALOGS)Boolean showExceptionDialogs,
            @JsonProperty(SINGLE_INSTANCE) Boolean singleInstance,
            @JsonProperty(UPDATE_SETTINGS) UpdateSettings updateSettings) {
        this.awsSettings = awsSettings;
        this.couchSettings = couchSettings;
        this.discoverySettings = discoverySettings;
        this.securitySettings = securitySettings;
        this.printingSettings = printingSettings;
        this.cloudServiceUrl = cloudServiceUrl;
        this.clientOnly = clientOnly;
        this.showExceptionDialogs = showExceptionDialogs;
        this.singleInstance = singleInstance;
        this.updateSettings = updateSettings;
    }

    @JsonProperty(AWS)
    public AwsSettings getAwsSettings() {
        return awsSettings;
    }

    @JsonProperty(COUCH)
    public CouchSettings getCouchSettings() {
        return couchSettings;
    }

    @JsonProperty(DISCOVERY)
    public DiscoverySettings getDiscoverySettings() {
        return discoverySettings;
    }

    @JsonProperty(SECURITY)
    public SecuritySettings getSecuritySettings() {
        return securitySettings;
    }

    @JsonProperty(PRINTING)
    public PrintingSettings getPrintingSettings() {
        return printingSettings;
    }

    @JsonProperty(CLOUD_SERVICE)
    public String getCloudServiceUrl() {
        return cloudServiceUrl;
    }

    /**
     * Returns null when the JSON left the switch out, and auto-unboxing that null into a boolean
     * throws NullPointerException.
     */
    @JsonProperty(CLIENT_ONLY)
    public Boolean isClientOnly() {
        return clientOnly;
    }

    @JsonProperty(SHOW_EXCEPTION_DIALOGS)
    public Boolean isShowExceptionDialogs() {
        return showExceptionDialogs;
    }

    @JsonProperty(SINGLE_INSTANCE)
    public Boolean isSingleInstance() {
        return singleInstance;
    }

    @JsonProperty(UPDATE_SETTINGS)
    public UpdateSettings getUpdateSettings() {
        return updateSettings;
    }

    /**
     * This instance must hold all six sections, since each one's override is called on it. other
     * may be partial, because each section's override returns the existing section when other's is
     * null. For example, base clientOnly false with other clientOnly null stays false, and other
     * true makes it true. A null other returns this.
     */
    @JsonIgnore
    public InitializationSettings override(InitializationSettings other) {
        if(other==null) return this;
        return new InitializationSettings(
                awsSettings.override(other.awsSettings),
                couchSettings.override(other.couchSettings),
                discoverySettings.override(other.discoverySettings),
                securitySettings.override(other.securitySettings),
                printingSettings.override(other.printingSettings),
                References.orIfNull(other.cloudServiceUrl, cloudServiceUrl),
                References.orIfNull(other.clientOnly, clientOnly),
                References.orIfNull(other.showExceptionDialogs, showExceptionDialogs),
                References.orIfNull(other.singleInstance, singleInstance),
                updateSettings.override(other.updateSettings)
                );
    }

}
