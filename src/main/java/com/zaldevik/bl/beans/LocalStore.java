/*
 * Keeps values that belong to this one running instance: the last file chooser folder, last auto
 * backup time, last restore and pull uuids, a menu display flag and a cash drawer id. The
 * constructor gives every instance the same fixed id ID. Equality and hash code are built from
 * these six fields only, and nothing from the superclass takes part in them.
 */
package com.zaldevik.bl.beans;

import com.zaldevik.bl.beans.abstractions.RevisionedObject;

/**
 * Holds informations stored on the local instance
 */
@com.fasterxml.jackson.annotation.JsonIgnoreProperties(ignoreUnknown = true)
public class LocalStore extends RevisionedObject {
    /**
     * Default id of this object
     */
    public static final String ID = "_local/store";

    /**
     * Null by default; equals and hashCode treat null as equal only to another null.
     */
    private String lastFileChooserDirectory = null;
    /**
     * Stays zero until a backup timestamp is set.
     */
    private long lastAutoBackupTs = 0;
    private String lastRestoreUuid = null;
    private String dynamoPullUuid = null;
    private boolean accessedMenuDisplaySettings;
    private String cashDrawerId;

    public String getDynamoPullUuid() {
        return dynamoPullUuid;
    }

    public void setDynamoPullUuid(final String dynamoPullUuid) {
        this.dynamoPullUuid = dynamoPullUuid;
    }

    public LocalStore() {
        this.setId(ID);
    }

    public String getLastFileChooserDirectory() {
        return lastFileChooserDirectory;
    }

    public void setLastFileChooserDirectory(final String lastFileChooserDirectory) {
        this.lastFileChooserDirectory = lastFileChooserDirectory;
    }

    public long getLastAutoBackupTs() {
        return lastAutoBackupTs;
    }

    public void setLastAutoBackupTs(final long lastAutoBackupTs) {
        this.lastAutoBackupTs = lastAutoBackupTs;
    }

    public String getLastRestoreUuid() {
        return lastRestoreUuid;
    }

    public void setLastRestoreUuid(final String lastRestoreUuid) {
        this.lastRestoreUuid = lastRestoreUuid;
    }

    public String getCashDrawerId() {
        return cashDrawerId;
    }

    public void setCashDrawerId(final String cashDrawerId) {
        this.cashDrawerId = cashDrawerId;
    }

    public boolean isAccessedMenuDisplaySettings() {
        return accessedMenuDisplaySettings;
    }

    public void setAccessedMenuDisplaySettings(final boolean accessedMenuDisplaySettings) {
        this.accessedMenuDisplaySettings = accessedMenuDisplaySettings;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass rather than using instanceof means an instance of a subclass is never
        // equal to a plain LocalStore.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        LocalStore that = (LocalStore) o;

        // The primitive fields are checked first, then the four string fields, each compared in a
        // null-safe way.
        if (lastAutoBackupTs != that.lastAutoBackupTs) {
            return false;
        }
        if (accessedMenuDisplaySettings != that.accessedMenuDisplaySettings) {
            return false;
        }
        if (lastFileChooserDirectory != null ? !lastFileChooserDirectory.equals(that.lastFileChooserDirectory) : that.lastFileChooserDirectory != null) {
            return false;
        }
        if (lastRestoreUuid != null ? !lastRestoreUuid.equals(that.lastRestoreUuid) : that.lastRestoreUuid != null) {
            return false;
        }
        if (dynamoPullUuid != null ? !dynamoPullUuid.equals(that.dynamoPullUuid) : that.dynamoPullUuid != null) {
            return false;
        }
        return cashDrawerId != null ? cashDrawerId.equals(that.cashDrawerId) : that.cashDrawerId == null;
    }

    @Override
    public int hashCode() {
        int result = lastFileChooserDirectory != null ? lastFileChooserDirectory.hashCode() : 0;
        // Folds the 64-bit timestamp into an int by XOR of its high and low 32 bits, the same way
        // Long.hashCode does.
        result = 31 * result + (int) (lastAutoBackupTs ^ (lastAutoBackupTs >>> 32));
        result = 31 * result + (lastRestoreUuid != null ? lastRestoreUuid.hashCode() : 0);
        result = 31 * result + (dynamoPullUuid != null ? dynamoPullUuid.hashCode() : 0);
        // The boolean adds 1 when set and 0 otherwise.
        result = 31 * result + (accessedMenuDisplaySettings ? 1 : 0);
        result = 31 * result + (cashDrawerId != null ? cashDrawerId.hashCode() : 0);
        return result;
    }
}
