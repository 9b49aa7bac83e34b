package com.zaldevik.bl.beans.printing;

/**
 * The status of a specified print job
 */
public enum PrintStatus {
    /**
     * Constant names are stored in JSON, so renaming one breaks reading existing handles.
     */
    WAITING,
    QUEUED,
    PRINTING,
    FINISHED,
    FAILED
}
