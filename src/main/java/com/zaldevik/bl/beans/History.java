package com.zaldevik.bl.beans;

import com.zaldevik.bl.SettingsFacade;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One change of an order field: which field, its new and old value, when and by which user.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class History {

    @JsonProperty("field")
    private String field;
    @JsonProperty("newValue")
    private String newValue;
    @JsonProperty("oldValue")
    private String oldValue;
    // read and reassigned directly by Order
    @JsonProperty("timestamp")
    long timestamp;
    @JsonProperty("userId")
    long userId;

    /**
     * Used only when Jackson reads a History. Jackson then fills the annotated fields directly.
     */
    private History() {
    }

    /**
     * Stamped with the current time and the numeric id of the logged-in user, or
     * User.EMPTY_USER_ID when there is none.
     */
    public History(String field, String newValue, String oldValue, SettingsFacade settings) {
        this.field = field;
        this.newValue = newValue;
        this.oldValue = oldValue;
        // Milliseconds since the epoch.
        this.timestamp = System.currentTimeMillis();
        // A null settings gives the same result as having no logged-in user.
        User user = settings != null ? settings.getCurrentlyLoggedUser() : null;
        this.userId = user != null ? user.getNumericId() : User.EMPTY_USER_ID;
    }
}
