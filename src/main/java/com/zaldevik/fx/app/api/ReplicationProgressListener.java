/*
 * Adds replication status and a running count of documents to progress callbacks.
 */
package com.zaldevik.fx.app.api;

public interface ReplicationProgressListener extends ProgressListener {
    boolean isReplicating();
    void onDocumentsRead(long documentsWrittenSinceStart);
}
