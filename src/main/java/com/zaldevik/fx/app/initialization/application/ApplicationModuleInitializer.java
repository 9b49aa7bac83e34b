/*
 * Startup step that checks the process runs as administrator and that the working directory has
 * enough free space, then assembles the application module from the outputs of its suppliers. Each
 * dependency is fetched by calling get() on its supplier in argument order, so if those suppliers
 * are InitializationSuppliers they run, and are reported to the stack, in that order.
 */
package com.zaldevik.fx.app.initialization.application;

import com.zaldevik.bl.S3FileManagerFacade;
import com.zaldevik.bl.SettingsFacade;
import com.zaldevik.bl.service.ServiceBundle;
import com.zaldevik.bl.service.printing.PrintService;
import com.zaldevik.fx.app.controls.keyboard.VirtualKeyboardOpener;
import com.zaldevik.fx.app.initialization.ApplicationModule;
import com.zaldevik.fx.app.initialization.InitializationDialogs;
import com.zaldevik.fx.app.initialization.Initializer;
import com.zaldevik.fx.app.initialization.service.http.ServiceHttpConfiguration;
import com.zaldevik.fx.app.native_access.NativeAccess;
import com.zaldevik.fx.app.update.UpdateService;
import com.google.common.base.Supplier;

import java.io.File;

import javafx.application.Platform;

public class ApplicationModuleInitializer implements Initializer<ApplicationModule> {

    /**
     * Used only for the warning dialogs in initialize().
     */
    private final InitializationDialogs initializationDialogs;
    private final NativeAccess nativeAccess;
    /**
     * Held as suppliers rather than values, so nothing is built until initialize() runs;
     * ModuleInitialization also reads these fields by reflection to find the steps it counts.
     */
    private final Supplier<? extends SettingsFacade> settingsFacadeSupplier;
    private final Supplier<? extends ServiceBundle> serviceBundleSupplier;
    private final Supplier<? extends S3FileManagerFacade> s3FileManagerSupplier;
    private final Supplier<? extends ServiceHttpConfiguration> serviceHttpConfigurationSupplier;
    private final Supplier<? extends VirtualKeyboardOpener> keyboardOpenerSupplier;
    private final Supplier<? extends PrintService> printServiceSupplier;
    private final Supplier<String> deviceIdSupplier;
    private final Supplier<? extends UpdateService> updateServiceSupplier;

    public ApplicationModuleInitializer(
            InitializationDialogs initializationDialogs,
            NativeAccess nativeAccess,
            Supplier<? extends SettingsFacade> settingsFacadeSupplier,
            Supplier<? extends ServiceBundle> serviceBundleSupplier,
            Supplier<? extends S3FileManagerFacade> s3FileManagerSupplier,
            Supplier<? extends ServiceHttpConfiguration> serviceHttpConfigurationSupplier,
            Supplier<? extends VirtualKeyboardOpener> keyboardOpenerSupplier,
            Supplier<? extends PrintService> printServiceSupplier,
            Supplier<String> deviceIdSupplier,
            Supplier<? extends UpdateService> updateServiceSupplier
    ) {
        this.initializationDialogs = initializationDialogs;
        this.nativeAccess = nativeAccess;
        this.settingsFacadeSupplier = settingsFacadeSupplier;
        this.serviceBundleSupplier = serviceBundleSupplier;
        this.s3FileManagerSupplier = s3FileManagerSupplier;
        this.serviceHttpConfigurationSupplier = serviceHttpConfigurationSupplier;
        this.keyboardOpenerSupplier = keyboardOpenerSupplier;
        this.printServiceSupplier = printServiceSupplier;
        this.deviceIdSupplier = deviceIdSupplier;
        this.updateServiceSupplier = updateServiceSupplier;
    }

    @Override
    public ApplicationModule initialize() throws Exception {
        // Platform.exit asks JavaFX to shut down and then returns, so this method still goes on to
        // the checks and construction below.
        if (!nativeAccess.isAdministrator()) {
            initializationDialogs.showNotAdministrator();
            Platform.exit();
        }

        // warn when less than 5 GiB of usable space is left
        File workingDirectory = new File(System.getProperty("user.dir"));
        // getUsableSpace reports bytes for the volume holding user.dir, and 5368709120 is 5 ×
        // 1024³; falling below it only shows a dialog, and startup continues.
        if (workingDirectory.getUsableSpace() < 5368709120L) {
            initializationDialogs.showLowDiskSpaceDialog();
        }

        // Java evaluates these arguments left to right, which fixes the order in which the
        // suppliers are first called.
        return new ApplicationModule(
                settingsFacadeSupplier.get(),
                serviceBundleSupplier.get(),
                s3FileManagerSupplier.get(),
                serviceHttpConfigurationSupplier.get(),
                keyboardOpenerSupplier.get(),
                printServiceSupplier.get(),
                deviceIdSupplier.get(),
                updateServiceSupplier.get()
        );
    }
}
