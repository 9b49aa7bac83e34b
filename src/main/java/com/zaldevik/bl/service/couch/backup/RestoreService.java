/*
 * Rolls a CouchDB database back to the state held in a zipped backup file, after first copying the
 * live database into a side database so the data as it was before the restore is kept. The restore
 * reads the sequence number from the backup's header line and asks the live database for every
 * change since then. It touches only those documents: each is overwritten with its backup copy, or
 * deleted if the backup has none. Progress events under the key restore_progress go out as a
 * CREATE at 0, UPDATEs during the loop and a DELETE at 1.
 */
package com.zaldevik.bl.service.couch.backup;

import com.zaldevik.bl.SettingsFacade;
import com.zaldevik.bl.beans.progress.RestoreProgress;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.couch.EktorpCouchHelper;
import com.zaldevik.bl.service.events.stream.events.EventFactory;
import com.zaldevik.bl.service.events.stream.events.EventPublisher;
import com.zaldevik.bl.service.events.stream.events.EventType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.ektorp.CouchDbConnector;
import org.ektorp.CouchDbInstance;
import org.ektorp.changes.DocumentChange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestoreService {
    private static final Logger log = LoggerFactory.getLogger(RestoreService.class);

    private static final int ROWS_PER_PAGE = 200;
    /**
     * Entry inside the backup zip that holds a header line followed by one JSON document per line.
     */
    private static final String BACKUP_FILE_NAME_IN_ZIP = "database.json";
    /**
     * Ids with this prefix are CouchDB design documents; the restore loop leaves them as they are
     * in the live database.
     */
    private static final String DESIGN_DOCUMENT_ID_PREFIX = "_design/";

    private final ObjectMapper objectMapper = new ObjectMapper();
    private final BackupStorage backupStorage;
    private final SettingsFacade settingsFacade;
    private final EktorpCouchHelper ektorpCouchHelper;
    private final EventPublisher eventPublisher;
    private final EventFactory eventFactory;
    private final String databaseName;

    public RestoreService(BackupStorage backupStorage,
                          SettingsFacade settingsFacade,
                          EktorpCouchHelper ektorpCouchHelper,
                          EventPublisher eventPublisher,
                          EventFactory eventFactory,
                          String databaseName) {
        this.settingsFacade = settingsFacade;
        this.ektorpCouchHelper = ektorpCouchHelper;
        this.eventPublisher = eventPublisher;
        this.backupStorage = backupStorage;
        this.eventFactory = eventFactory;
        this.databaseName = databaseName;
    }

    /**
     * @return name for the restore database file which will contain the old data
     */
    private String buildRestoreDatabaseFile() {
        // The name depends only on databaseName, so every restore of the same database reuses, and
        // overwrites, one side database.
        return "restore_" + databaseName + "_backup_";
    }

    /**
     * backs up the database
     * @throws Exception
     */
    private void backupDatabase() throws Exception {
        log.debug("Backing up old database ...");
        String backupDatabaseName = buildRestoreDatabaseFile();

        CouchDbInstance couchDbInstance = ektorpCouchHelper.getDbInstance();
        // An older copy is dropped first so the replication fills an empty database and keeps no
        // documents from an earlier restore.
        if (couchDbInstance.checkIfDbExists(backupDatabaseName)) {
            couchDbInstance.deleteDatabase(backupDatabaseName);
        }

        ektorpCouchHelper.replicateLocalDatabaseSync(databaseName, backupDatabaseName);
    }

    /**
     * restores the document with the given id from the let's call it backup database
     * @param documentId the id of the document that should be restored
     * @param documentsFromBackup map containing all json objects of the restore database
     */
    private void restoreDocumentFromBackup(String documentId, Map<String, JsonNode> documentsFromBackup) {
        log.debug("RESTORE: Restoring document " + documentId + " from backup");
        // Callers pass only ids present in documentsFromBackup, and the cast below needs the
        // stored node to be a JSON object.
        CouchDbConnector couchDbConnector = ektorpCouchHelper.getDbConnector();

        // get json document
        JsonNode jsonDocument = documentsFromBackup.get(documentId);

        // update or create document in couch connector
        ObjectNode objectNode = (ObjectNode) jsonDocument;
        // The _rev stored in the backup belongs to an older history, and CouchDB accepts an update
        // only with the current _rev, so the stale one is removed and, for an existing document,
        // replaced by the live revision.
        objectNode.remove("_rev");
        if (couchDbConnector.contains(documentId)) {
            String currentRevision = couchDbConnector.getCurrentRevision(documentId);
            objectNode.put("_rev", currentRevision);
            couchDbConnector.update(objectNode);
        } else {
            // A document missing from the live database is created without a _rev, as CouchDB
            // expects for a new document.
            couchDbConnector.create(objectNode);
        }
    }

    /**
     * deletes the given document
     * @param documentId the id of the document to be deleted
     */
    private void deleteDocument(String documentId) {
        log.debug("RESTORE: Deleting document " + documentId + " from database");
        CouchDbConnector couchDbConnector = ektorpCouchHelper.getDbConnector();

        // Nothing to do when the id is already gone, for example when it was deleted after the
        // backup was taken.
        if (!couchDbConnector.contains(documentId)) {
            return; // do nothing
        }

        InputStream is = null;
        try {
            is = couchDbConnector.getAsStream(documentId);
            // The fresh copy carries the current _rev, so CouchDB accepts the update with _deleted
            // set to true as a deletion of that revision.
            JsonNode jsonNode = objectMapper.readTree(is);

            ObjectNode objectNode = (ObjectNode) jsonNode;
            objectNode.put("_deleted",true);

            couchDbConnector.update(objectNode);
        } catch (Exception e) {
            // Fallback when reading or updating fails: fetch the current revision again and delete
            // by id and revision. Only if this also fails is the restore aborted, with the second
            // error as the cause.
            try {
                String revision = couchDbConnector.getCurrentRevision(documentId);
                couchDbConnector.delete(documentId, revision);
            } catch (Exception y) {
                throw new RuntimeException("Failed to delete document " + documentId + "!", y);
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * restores the database from the specified backup file
     * @param name the name of the backup file
     */
    private void restoreDatabase(String name) throws IOException {
        File backupFile = backupStorage.getBackupFile(name);
        log.debug("Restoring database from file {}", backupFile);

        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(backupFile);
            ZipEntry zipEntry = zipFile.getEntry(BACKUP_FILE_NAME_IN_ZIP);
            ObjectMapper objectMapper = new ObjectMapper();

            BackupHeader backupHeader = null;
            // The reader is closed by try-with-resources, while the zip file is closed in the
            // outer finally, where a close failure is only logged.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(zipFile.getInputStream(zipEntry)))) {
                // read backup header (first line)
                String headerLine = reader.readLine();
                // The first line must be a JSON BackupHeader, and its sequence number marks the
                // point in the change history at which the backup was taken.
                backupHeader = objectMapper.readValue(headerLine, BackupHeader.class);
                long sequenceNo = backupHeader.getSequenceNo();

                // query changes since that sequence no from current database
                List<DocumentChange> changes = ektorpCouchHelper.changesSince(sequenceNo);
                // Reverses the list returned by changesSince; with the resolved set below, each id
                // is handled once, at its first place in this reversed order.
                Collections.reverse(changes);

                // get all document ids that need to be changed (from current database)
                Set<String> changesDocIds = new HashSet<>();
                // Documents unchanged since the header's sequence number already match the backup,
                // so only ids in the change list need work.
                for (DocumentChange documentChange : changes) {
                    changesDocIds.add(documentChange.getId());
                }

                // read all documents from backup database. Keep only the ones which
                // are listed for change.
                Map<String, JsonNode> documentsFromBackup = new HashMap<>();
                String docLine = null;
                // Each remaining line is one document that must have an _id field. Lines for ids
                // not in changesDocIds are dropped, so only the documents needed stay in memory.
                while ( (docLine = reader.readLine()) != null) {
                    JsonNode jsonNode = objectMapper.readTree(docLine);
                    String _id = jsonNode.get("_id").asText();
                    if (changesDocIds.contains(_id)) {
                        documentsFromBackup.put(_id, jsonNode);
                    }
                }

                Set<String> resolved = new HashSet<>();
                int totalProcessed = 0;
                for (DocumentChange documentChange : changes) {
                    String documentId = documentChange.getId();

                    // skip documents that are not restored
                    if (documentId.equals("database_restore") || documentId.startsWith("sig_master_switch")
                            || documentId.startsWith(DESIGN_DOCUMENT_ID_PREFIX)) {
                        // The restore marker, ids starting with sig_master_switch and design
                        // documents are skipped with no progress event and no count.
                        continue;
                    }

                    // Divides the documents handled so far by all change entries, skipped and
                    // repeated ones included; for example, 3 handled of 12 entries gives 0.25. The
                    // event after the loop sets 1.
                    double progress = (double) totalProcessed / changes.size();
                    eventPublisher.notify(
                            eventFactory.newEvent(EventType.UPDATE, RestoreProgress.class, "restore_progress", new RestoreProgress(progress))
                        );

                    // A repeated change entry for one id still publishes the progress event above
                    // but is not handled again.
                    if (resolved.contains(documentId)) {
                        continue; // we have resolved this document
                    }

                    // document no longer exists in backup database => delete it
                    if (!documentsFromBackup.containsKey(documentId)) {
                        // An id absent from the backup was created after it, so it is removed; an
                        // id present is written back with its backup content.
                        deleteDocument(documentId);
                    } else {
                        restoreDocumentFromBackup(documentId, documentsFromBackup);
                    }

                    resolved.add(documentId);
                    totalProcessed++;
                }

                eventPublisher.notify(
                        eventFactory.newEvent(EventType.UPDATE, RestoreProgress.class, "restore_progress", new RestoreProgress(1d))
                    );
            }
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (Exception e) {
                    log.warn("Could not close zip file " + zipFile.getName(), e);
                }
            }
        }
    }

    /**
     * restores the database from the specified backup
     * @param name specifies the backup from which to restore
     * @param dataService data service to use
     */
    public void restore(String name, DataService dataService) throws Exception {
        try {
            eventPublisher.notify(
                    eventFactory.newEvent(EventType.CREATE, RestoreProgress.class, "restore_progress", new RestoreProgress(0d))
                );

            // The side copy is made before any document is changed, so the data as it was before
            // the restore can still be reached.
            backupDatabase();
            restoreDatabase(name);

            eventPublisher.notify(
                    eventFactory.newEvent(EventType.DELETE, RestoreProgress.class, "restore_progress", new RestoreProgress(1d))
                );

            // After the documents are written, the commit is flushed and the views are indexed
            // again, and then the common settings are loaded again through dataService.
            ektorpCouchHelper.getDbConnector().ensureFullCommit();
            ektorpCouchHelper.indexAllViews();

            // reload settings
            settingsFacade.loadCommonSettings(dataService);
        } catch (Exception e) {
            throw e;
        }
    }

}
