/*
 * Plain bean written as the first JSON line of a backup file. It records the device UUID and
 * database name, plus the document count and database sequence number taken before any documents
 * are copied.
 */
package com.zaldevik.bl.service.couch.backup;

public class BackupHeader {

    private String deviceUuid;
    private String databaseName;
    private int totalRows;
    private long sequenceNo;

    public String getDeviceUuid() {
        return deviceUuid;
    }

    public void setDeviceUuid(String deviceUuid) {
        this.deviceUuid = deviceUuid;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public int getTotalRows() {
        return totalRows;
    }

    public void setTotalRows(int totalRows) {
        this.totalRows = totalRows;
    }

    public long getSequenceNo() {
        return sequenceNo;
    }

    public void setSequenceNo(long sequenceNo) {
        this.sequenceNo = sequenceNo;
    }
}
