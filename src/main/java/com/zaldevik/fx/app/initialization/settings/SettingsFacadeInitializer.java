/*
 * Gives the settings facade by loading the SettingsStorage instance from getInstance and returning
 * that same object.
 */
package com.zaldevik.fx.app.initialization.settings;

import com.zaldevik.bl.SettingsFacade;
import com.zaldevik.fx.app.initialization.Initializer;
import com.zaldevik.fx.app.settings.SettingsStorage;

public class SettingsFacadeInitializer implements Initializer<SettingsFacade> {

    public SettingsFacadeInitializer() {
    }

    @Override
    public SettingsFacade initialize() throws Exception {
        SettingsStorage settingsStorage = SettingsStorage.getInstance();
        settingsStorage.load();
        return settingsStorage;
    }
}
