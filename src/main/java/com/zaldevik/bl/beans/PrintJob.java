package com.zaldevik.bl.beans;

import com.zaldevik.bl.beans.abstractions.RevisionedObject;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A queued print job, stored under a "print_job_" id. Only read here, so the stored fields are
 * skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PrintJob extends RevisionedObject {

    /**
     * Jackson writes and reads enum constants by name, so renaming one changes how stored jobs are
     * read.
     */
    public enum Type {
        BILL,
        BILL_WITH_TAX,
        ORDER,
        REPORT,
        CALL_WAITER,
        WARM_UP,
        TEST
    }
}
