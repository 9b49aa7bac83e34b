/*
 * Records a change of master as four independent strings, the uuid and IP of the old master and of
 * the new one, with no checks between them. The constructor hands ID_PREFIX to the superclass
 * constructor, and toString prints all four fields. No equals or hashCode is defined here, so both
 * are inherited.
 */
package com.zaldevik.bl.beans;

/**
 * Signalizes when a new master was elected
 */
@com.fasterxml.jackson.annotation.JsonIgnoreProperties(ignoreUnknown = true)
public class MasterSwitchSignal extends com.zaldevik.bl.beans.abstractions.DatabaseObject {
    public static final String ID_PREFIX = "sig_master_switch";

    private String oldMasterUuid;
    private String oldMasterIp;
    private String newMasterUuid;
    private String newMasterIp;

    /**
     * Every signal is built with the same prefix value.
     */
    public MasterSwitchSignal() {
        super(ID_PREFIX);
    }

    public String getOldMasterUuid() {
        return oldMasterUuid;
    }

    public void setOldMasterUuid(final String oldMasterUuid) {
        this.oldMasterUuid = oldMasterUuid;
    }

    public String getOldMasterIp() {
        return oldMasterIp;
    }

    public void setOldMasterIp(final String oldMasterIp) {
        this.oldMasterIp = oldMasterIp;
    }

    public String getNewMasterUuid() {
        return newMasterUuid;
    }

    public void setNewMasterUuid(final String newMasterUuid) {
        this.newMasterUuid = newMasterUuid;
    }

    public String getNewMasterIp() {
        return newMasterIp;
    }

    public void setNewMasterIp(final String newMasterIp) {
        this.newMasterIp = newMasterIp;
    }

    @Override
    public String toString() {
        return "MasterSwitchSignal{" +
                "oldMasterUuid='" + oldMasterUuid + '\'' +
                ", oldMasterIp='" + oldMasterIp + '\'' +
                ", newMasterUuid='" + newMasterUuid + '\'' +
                ", newMasterIp='" + newMasterIp + '\'' +
                '}';
    }
}
