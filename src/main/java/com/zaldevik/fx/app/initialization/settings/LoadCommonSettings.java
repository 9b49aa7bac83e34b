/*
 * Runs once the service bundle is available, saving the current settings and then loading the
 * common settings through the bundle's data service.
 */
package com.zaldevik.fx.app.initialization.settings;

import com.zaldevik.bl.SettingsFacade;
import com.zaldevik.bl.service.ServiceBundle;
import com.zaldevik.fx.app.initialization.InitializationConsumer;
import com.google.common.base.Supplier;

public class LoadCommonSettings implements InitializationConsumer<ServiceBundle> {

    private final Supplier<SettingsFacade> settingsSupplier;

    public LoadCommonSettings(Supplier<SettingsFacade> settingsSupplier) {
        this.settingsSupplier = settingsSupplier;
    }

    @Override
    public void accept(final ServiceBundle input) throws Exception {
        final SettingsFacade settings = settingsSupplier.get();
        // The save comes first, so local settings are written before the common settings are read
        // in.
        settings.save();
        settings.loadCommonSettings(input.getDataService());
    }
}
