package com.zaldevik.bl.service.couch;

import com.zaldevik.bl.beans.BackupDescription;
import com.zaldevik.bl.beans.Notification;
import com.zaldevik.bl.beans.ProductMenuItem;
import com.zaldevik.bl.beans.PromotionItem;
import com.zaldevik.bl.beans.PromotionItemsHolder;
import com.zaldevik.bl.beans.RestaurantDetails;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.events.stream.events.EventType;
import com.zaldevik.bl.service.events.stream.events.StreamEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Backup and restore, and the change feed turned into events, through CouchService on the CouchDB
 * stand-in.
 */
class CouchBackupAndEventsTest {

    /**
     * Static, and open() runs once, so one directory and one database serve both tests. Backups
     * land in a folder named after the database, as the zip path below shows.
     */
    @TempDir
    static File backups;
    static CouchService couch;
    static DataService data;

    @BeforeAll
    static void open() {
        couch = LocalCouch.open("backup_test", backups);
        data = couch.getDataService();
    }

    @Test
    void backupHoldsTheDocumentsIsListedRestoredOntoChangedDataAndDeleted() throws Exception {
        RestaurantDetails details = data.getRestaurantDetails();
        details.setName("Before");
        data.saveRestaurantDetails(details);
        data.makeBackup();

        List<BackupDescription> listed = data.getBackups();
        // Exactly one backup is expected: LocalCouch gives every open a new database name, so
        // nothing from earlier runs can be listed.
        assertEquals(1, listed.size());
        String name = listed.get(0).getName();
        try (ZipFile zip = new ZipFile(new File(new File(backups, couch.getDatabaseName()), name))) {
            // The backup is a zip whose database.json entry holds the documents as JSON. The
            // second check shows design documents are included, not only data.
            String content = new String(zip.getInputStream(zip.getEntry("database.json")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(content.contains("\"rest_name\":\"Before\""), content);
            assertTrue(content.contains("\"_id\":\"_design/bills\""), content);
        }

        details = data.getRestaurantDetails();
        details.setName("After");
        data.saveRestaurantDetails(details);
        // Both the name change and this new notification come after the backup, so the restore has
        // a changed document and an added one to undo.
        Notification added = new Notification();
        added.setId(Notification.ID_PREFIX + "after_backup");
        data.createNotification(added);
        data.restoreBackup(name);

        assertEquals("Before", data.getRestaurantDetails().getName());
        // The restore also removes documents created after the backup, not only rolling changed
        // ones back.
        assertNull(data.getNotification(added.getId()));
        data.deleteBackup(name);
        assertTrue(data.getBackups().isEmpty());
    }

    @Test
    void changedDocumentArrivesAsAnEventOfItsType() throws Exception {
        BlockingQueue<StreamEvent<PromotionItemsHolder>> events = new LinkedBlockingQueue<>();
        // Runnable::run delivers each event on the thread that publishes it, so events::add needs
        // no executor of its own.
        couch.getEventStream().addListener(EventType.UPDATE, PromotionItemsHolder.class, events::add, Runnable::run);
        StreamEvent<PromotionItemsHolder> event = null;
        // the change feed is opened in the background: change the document until an update arrives
        for (int i = 0; i < 20 && event == null; i++) {
            ProductMenuItem soup = new ProductMenuItem();
            soup.setName("Soup");
            PromotionItem promotion = new PromotionItem();
            promotion.setProductMenuItem(soup);
            // The end date differs on every try (1000, 1001, ...), so each update writes content
            // that differs from the last.
            promotion.setDateEnd(1000L + i);
            data.updatePromotionItems(List.of(promotion));
            event = events.poll(500, TimeUnit.MILLISECONDS);
        }

        assertNotNull(event);
        // The promotions live in one holder document with the fixed id "promotionitems", reported
        // as the event's primary identifier.
        assertEquals("promotionitems", event.getPrimaryIdentifier());
        assertEquals("Soup", event.getContent().getPromotionItemsList().get(0).getProductMenuItem().getName());
    }
}
