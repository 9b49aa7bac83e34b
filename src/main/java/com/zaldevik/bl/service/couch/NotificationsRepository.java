/*
 * Reads Notification documents through two views of the "Notifications" design document. The "all"
 * view matches any document whose id contains "Notifications", and "non_deleted" additionally
 * drops those with a truthy deleted flag. Both views use the document id as key, so paging and
 * lookups run in id order.
 */
package com.zaldevik.bl.service.couch;

import com.zaldevik.bl.beans.Notification;

import java.util.List;

import org.ektorp.CouchDbConnector;
import org.ektorp.ViewQuery;
import org.ektorp.support.CouchDbRepositorySupport;
import org.ektorp.support.View;

class NotificationsRepository extends CouchDbRepositorySupport<Notification> {

    private final static String DESIGN_DOCUMENT_NAME = "Notifications";

    NotificationsRepository(CouchDbConnector db) {
        super(Notification.class, db, DESIGN_DOCUMENT_NAME);
    }

    @View(name = "all", map = "function(doc) { if (doc._id.indexOf(\"" + DESIGN_DOCUMENT_NAME + "\") != -1) emit(doc._id,doc); }")
    public List<Notification> getAllNotifications() {
        // Returns every document whose id contains the design document name anywhere, not only at
        // the start.
        return queryView("all");
    }

    @View(name = "non_deleted", map = "function(doc) { if (doc._id.indexOf(\"" + DESIGN_DOCUMENT_NAME + "\") != -1 && (!doc.deleted || doc.deleted == false)) emit(doc._id,doc); }")
    public List<Notification> getAllNotDeletedNotifications() {
        return queryView("non_deleted");
    }

    public List<Notification> getNotifications(int notificationsPerPage, int page) {
        // The page number is zero-based: with 10 per page, page 2 skips 20 rows and returns rows
        // 21 to 30 in descending id order.
        ViewQuery viewQuery = new ViewQuery().designDocId(stdDesignDocumentId).viewName("non_deleted").limit(notificationsPerPage).skip(page * notificationsPerPage).descending(true);
        return db.queryView(viewQuery, type);
    }

    public Notification getByDocId(String docId) {
        // Looks up an exact key in the "all" view and returns the first match, or null when none
        // matches.
        ViewQuery viewQuery = new ViewQuery().designDocId(stdDesignDocumentId).viewName("all").key(docId).descending(true);

        List<Notification> notifications = db.queryView(viewQuery, type);
        if (notifications.size() > 0) {
            return notifications.get(0);
        }

        return null;
    }

}
