/*
 * Decides whether a PIN must be entered before a named UI action, using the live users and the
 * security settings fetched from the DataService. The ACTION_ string constants give names of such
 * actions.
 */
package com.zaldevik.fx.app.api.services;

import com.zaldevik.bl.beans.SecuritySettingsStorage;
import com.zaldevik.bl.beans.User;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.TemporaryRethrow;

import java.util.List;

public class SecurityService {

    public static final String ACTION_PRODUCTS_SEND = "Products - Send Button";
    public static final String ACTION_TICKETS_VOID = "Tickets - Void Button";
    public static final String ACTION_TICKETS_UNDO_BILL = "Tickets - Undo Bill Button";
    public static final String ACTION_MOVE_OK_BUTTON = "Move - OK Button";
    public static final String ACTION_BILL_OK = "Bill - OK Button";
    public static final String ACTION_MOVE_BILL_BUTTON = "Move - To Bill Button";
    public static final String ACTION_OPEN_CASH_DRIVER = "open_cash_driver";

    private final DataService dataService;

    /**
     * Constructs instance with needed parameters.
     */
    public SecurityService(DataService dataService) {
        this.dataService = dataService;
    }

    /**
     * Both lookups run before any check, and a ServiceException from either is rethrown unchecked
     * as TemporaryRethrow. With no live users the answer is false. Otherwise the action's entry in
     * the pin-protected-tabs map decides, and an action missing from that map defaults to true, so
     * a PIN is asked.
     */
    public boolean getAskPinForAction(String action) {
        // if has no live users, just pass it through
        List<User> liveUsers = null;
        SecuritySettingsStorage securitySettingsStorage;
        try {
            liveUsers = dataService.getLiveUsers();
            securitySettingsStorage = null;
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }
        try {
            securitySettingsStorage = dataService.getSecuritySettingsStorage();
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }

        if (liveUsers.isEmpty()) {
            return false;
        } else {
            Boolean value = securitySettingsStorage.getPinProtectedTabs().get(action);
            return value == null ? true : value;
        }
    }
}
