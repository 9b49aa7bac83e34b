/*
 * Provides the security settings storage from the data service, filling in and saving defaults
 * when there are none yet. Service failures on both the read and the save are wrapped in
 * TemporaryRethrow.
 */
package com.zaldevik.fx.app.initialization.settings;

import com.zaldevik.bl.beans.SecuritySettingsStorage;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceBundle;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.TemporaryRethrow;
import com.zaldevik.fx.app.initialization.Initializer;
import com.google.common.base.Supplier;

import java.util.HashMap;
import java.util.TreeMap;

public class SecuritySettingsStorageInitializer implements Initializer<SecuritySettingsStorage> {
    private final Supplier<ServiceBundle> serviceBundleSupplier;

    public SecuritySettingsStorageInitializer(Supplier<ServiceBundle> serviceBundleSupplier) {
        this.serviceBundleSupplier = serviceBundleSupplier;
    }

    @Override
    public SecuritySettingsStorage initialize() throws Exception {
        DataService dataService = serviceBundleSupplier.get().getDataService();
        SecuritySettingsStorage securitySettingsStorage;
        try {
            securitySettingsStorage = dataService.getSecuritySettingsStorage();
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }

        // A missing storage, or the empty one the data service makes on its first read, means
        // first run: defaults are built and saved, so later starts read the stored copy.
        if (securitySettingsStorage == null || securitySettingsStorage.getTabDelays().isEmpty()) {
            // An existing but empty storage object is reused rather than replaced, so any other
            // fields it already holds are kept.
            securitySettingsStorage = securitySettingsStorage == null ? new SecuritySettingsStorage() : securitySettingsStorage;

            // Each of the three tabs gets a default delay value of 30.
            HashMap<String, Integer> delays = new HashMap<String, Integer>();
            delays.put("RepotsTab", 30);
            delays.put("TicketsTab", 30);
            delays.put("SettingsTab", 30);
            securitySettingsStorage.setTabDelays(delays);

            // Six actions, all starting unprotected (false); the TreeMap keeps them ordered by
            // name, so "Bill - OK Button" comes first and "Tickets - Void Button" last.
            TreeMap<String, Boolean> protectedTabs = new TreeMap<String, Boolean>();
            protectedTabs.put("Products - Send Button", false);
            protectedTabs.put("Tickets - Void Button", false);
            protectedTabs.put("Tickets - Undo Bill Button", false);
            protectedTabs.put("Move - OK Button", false);
            protectedTabs.put("Move - To Bill Button", false);
            protectedTabs.put("Bill - OK Button", false);
            securitySettingsStorage.setPinProtectedTabs(protectedTabs);

            // The save happens only in this first-run branch; a storage read back with non-empty
            // delays is returned as is, without being written again.
            try {
                dataService.saveSecuritySettingsStorage(securitySettingsStorage);
            } catch (ServiceException e) {
                throw new TemporaryRethrow(e);
            }
        }
        return securitySettingsStorage;
    }
}
