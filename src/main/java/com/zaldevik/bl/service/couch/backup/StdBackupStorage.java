/*
 * Keeps backups as files in one directory, with names that a BackupNamePolicy builds from the
 * current time of a TimeProvider and later recognises and parses.
 */
package com.zaldevik.bl.service.couch.backup;

import com.zaldevik.bl.beans.BackupDescription;
import com.zaldevik.bl.util.time.TimeProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

public class StdBackupStorage implements BackupStorage {

    private final File backupDirectory;
    private final BackupNamePolicy backupNamePolicy;
    private final TimeProvider timeProvider;

    public StdBackupStorage(File backupDirectory, BackupNamePolicy backupNamePolicy, TimeProvider timeProvider) {
        this.backupDirectory = backupDirectory;
        this.timeProvider = timeProvider;
        this.backupNamePolicy = backupNamePolicy;
    }

    @Override
    public String saveBackup(File tmpFile) throws IOException {
        // The name comes from the current time, so two saves that format to the same name write
        // the same file, and the later copy replaces the earlier.
        String name = backupNamePolicy.formatName(new Date(timeProvider.currentMillis(TimeUnit.MILLISECONDS)));
        // The temporary file is copied, not moved, and stays where it was.
        FileUtils.copyFile(tmpFile, new File(backupDirectory, name));
        return name;
    }

    @Override
    public void deleteBackup(String name) throws IOException {
        // deleteQuietly raises no error when the file is absent or cannot be deleted.
        FileUtils.deleteQuietly(new File(backupDirectory, name));
    }

    @Override
    public File getBackupFile(String name) throws FileNotFoundException {
        // Builds the path only; whether the file exists is not checked here.
        return new File(backupDirectory, name);
    }

    @Override
    public List<BackupDescription> getBackups() {
        List<BackupDescription> backups = new ArrayList<>();
        File[] files = backupDirectory.listFiles();
        // directory missing or unreadable
        if (files == null) {
            return backups;
        }
        for (File f : files) {
            String filename = f.getName();
            // Files whose names the policy does not accept are left out, and the list follows the
            // listFiles order, which has no set ordering.
            if (backupNamePolicy.isConforming(filename)) {
                backups.add(new BackupDescription(filename, f.length(), backupNamePolicy.parseName(filename)));
            }
        }
        return backups;
    }

}
