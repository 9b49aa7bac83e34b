/*
 * Creates the update service from the HTTP service configuration, the cloud service, the workspace
 * folder and the update settings. A working service is started only for a local configuration with
 * a known workspace; every other case gets UpdateService.dysfunctionalMock() instead.
 */
package com.zaldevik.fx.app.initialization.update;

import com.zaldevik.bl.ResourcesFacade;
import com.zaldevik.bl.service.cloud.CloudService;
import com.zaldevik.fx.app.initialization.Initializer;
import com.zaldevik.fx.app.initialization.service.http.ServiceHttpConfiguration;
import com.zaldevik.fx.app.settings.initialization.UpdateSettings;
import com.zaldevik.fx.app.update.UpdateService;
import com.zaldevik.fx.app.update.installation.ResourceFacadeInstallationStrings;
import com.zaldevik.versioning.repository.cloudservice.CloudServiceRepository;
import com.google.common.base.Supplier;

import java.io.File;
import java.util.concurrent.ScheduledExecutorService;

public class UpdateServiceInitializer implements Initializer<UpdateService> {

    private final Supplier<ServiceHttpConfiguration> serviceConfigurationSupplier;
    private final Supplier<CloudService> cloudServiceSupplier;
    private final Supplier<File> workspaceSupplier;
    private final UpdateSettings updateSettings;
    private final ScheduledExecutorService executorService;
    private final ResourcesFacade resources;

    public UpdateServiceInitializer(Supplier<ServiceHttpConfiguration> serviceConfigurationSupplier, Supplier<CloudService> cloudServiceSupplier, Supplier<File> workspaceSupplier, UpdateSettings updateSettings, ScheduledExecutorService executorService, ResourcesFacade resources) {
        this.serviceConfigurationSupplier = serviceConfigurationSupplier;
        this.cloudServiceSupplier = cloudServiceSupplier;
        this.workspaceSupplier = workspaceSupplier;
        this.updateSettings = updateSettings;
        this.executorService = executorService;
        this.resources = resources;
    }

    @Override
    public UpdateService initialize() throws Exception {
        ServiceHttpConfiguration serviceHttpConfiguration = serviceConfigurationSupplier.get();
        File workspace = workspaceSupplier.get();
        // A null workspace or a non-local configuration skips the cloud service entirely; it is
        // fetched from its supplier only inside this branch.
        if (serviceHttpConfiguration.isLocal() && workspace != null) {
            CloudService cloudService = cloudServiceSupplier.get();
            // The downloads folder is resolved under the workspace and made absolute, and the
            // workspace itself is passed as well. The value before the interval is 0 when checking
            // on startup and the interval otherwise; with an interval of 6 and checkOnStartup true
            // the call gets 0 and 6, with it false 6 and 6, both in the settings' time unit.
            return UpdateService.start(
                    new CloudServiceRepository(cloudService),
                    updateSettings.getRepositoryUrl(),
                    updateSettings.getReleaseChannel(),
                    new File(workspace, updateSettings.getDownloadsDirectory()).getAbsoluteFile(),
                    workspace,
                    executorService,
                    new ResourceFacadeInstallationStrings(resources),
                    updateSettings.getCheckOnStartup() ? 0 : updateSettings.getUpdateCheckInterval(),
                    updateSettings.getUpdateCheckInterval(),
                    updateSettings.getTimeUnit()
            );
        }
        else {
            return UpdateService.dysfunctionalMock();
        }
    }
}
