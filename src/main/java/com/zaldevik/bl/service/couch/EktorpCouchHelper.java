/*
 * Wraps an Ektorp server handle and a single-database connector to run CouchDB maintenance tasks:
 * forcing view indexes to build, listing views, reading the update sequence and changes feed,
 * setting server configuration, and running a local replication that waits until it finishes. The
 * view methods first read every design document through _all_docs, then issue one zero-row query
 * per view so CouchDB builds its index. When such a query ends in a socket timeout, it is retried
 * every 500 ms, and any other access error is rethrown. Replication starts a job and then polls
 * the server's active tasks until the matching task is gone or reports full progress.
 */
package com.zaldevik.bl.service.couch;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.ektorp.ActiveTask;
import org.ektorp.CouchDbConnector;
import org.ektorp.CouchDbInstance;
import org.ektorp.DbAccessException;
import org.ektorp.ReplicationCommand;
import org.ektorp.ReplicationTask;
import org.ektorp.ViewQuery;
import org.ektorp.ViewResult;
import org.ektorp.changes.ChangesCommand;
import org.ektorp.changes.DocumentChange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EktorpCouchHelper {

    private final static Logger log = LoggerFactory.getLogger(EktorpCouchHelper.class);

    /**
     * Server-level handle, used for configuration, database existence checks, active tasks and
     * replication.
     */
    private final CouchDbInstance dbInstance;
    /**
     * Bound to one database; all view, changes and size queries go through it.
     */
    private final CouchDbConnector dbConnector;

    public EktorpCouchHelper(CouchDbInstance dbInstance, CouchDbConnector dbConnector) {
        this.dbInstance = dbInstance;
        this.dbConnector = dbConnector;
    }

    public CouchDbInstance getDbInstance() {
        return dbInstance;
    }

    public CouchDbConnector getDbConnector() {
        return dbConnector;
    }

    public void indexAllViews() {
        // The key range "_design/" to "_design0" covers every id that starts with "_design/",
        // because '0' is the character right after '/', so only design documents are returned.
        ViewQuery viewQuery = new ViewQuery().allDocs().includeDocs(true).startKey("_design/").endKey("_design0");

        ViewResult viewResult = dbConnector.queryView(viewQuery);
        List<ViewQuery> viewQueries = new ArrayList<>();

        for (ViewResult.Row row : viewResult.getRows()) {
            // Getting the document body depends on includeDocs(true) above; without it the row
            // holds no document.
            JsonNode docNode = row.getDocAsNode();

            JsonNode viewsNode = docNode.get("views");
            // Design documents without a "views" member, such as ones holding only other
            // functions, add no queries.
            if (viewsNode == null) {
                continue;
            }

            Iterator<String> viewNameIt = viewsNode.fieldNames();
            while (viewNameIt.hasNext()) {
                String viewName = viewNameIt.next();
                // limit(0) returns no rows but still makes CouchDB bring the view index up to date
                // before it answers.
                ViewQuery vq = new ViewQuery().designDocId(row.getId()).viewName(viewName).limit(0);
                viewQueries.add(vq);
            }
        }

        log.debug("Querying {} views", viewQueries.size());

        for (ViewQuery vq : viewQueries) {
                boolean shouldRun = true;
                // The wait stays fixed at 500 ms for every retry; it never grows.
                long retryTimeMs = 500;   // 0.5 seconds

                while (shouldRun) {
                    try {
                        log.debug("Querying view {} ...", vq.getViewName());
                        ViewResult vr = dbConnector.queryView(vq);
                        log.debug("Querying view {} DONE, {} documents indexed", vq.getViewName(), vr.getTotalRows());
                        break;
                    } catch (DbAccessException ex) {
                        // A long index build can outlast the client's socket timeout. Only that
                        // case is retried, by sending the same query again; any other access
                        // failure is rethrown to the caller.
                        if (ex.getCause() != null && ex.getCause() instanceof SocketTimeoutException) {
                            try {
                                Thread.sleep(retryTimeMs);
                                shouldRun = true;
                            } catch (InterruptedException e) {
                                // An interrupt ends retries for this view only, and the outer loop
                                // moves on to the next view.
                                break;
                            }
                        } else {
                            throw ex;
                        }
                    }
                }
        }
    }

    /**
     * Pairs a design document id, which keeps its "_design/" prefix when built by getAllViews,
     * with one view name from it.
     */
    static public class ViewDefinition {
        private final String designDocumentName;
        private final String viewName;

        public ViewDefinition(String designDocumentName, String viewName) {
            this.designDocumentName = designDocumentName;
            this.viewName = viewName;
        }

        public String getDesignDocumentName() {
            return designDocumentName;
        }

        public String getViewName() {
            return viewName;
        }
    }

    /**
     * Uses the same design-document scan as indexAllViews but only collects the names. It returns
     * an empty list when no design document defines views.
     */
    public List<ViewDefinition> getAllViews() {
        ViewQuery viewQuery = new ViewQuery().allDocs().includeDocs(true).startKey("_design/").endKey("_design0");
        List<ViewDefinition> res = new ArrayList<>();

        ViewResult viewResult = dbConnector.queryView(viewQuery);

        for (ViewResult.Row row : viewResult.getRows()) {
            JsonNode docNode = row.getDocAsNode();

            JsonNode viewsNode = docNode.get("views");
            if (viewsNode == null) {
                continue;
            }

            Iterator<String> viewNameIt = viewsNode.fieldNames();
            while (viewNameIt.hasNext()) {
                String viewName = viewNameIt.next();

                res.add(new ViewDefinition(row.getId(), viewName));
            }
        }
        return res;
    }

    public boolean checkIfDbExists(String databaseName) {
        return dbInstance.checkIfDbExists(databaseName);
    }

    public void createDatabase(String databaseName) {
        dbInstance.createDatabase(databaseName);
    }

    public void setupDatabaseSettings() {
        try {
            String HTTPD_SECTION = "httpd";
            String BIND_ADDRESS_KEY = "bind_address";

            // Sets the server's httpd bind_address to the loopback address, so CouchDB accepts
            // connections only from the local machine.
            dbInstance.setConfiguration(HTTPD_SECTION, BIND_ADDRESS_KEY, "127.0.0.1");

        } catch (DbAccessException ex) {
            // Wraps the failure in an unchecked exception so callers need no DbAccessException
            // handling.
            throw new RuntimeException(ex);
        }
    }

    public void indexView(String designDocName, String viewName) {
        //Add the "_design/" prefix to the design document name if it is missing
        String designDocUri = designDocName.startsWith("_design/") ? designDocName : "_design/" + designDocName;

        // A zero-row query, as in indexAllViews, that waits for the index to build.
        ViewQuery vq = new ViewQuery().designDocId(designDocUri).viewName(viewName).limit(0);

        boolean repeat = true;

        while (repeat) {
            try {
                ViewResult vr = dbConnector.queryView(vq);
                log.debug("Indexing view {} DONE, {} documents indexed", vq.getViewName(), vr.getTotalRows());
                repeat = false;
            } catch (DbAccessException e) {
                // Only socket timeouts lead to a retry; a missing view or any other failure is
                // rethrown.
                if (e.getCause() == null || ! (e.getCause() instanceof SocketTimeoutException)) {
                    throw e;
                }

                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                    // An interrupt stops the waiting and returns, even though the index may not be
                    // finished.
                    break;
                }
            }
        }
    }

    public long getSequenceNumber() {
        // A missing database gives 0 instead of letting the query fail.
        if (!dbInstance.checkIfDbExists(dbConnector.getDatabaseName())) {
            log.error("Database " + dbConnector.getDatabaseName() + " does not exist, return 0 as sequence number!");
            return 0;
        }

        // updateSeq(true) asks CouchDB to include the database's current update sequence, and
        // limit(0) keeps the response free of rows.
        ViewQuery viewQuery = new ViewQuery().allDocs().limit(0).updateSeq(true);
        ViewResult viewResult = dbConnector.queryView(viewQuery);

        return viewResult.getUpdateSeq();
    }

    public List<DocumentChange> changesSince(long sequenceNumber) {
        // Returns changes made after the given sequence. Documents are left out, so each change
        // carries only its id and revision data.
        ChangesCommand changesCommand = new ChangesCommand.Builder().includeDocs(false).since(sequenceNumber).build();
        return dbConnector.changes(changesCommand);
    }

    /**
     * Returns the first replication task whose source and target names both match exactly, or null
     * when no such task is active.
     */
    public ReplicationTask findReplicationTask(CouchDbInstance couchDbInstance, String sourceDatabaseName, String targetDatabaseName) {
        Collection<ActiveTask> activeTasks = couchDbInstance.getActiveTasks();

        for (ActiveTask activeTask : activeTasks) {
            if (activeTask instanceof ReplicationTask) {
                ReplicationTask replicationTask = (ReplicationTask) activeTask;
                if (replicationTask.getSourceDatabaseName().equals(sourceDatabaseName) &&
                        replicationTask.getTargetDatabaseName().equals(targetDatabaseName)) {
                    return replicationTask;
                }
            }
        }

        return null;
    }

    public void replicateLocalDatabaseSync(String databaseName, String backupDatabaseName) throws MalformedURLException {
        CouchDbInstance couchDbInstance = dbInstance;

        // createTarget(true) makes CouchDB create the backup database when it does not exist.
        ReplicationCommand replicationCommand = new ReplicationCommand.Builder().createTarget(true).source(databaseName).target(backupDatabaseName).build();
        couchDbInstance.replicate(replicationCommand);

        boolean replicationComplete = false;

        // Polls every 500 ms. Replication counts as done once no matching task is active or the
        // task reports at least 100 percent progress.
        while (!replicationComplete) {
            try {
                Thread.sleep(500);  //half of a second
            } catch (InterruptedException ignored) {
            }

            ReplicationTask replicationTask = findReplicationTask(couchDbInstance, databaseName, backupDatabaseName);
            if (replicationTask == null) {
                replicationComplete = true;
            } else {
                if (replicationTask.getProgress() >= 100) {
                    replicationComplete = true;
                }
            }
        }
    }

    public long getSize() {
        // Returns the disk size that CouchDB reports in the database info for the connector's
        // database.
        return dbConnector.getDbInfo().getDiskSize();
    }
}
