/*
 * Holds the automatic backup settings under the fixed id backup_settings: whether auto backup is
 * on, the interval in hours and how many recent backups to keep.
 */
package com.zaldevik.bl.beans;

import com.zaldevik.bl.beans.abstractions.RevisionedObject;

public class BackupSettings extends RevisionedObject {
    public static final String ID = "backup_settings";
    public static final int DEFAULT_BACKUP_EVERY_HOURS = 24;
    public static final int DEFAULT_SAVE_LAST_BACKUPS = 30;

    private boolean autoBackupEnabled;
    private int backupEveryHours;
    private int saveLastBackups;
    private long ts;

    /**
     * Defaults are enabled, every 24 hours and keep the last 30. ts starts at the construction
     * time in epoch milliseconds until setTs replaces it.
     */
    public BackupSettings() {
        setId(ID);
        autoBackupEnabled = true;
        backupEveryHours = DEFAULT_BACKUP_EVERY_HOURS;
        saveLastBackups = DEFAULT_SAVE_LAST_BACKUPS;
        ts = System.currentTimeMillis();
    }

    public boolean isAutoBackupEnabled() {
        return autoBackupEnabled;
    }

    public void setAutoBackupEnabled(boolean autoBackupEnabled) {
        this.autoBackupEnabled = autoBackupEnabled;
    }

    public int getBackupEveryHours() {
        return backupEveryHours;
    }

    /**
     * No range check is done here, so zero or negative values are stored as given.
     */
    public void setBackupEveryHours(int backupEveryHours) {
        this.backupEveryHours = backupEveryHours;
    }

    public int getSaveLastBackups() {
        return saveLastBackups;
    }

    public void setSaveLastBackups(int saveLastBackups) {
        this.saveLastBackups = saveLastBackups;
    }

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }
}
