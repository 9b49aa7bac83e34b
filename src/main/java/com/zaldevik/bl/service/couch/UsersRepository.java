/*
 * Queries and saves user documents through CouchDB views declared in the annotations. Each view
 * keeps documents whose _id contains 'usr', that have a name and are not flagged deleted. The
 * views then narrow the result by role or key it by pin. Single lookups return the first match or
 * null, and list queries return every match. Document ids are built as 'usr' followed by the
 * user's numeric id.
 */
package com.zaldevik.bl.service.couch;

import com.zaldevik.bl.beans.User;

import java.util.List;

import org.ektorp.CouchDbConnector;
import org.ektorp.support.CouchDbRepositorySupport;
import org.ektorp.support.View;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class UsersRepository extends CouchDbRepositorySupport<User> {

    private static final Logger log = LoggerFactory.getLogger(UsersRepository.class);

    private static final long serialVersionUID = 1L;

    private static final String DESIGN_DOCUMENT_NAME = "users";

    private static final String GET_LIVE_USERS_NAME = "get_live_users.1";
    private static final String GET_LIVE_USERS_MAP = "function(doc) { if (doc._id.indexOf('usr') != -1 && doc.name != null && !doc.isDeleted) emit(doc.id, doc); }";
    private static final String GET_ADMIN_USERS_NAME = "get_admin_users.1";
    private static final String GET_ADMIN_USERS_MAP = "function(doc) { if (doc._id.indexOf('usr') != -1 && doc.name != null && !doc.isDeleted && doc.role == 'Admin') emit(doc.id, doc); }";

    private static final String GET_ADMIN_MANAGER_USERS_NAME = "get_admin_manager_users.1";
    private static final String GET_ADMIN_MANAGER_USERS_MAP = "function(doc) { if (doc._id.indexOf('usr') != -1 && doc.name != null && !doc.isDeleted && (doc.role == 'Admin' || doc.role == 'Manager')) emit(doc.id, doc); }";

    private static final String GET_BY_PIN_NAME = "get_by_pin.1";
    private static final String GET_BY_PIN_MAP = "function(doc) { if (doc._id.indexOf('usr') != -1 && doc.name != null && !doc.isDeleted) emit(doc.pin, doc); }";

    UsersRepository(CouchDbConnector db) {
        super(User.class, db, false);
    }

    @View( name = GET_LIVE_USERS_NAME, map = GET_LIVE_USERS_MAP )
    public List<User> getLiveUsers() {
        return this.queryView(GET_LIVE_USERS_NAME);
    }

    @View( name = GET_ADMIN_USERS_NAME, map = GET_ADMIN_USERS_MAP )
    public List<User> getAdminUsers() {
        return this.queryView(GET_ADMIN_USERS_NAME);
    }

    /**
     * This reuses the live-users view keyed by doc.id, so deleted or unnamed users are not found.
     * If several documents share an id, only the first row is returned.
     */
    @View( name = GET_LIVE_USERS_NAME, map = GET_LIVE_USERS_MAP )
    public User getById(long id) {
        List<User> queryResult = db.queryView(
                createQuery(GET_LIVE_USERS_NAME).includeDocs(true).key(id),
                type);
        boolean nullOrEmpty = queryResult == null || queryResult.isEmpty();
        return nullOrEmpty ? null : queryResult.get(0);
    }

    @View( name = GET_BY_PIN_NAME, map = GET_BY_PIN_MAP )
    public User getByPIN(int pin) {
        // The key is the emitted doc.pin. If two live users share a pin, only the first in view
        // order is returned.
        List<User> users = queryView(GET_BY_PIN_NAME, pin);
        return users.isEmpty() ? null : users.get(0);
    }

    @View( name = GET_ADMIN_MANAGER_USERS_NAME, map = GET_ADMIN_MANAGER_USERS_MAP )
    public List<User> getAdminAndManagerUsers(){
        return queryView(GET_ADMIN_MANAGER_USERS_NAME);
    }

    /**
     * Updates the user, taking the current revision of its stored document first.
     */
    public void updateUserCard(User user){

        if (user == null) {
            return;
        }

        // The stored revision overwrites the one the caller holds, so the update does not fail on
        // a stale revision and replaces whatever is stored.
        String id = "usr" + user.getNumericId();
        String currentRevision = db.getCurrentRevision(id);
        user.setRevision(currentRevision);
        db.update(user);
    }

    public void saveUserCard(User user) throws RuntimeException {

        // An id that already exists in the database means update, and the user must then carry its
        // current revision. Otherwise the id is rebuilt from the numeric id and a new document is
        // created.
        if (user.getId() != null && db.contains(user.getId())) {
            db.update(user);
        } else {
            user.setId("usr" + user.getNumericId());
            db.create(user);
        }
    }


}
