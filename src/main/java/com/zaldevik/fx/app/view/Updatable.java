/*
 * Contract for views that refresh from named service documents, together with the document-name
 * constants that every implementing type inherits.
 */
package com.zaldevik.fx.app.view;

import com.zaldevik.bl.service.ServiceException;

/**
 * Base updatable interface for service dependent architecture.
 */
public interface Updatable {
	/**
	 * Interface fields are implicitly public, static and final, so every implementing view can use
	 * these names without qualification.
	 */
	static final String MENU_DOC = "menu";
	static final String TABLES_DOC = "tableNames";

	static final String REMARKS_DOC = "def_remarks";
    static final String COMMON_ORDERS_DOC = "order";
    static final String COMMON_CALL_WAITER_DOC = "call_waiter_"; /*conventional doc-prefix for call-waiter MC*/

	static final String SPECIAL_USERS_DOC = "special_users_doc";
	static final String SPECIAL_USERS_CLOCKS_DOC = "special_clocks_doc";
	static final String SECURITY_SETTINGS_DOC = "security_settings_doc";
	static final String INACTIVITY_ALERTS_DOC = "inactivity_alerts";
	static final String LIVE_INFO_SETTINGS = "live_info_settings";
	static final String RESTAURANT_DETAILS_DOC = "restaurant_details_doc";
	static final String BACKUP_SETTINGS = "backup_settings";
	/**
	 * The leading underscores in these two names are part of their values, unlike the other
	 * settings names.
	 */
	static final String BACKUP_FILES = "_backup_files";
	static final String NETWORK_SETTINGS = "_network_settings";
	static final String DATABASE_RESTORE = "database_restore";
	
	static final String NOTIFICATIONS_DOC = "Notifications";
	
	static final String COMMON_SETTINGS_DOC = "common_settings";

	static final String TABLES_PROPERTIES_DOC = "tableProperties";
	static final String TIMESHEETS = "timesheets";




	/**
	 * Update local MC and refresh whatever UI items necessary.
	 *
	 * @throws com.zaldevik.bl.service.ServiceException on service error.
	 */
	void update(String... documents) throws ServiceException;
}
