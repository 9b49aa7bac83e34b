/*
 * Progress subtype for backup runs, with its own fixed identifier and constructors that forward
 * the value and optional error.
 */
package com.zaldevik.bl.beans.progress;

import com.zaldevik.bl.service.ServiceException;

public class BackupProgress extends Progress {

    public static final String PRIMARY_IDENTIFIER = "backup_progress";

    public BackupProgress() {
    }

    public BackupProgress(double progress) {
        super(progress);

    }

    public BackupProgress(double progress, ServiceException e) {
        super(progress, e);
    }
}
