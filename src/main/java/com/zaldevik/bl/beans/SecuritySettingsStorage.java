package com.zaldevik.bl.beans;

import com.zaldevik.bl.beans.abstractions.RevisionedObject;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SecuritySettingsStorage extends RevisionedObject {

    // doc identifier
    public static final String DOCUMENT_ID = "security_settings_doc";

    /**
     * The seconds value for a tab with no delay stored.
     */
    public static final int DEFAULT_SECONDS_VALUE = 30;

    /**
     * Stored delays. Keys - tab names, values - delays in seconds for each tab
     */
    private Map<String, Integer> tabDelays;

    /**
     * It's needed to serialize values in this map alphabetically, so using TreeMap instead of HashMap
     */
    private TreeMap<String, Boolean> pinProtectedTabs;

    public SecuritySettingsStorage() {
        // Delay order does not matter, so a HashMap is used here.
        tabDelays = new HashMap<>();
        pinProtectedTabs = new TreeMap<>();
        setId(DOCUMENT_ID);
    }

    @JsonProperty("delayForTab")
    public Map<String, Integer> getTabDelays() {
        return tabDelays;
    }

    @JsonProperty("delayForTab")
    public void setTabDelays(Map<String, Integer> tabDelays) {
        this.tabDelays = tabDelays;
    }

    /**
     * The TreeMap setter type keeps key order alphabetical after deserialization too.
     */
    @JsonProperty("askPasswordFor")
    public TreeMap<String, Boolean> getPinProtectedTabs() {
        return pinProtectedTabs;
    }

    @JsonProperty("askPasswordFor")
    public void setPinProtectedTabs(TreeMap<String, Boolean> pinProtectedTabs) {
        this.pinProtectedTabs = pinProtectedTabs;
    }
}
