/*
 * Records a database restore under the fixed id database_restore: a timestamp, a restore uuid, the
 * initiator's uuid and a status of STARTED or COMPLETED.
 */
package com.zaldevik.bl.beans;

import com.zaldevik.bl.beans.abstractions.RevisionedObject;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DatabaseRestore extends RevisionedObject {
    public static enum DatabaseRestoreStatus {
        STARTED,
        COMPLETED
    }

    public static final String ID = "database_restore";

    private long ts;
    private String restoreUuid;
    private String initiatorUuid;
    private DatabaseRestoreStatus status;

    /**
     * Only the id is set here; ts starts at 0 and the other fields stay null until their setters
     * run.
     */
    public DatabaseRestore() {
        setId(ID);
    }

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public String getRestoreUuid() {
        return restoreUuid;
    }

    public void setRestoreUuid(String restoreUuid) {
        this.restoreUuid = restoreUuid;
    }

    public String getInitiatorUuid() {
        return initiatorUuid;
    }

    public void setInitiatorUuid(String initiatorUuid) {
        this.initiatorUuid = initiatorUuid;
    }

    public DatabaseRestoreStatus getStatus() {
        return status;
    }

    public void setStatus(DatabaseRestoreStatus status) {
        this.status = status;
    }
}
