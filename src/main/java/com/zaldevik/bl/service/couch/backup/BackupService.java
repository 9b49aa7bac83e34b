/*
 * Copies every document of the database into a zip holding a single entry. The entry is JSON
 * lines: a BackupHeader first, then one document per line. Documents are read from _all_docs in
 * pages of ROWS_PER_PAGE using skip and limit. Progress events are published as CREATE at 0,
 * UPDATE after each document, and DELETE at 1.0 once BackupStorage has stored the file. The
 * temporary zip is deleted whether or not the backup succeeds.
 */
package com.zaldevik.bl.service.couch.backup;

import com.zaldevik.bl.SettingsFacade;
import com.zaldevik.bl.beans.progress.BackupProgress;
import com.zaldevik.bl.service.couch.EktorpCouchHelper;
import com.zaldevik.bl.service.events.stream.events.EventFactory;
import com.zaldevik.bl.service.events.stream.events.EventPublisher;
import com.zaldevik.bl.service.events.stream.events.EventType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.ektorp.CouchDbConnector;
import org.ektorp.StreamingViewResult;
import org.ektorp.ViewQuery;
import org.ektorp.ViewResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupService {

    private static final Logger log = LoggerFactory.getLogger(BackupService.class);

    public static final int ROWS_PER_PAGE = 200;
    public static final String BACKUP_FILE_NAME_IN_ZIP = "database.json";

    private final BackupStorage backupStorage;
    private final SettingsFacade settingsFacade;
    private final EktorpCouchHelper ektorpCouchHelper;
    private final EventPublisher eventPublisher;
    private final EventFactory eventFactory;
    private final String databaseName;

    public BackupService(BackupStorage backupStorage,
                         SettingsFacade settingsFacade,
                         EktorpCouchHelper ektorpCouchHelper,
                         EventPublisher eventPublisher,
                         EventFactory eventFactory,
                         String databaseName) {
        this.backupStorage = backupStorage;
        this.settingsFacade = settingsFacade;
        this.ektorpCouchHelper = ektorpCouchHelper;
        this.eventPublisher = eventPublisher;
        this.eventFactory = eventFactory;
        this.databaseName = databaseName;
    }

    public void makeBackup() throws IOException {

        CouchDbConnector couchDbConnector = ektorpCouchHelper.getDbConnector();
        try {
            log.info("Backup started.");

            eventPublisher.notify(eventFactory.newEvent(EventType.CREATE, BackupProgress.class, "backup_progress", new BackupProgress(0.0)));

            // With limit 0, CouchDB returns no rows but still reports total_rows, which gives the
            // count for the header and the progress ratio.
            ViewQuery viewQuery = new ViewQuery().allDocs().limit(0).includeDocs(false);
            ViewResult viewResult = couchDbConnector.queryView(viewQuery);
            int totalRows = viewResult.getTotalRows();

            BackupHeader backupHeader = new BackupHeader();
            backupHeader.setDeviceUuid(settingsFacade.getPcUUID());
            backupHeader.setDatabaseName(databaseName);
            backupHeader.setTotalRows(totalRows);
            backupHeader.setSequenceNo(ektorpCouchHelper.getSequenceNumber());

            ObjectMapper objectMapper = new ObjectMapper();

            File tmpFile = File.createTempFile("freepos-backup", ".json.zip");
            try {
                ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(tmpFile));
                // Closing the writer also closes the zip and file streams, which finishes the zip
                // entry.
                try (PrintWriter writer = new PrintWriter(zip)) {

                    zip.putNextEntry(new ZipEntry(BACKUP_FILE_NAME_IN_ZIP));
                    writer.println(objectMapper.writeValueAsString(backupHeader));

                    int pageIndex = 0;
                    int itemsProcessed = 0;
                    boolean fetchNextPage = true;
                    while (fetchNextPage) {

                        log.debug("Backup fetching next page ...");

                        // The skip grows by one page each time: page 0 skips 0, and page 2 skips
                        // 400.
                        ViewQuery pageQuery = new ViewQuery().allDocs().includeDocs(true).skip(pageIndex * ROWS_PER_PAGE).limit(ROWS_PER_PAGE);
                        int pageSizeCounter = 0;
                        StreamingViewResult streamingViewResult = couchDbConnector.queryForStreamingView(pageQuery);
                        for (ViewResult.Row row : streamingViewResult) {
                            writer.println(row.getDoc());
                            itemsProcessed++;
                            pageSizeCounter++;

                            // For example, 50 documents written out of 200 gives a progress of
                            // 0.25.
                            double progress = ((double) itemsProcessed) / totalRows;
                            eventPublisher.notify(eventFactory.newEvent(EventType.UPDATE, BackupProgress.class, "backup_progress", new BackupProgress(progress)));
                        }

                        pageIndex++;
                        // Only a short page ends the loop. With 450 documents the pages hold 200,
                        // 200 and 50. With 400 documents a fourth query returns 0 rows.
                        fetchNextPage = pageSizeCounter >= ROWS_PER_PAGE;
                    }

                    // PrintWriter swallows IOExceptions, so the writer is closed first to flush
                    // everything, and checkError then reports any failure.
                    writer.close();
                    if (writer.checkError()) {
                        throw new IOException("Writing the backup file failed.");
                    }
                }

                // The file is handed over before the finally block deletes it, so saveBackup has
                // to finish with it before returning.
                backupStorage.saveBackup(tmpFile);
                eventPublisher.notify(eventFactory.newEvent(EventType.DELETE, BackupProgress.class, "backup_progress", new BackupProgress(1.0)));

            } finally {
                tmpFile.delete();
            }
        } catch (Exception e) {
            throw e;
        }
    }
}
