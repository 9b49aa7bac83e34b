/*
 * Builds a PrintService from a ServiceBundle's data service and event stream, plus the
 * serialization, the timeout and time unit from the printing settings, and a listening executor.
 * The bundle is read through a supplier when initialize runs, so the service uses whatever the
 * supplier yields at that moment rather than a value fixed at construction.
 */
package com.zaldevik.fx.app.initialization.printing;

import com.zaldevik.bl.serialization.Serialization;
import com.zaldevik.bl.service.ServiceBundle;
import com.zaldevik.bl.service.printing.PrintService;
import com.zaldevik.fx.app.initialization.Initializer;
import com.zaldevik.fx.app.settings.initialization.PrintingSettings;
import com.google.common.base.Supplier;
import com.google.common.util.concurrent.ListeningExecutorService;

public class PrintServiceInitializer implements Initializer<PrintService> {

    private final Supplier<ServiceBundle> serviceBundleSupplier;
    private final PrintingSettings printingSettings;
    private final Serialization serialization;
    private final ListeningExecutorService executorService;

    public PrintServiceInitializer(Supplier<ServiceBundle> serviceBundleSupplier, PrintingSettings printingSettings, Serialization serialization, ListeningExecutorService executorService) {
        this.serviceBundleSupplier = serviceBundleSupplier;
        this.printingSettings = printingSettings;
        this.serialization = serialization;
        this.executorService = executorService;
    }

    @Override
    public PrintService initialize() throws Exception {
        // Both getters below read from this one fetched bundle, so the data service and the event
        // stream come from the same instance.
        ServiceBundle serviceBundle = serviceBundleSupplier.get();
        return new PrintService(serviceBundle.getDataService(), serviceBundle.getEventStream(), serialization,
                printingSettings.getTimeout(), printingSettings.getTimeUnit(), executorService);
    }
}
