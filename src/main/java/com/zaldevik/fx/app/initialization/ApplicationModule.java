/*
 * Holds the services produced by startup initialization and exposes them through getters. It is
 * built once by ApplicationModuleInitializer from the initialization suppliers, and every field is
 * final.
 */
package com.zaldevik.fx.app.initialization;

import com.zaldevik.bl.S3FileManagerFacade;
import com.zaldevik.bl.SettingsFacade;
import com.zaldevik.bl.service.ServiceBundle;
import com.zaldevik.bl.service.printing.PrintService;
import com.zaldevik.fx.app.controls.keyboard.VirtualKeyboardOpener;
import com.zaldevik.fx.app.initialization.service.http.ServiceHttpConfiguration;
import com.zaldevik.fx.app.update.UpdateService;

public class ApplicationModule {
    private final SettingsFacade settingsFacade;
    private final ServiceBundle serviceBundle;
    /**
     * In the factory shown, this comes from a StubSupplier of S3FileManagerFacade rather than an
     * initialization step.
     */
    private final S3FileManagerFacade s3FileManager;
    private final ServiceHttpConfiguration serviceHttpConfiguration;
    private final VirtualKeyboardOpener keyboardOpener;
    private final PrintService printService;
    /**
     * This is the value of the device id step, which takes the certificate supplier and FNV-1a
     * hashing.
     */
    private final String deviceId;
    private final UpdateService updateService;

    /**
     * Values are stored exactly as given, with no null checks. A retry handler that ended in
     * Platform.exit may have returned null for one of the services.
     */
    public ApplicationModule(SettingsFacade settingsFacade, ServiceBundle serviceBundle, S3FileManagerFacade s3FileManager,
                             ServiceHttpConfiguration serviceHttpConfiguration,
                             VirtualKeyboardOpener keyboardOpener,
                             PrintService printService,
                             String deviceId,
                             UpdateService updateService) {
        this.settingsFacade = settingsFacade;
        this.serviceBundle = serviceBundle;
        this.s3FileManager = s3FileManager;
        this.serviceHttpConfiguration = serviceHttpConfiguration;
        this.keyboardOpener = keyboardOpener;
        this.printService = printService;
        this.deviceId = deviceId;
        this.updateService = updateService;
    }

    public SettingsFacade getSettingsFacade() {
        return settingsFacade;
    }

    public ServiceBundle getServiceBundle() {
        return serviceBundle;
    }

    public S3FileManagerFacade getS3FileManager() {
        return s3FileManager;
    }

    public VirtualKeyboardOpener getKeyboardOpener() {
        return keyboardOpener;
    }

    public ServiceHttpConfiguration getServiceHttpConfiguration() {
        return serviceHttpConfiguration;
    }

    public PrintService getPrintService() {
        return printService;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public UpdateService getUpdateService() {
        return updateService;
    }
}
