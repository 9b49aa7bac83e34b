/*
 * Runs after the cloud service has been obtained and copies the supplied credentials into the
 * application settings: the email becomes the web user login and the password the web user
 * password. The CloudService passed in is not read; only the two suppliers matter, and both are
 * read afresh on each accept.
 */
package com.zaldevik.fx.app.initialization.cloud;

import com.zaldevik.bl.SettingsFacade;
import com.zaldevik.bl.service.cloud.CloudService;
import com.zaldevik.fx.app.initialization.Credentials;
import com.zaldevik.fx.app.initialization.InitializationConsumer;
import com.google.common.base.Supplier;

/**
 * {@link InitializationConsumer} for saving the user's cloud credentials in the
 * web service options settings.
 */
public class SaveUsernameAndPassword implements InitializationConsumer<CloudService> {
    private final Supplier<SettingsFacade> settingsSupplier;
    private final Supplier<Credentials> credentialsSupplier;

    public SaveUsernameAndPassword(Supplier<SettingsFacade> settingsSupplier, Supplier<Credentials> credentialsSupplier) {
        this.settingsSupplier = settingsSupplier;
        this.credentialsSupplier = credentialsSupplier;
    }

    @Override
    public void accept(CloudService input) throws Exception {
        // just save username and password
        SettingsFacade settings = settingsSupplier.get();
        Credentials credentials = credentialsSupplier.get();

        settings.setWebUserLogin(credentials.getEmail());
        settings.setWebUserPassword(credentials.getPassword());
    }
}
