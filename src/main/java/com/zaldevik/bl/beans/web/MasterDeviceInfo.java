/*
 * Mutable bean that holds a restaurant id, a master IP string and a device UUID string, which
 * Jackson reads and writes through its getters and setters.
 */
package com.zaldevik.bl.beans.web;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * JSON fields with no matching property are skipped on read instead of failing the bind.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MasterDeviceInfo {
    private long restaurantId;
    private String masterIp;
    private String deviceUuid;

    public long getRestaurantId() {
        return restaurantId;
    }

    public void setRestaurantId(long restaurantId) {
        this.restaurantId = restaurantId;
    }

    public String getMasterIp() {
        return masterIp;
    }

    public void setMasterIp(String masterIp) {
        this.masterIp = masterIp;
    }

    public String getDeviceUuid() {
        return deviceUuid;
    }

    public void setDeviceUuid(String deviceUuid) {
        this.deviceUuid = deviceUuid;
    }
}
