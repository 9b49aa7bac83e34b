/*
 * Abstracts where backups live. It can save a local file, delete or fetch a backup by name, and
 * list descriptions of the stored backups.
 */
package com.zaldevik.bl.service.couch.backup;

import com.zaldevik.bl.beans.BackupDescription;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public interface BackupStorage {

    String saveBackup(File localFile) throws IOException;

    void deleteBackup(String backupName) throws IOException;

    File getBackupFile(String backupName) throws FileNotFoundException;

    List<BackupDescription> getBackups() throws IOException;
}
