/*
 * Progress subtype for restore runs, with its own fixed identifier; each constructor just forwards
 * its progress value and optional error to Progress.
 */
package com.zaldevik.bl.beans.progress;

import com.zaldevik.bl.service.ServiceException;

public class RestoreProgress extends Progress {

    public static final String PRIMARY_IDENTIFIER = "restore_progress";

    public RestoreProgress() {

    }

    public RestoreProgress(double progress) {
        super(progress);
    }

    public RestoreProgress(double progress, ServiceException error) {
        super(progress, error);
    }
}
