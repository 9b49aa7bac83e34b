/*
 * Resolves the login to use at startup: the web user login and password kept in settings are used
 * when both are present, and otherwise the credentials come from the login window supplier.
 */
package com.zaldevik.fx.app.initialization.settings;

import com.zaldevik.bl.SettingsFacade;
import com.zaldevik.fx.app.initialization.Credentials;
import com.zaldevik.fx.app.initialization.Initializer;
import com.google.common.base.Supplier;

public class CredentialsInitializer implements Initializer<Credentials> {

    private final Supplier<SettingsFacade> settingsSupplier;
    private final Supplier<Credentials> loginWindowSupplier;

    public CredentialsInitializer(Supplier<SettingsFacade> settingsSupplier, Supplier<Credentials> loginWindowSupplier) {
        this.settingsSupplier = settingsSupplier;
        this.loginWindowSupplier = loginWindowSupplier;
    }

    @Override
    public Credentials initialize() throws Exception {
        SettingsFacade settings = settingsSupplier.get();

        String username = settings.getWebUserLogin();
        String password = settings.getWebUserPassword();

        // Both values must be non-null and non-empty; a saved login with an empty password, for
        // example, still falls through to the login window.
        if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
            return loginWindowSupplier.get();
        }
        else {
            return new Credentials(username, password);
        }
    }
}
