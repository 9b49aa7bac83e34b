/*
 * Builds the application's startup as a chain of initialization steps. Each step is registered
 * through supply, optionally given a title, consumers and error handlers, and closed with add.
 * Later steps take earlier steps' suppliers as constructor arguments, so the registration order
 * follows the dependencies: settings, then credentials, key store, server endpoint, certificate,
 * sign-in, local database, HTTP configuration, the service bundle, and finally keyboard, printing
 * and updates. Error handlers either ask the user to retry, by resetting suppliers and asking them
 * again, or call Platform.exit and return null. The selected suppliers are then handed to
 * ApplicationModuleInitializer.
 */
package com.zaldevik.fx.app.initialization;

import com.zaldevik.bl.ResourcesFacade;
import com.zaldevik.bl.S3FileManagerFacade;
import com.zaldevik.bl.SettingsFacade;
import com.zaldevik.bl.beans.service.ServiceConfiguration;
import com.zaldevik.bl.http.ClientDriverFactory;
import com.zaldevik.bl.security.dbname.DatabaseNameResolver;
import com.zaldevik.bl.security.hashing.HashingAlgorithms;
import com.zaldevik.bl.serialization.Serialization;
import com.zaldevik.bl.service.ServiceBundle;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.cloud.CloudLoginService;
import com.zaldevik.bl.service.cloud.CloudService;
import com.zaldevik.bl.service.couch.CouchService;
import com.zaldevik.bl.service.discovery.ServerAdvertiser;
import com.zaldevik.bl.service.discovery.beans.ServerEndpoint;
import com.zaldevik.bl.service.exception.ConnectivityException;
import com.zaldevik.bl.service.exception.InvalidCredentialsException;
import com.zaldevik.bl.service.printing.PrintService;
import com.zaldevik.bl.util.suppliers.StubSupplier;
import com.zaldevik.bl.util.time.TimeProvider;
import com.zaldevik.cloud.http.CloudServiceEndpoints;
import com.zaldevik.cloud.server.CloudLoginServer;
import com.zaldevik.fx.app.ConnectivityIndicator;
import com.zaldevik.fx.app.DeviceLimitExceededInterface;
import com.zaldevik.fx.app.ReconnectionInterface;
import com.zaldevik.fx.app.controls.keyboard.VirtualKeyboard;
import com.zaldevik.fx.app.controls.keyboard.VirtualKeyboardOpener;
import com.zaldevik.fx.app.initialization.application.ApplicationModuleInitializer;
import com.zaldevik.fx.app.initialization.cloud.CloudLoginServiceInitializer;
import com.zaldevik.fx.app.initialization.cloud.CloudServiceInitializer;
import com.zaldevik.fx.app.initialization.cloud.SaveUsernameAndPassword;
import com.zaldevik.fx.app.initialization.discovery.ServerEndpointInitializer;
import com.zaldevik.fx.app.initialization.discovery.TrustSeverCertificate;
import com.zaldevik.fx.app.initialization.errorhandlers.ErrorHandler;
import com.zaldevik.fx.app.initialization.exception.ServerEndpointNotFoundException;
import com.zaldevik.fx.app.initialization.printing.PrintServiceInitializer;
import com.zaldevik.fx.app.initialization.security.DeviceIdInitializer;
import com.zaldevik.fx.app.initialization.security.KeyStoreCertificateInitializer;
import com.zaldevik.fx.app.initialization.security.KeyStoreInitializer;
import com.zaldevik.fx.app.initialization.service.AdvertiseServer;
import com.zaldevik.fx.app.initialization.service.ClientConfigurationInitializer;
import com.zaldevik.fx.app.initialization.service.couch.CouchServiceInitializer;
import com.zaldevik.fx.app.initialization.service.couch.create.CreateDatabaseWithUser;
import com.zaldevik.fx.app.initialization.service.couch.optimization.CleanupViews;
import com.zaldevik.fx.app.initialization.service.couch.optimization.CompactDatabase;
import com.zaldevik.fx.app.initialization.service.couch.optimization.CompactViews;
import com.zaldevik.fx.app.initialization.service.couch.optimization.IndexViews;
import com.zaldevik.fx.app.initialization.service.http.CloudHttpServerInitializer;
import com.zaldevik.fx.app.initialization.service.http.HttpServerInitializer;
import com.zaldevik.fx.app.initialization.service.http.HttpServiceBundleInitializer;
import com.zaldevik.fx.app.initialization.service.http.ServiceHttpConfiguration;
import com.zaldevik.fx.app.initialization.settings.CredentialsInitializer;
import com.zaldevik.fx.app.initialization.settings.LoadCommonSettings;
import com.zaldevik.fx.app.initialization.settings.SettingsFacadeInitializer;
import com.zaldevik.fx.app.initialization.settings.SecuritySettingsStorageInitializer;
import com.zaldevik.fx.app.initialization.settings.VirtualKeyboardInitializer;
import com.zaldevik.fx.app.initialization.update.CheckVersion;
import com.zaldevik.fx.app.initialization.update.ClientUpgradeRequired;
import com.zaldevik.fx.app.initialization.update.ServerUpgradeRequired;
import com.zaldevik.fx.app.initialization.update.UpdateServiceInitializer;
import com.zaldevik.fx.app.initialization.update.WorkspacePathInitializer;
import com.zaldevik.fx.app.native_access.NativeAccess;
import com.zaldevik.fx.app.native_access.NativeAccessFactory;
import com.zaldevik.fx.app.settings.initialization.DiscoverySettings;
import com.zaldevik.fx.app.settings.initialization.InitializationSettings;
import com.zaldevik.fx.app.update.UpdateService;
import com.google.common.base.Supplier;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.io.File;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;

public class ApplicationInitializationFactoryImpl implements ApplicationInitializationFactory {
    private final InitializationSettings initializationSettings;
    private final TimeProvider timeProvider;
    private final ClientDriverFactory clientDriverFactory;
    private final Serialization serialization;
    private final CloudServiceEndpoints cloudServiceEndpoints;
    private final Supplier<Credentials> credentialsSupplier;
    private final Supplier<VirtualKeyboard> virtualKeyboardSupplier;
    private final ReconnectionInterface reconnectionInterface;
    private final DeviceLimitExceededInterface deviceLimitExceededInterface;
    private final ConnectivityIndicator connectivityIndicator;
    private final InitializationDialogs initializationDialogs;
    /**
     * Passed only to HttpServiceBundleInitializer.
     */
    private final ExecutorService streamService;
    private final ResourcesFacade resources;
    /**
     * Shared by the endpoint lookup and by AdvertiseServer.
     */
    private final Iterable<ServerEndpoint> serverEndpoints;
    private final ServerAdvertiser serverAdvertiser;
    private final ListeningExecutorService printingExecutor;
    private final DatabaseNameResolver databaseNameResolver;

    public ApplicationInitializationFactoryImpl(InitializationSettings initializationSettings,
                                                TimeProvider timeProvider,
                                                ClientDriverFactory clientDriverFactory,
                                                Serialization serialization,
                                                CloudServiceEndpoints cloudServiceEndpoints,
                                                Supplier<Credentials> credentialsSupplier,
                                                Supplier<VirtualKeyboard> virtualKeyboardSupplier,
                                                ReconnectionInterface reconnectionInterface,
                                                DeviceLimitExceededInterface deviceLimitExceededInterface,
                                                ConnectivityIndicator connectivityIndicator,
                                                InitializationDialogs initializationDialogs,
                                                ExecutorService streamService,
                                                ResourcesFacade resources,
                                                final Iterable<ServerEndpoint> serverEndpoints,
                                                ServerAdvertiser serverAdvertiser,
                                                ListeningExecutorService printingExecutor,
                                                DatabaseNameResolver databaseNameResolver) {
        this.initializationSettings = initializationSettings;
        this.credentialsSupplier = credentialsSupplier;
        this.timeProvider = timeProvider;
        this.clientDriverFactory = clientDriverFactory;
        this.serialization = serialization;
        this.cloudServiceEndpoints = cloudServiceEndpoints;
        this.virtualKeyboardSupplier = virtualKeyboardSupplier;
        this.reconnectionInterface = reconnectionInterface;
        this.deviceLimitExceededInterface = deviceLimitExceededInterface;
        this.connectivityIndicator = connectivityIndicator;
        this.initializationDialogs = initializationDialogs;
        this.streamService = streamService;
        this.resources = resources;
        this.serverEndpoints = serverEndpoints;
        this.serverAdvertiser = serverAdvertiser;
        this.printingExecutor = printingExecutor;
        this.databaseNameResolver = databaseNameResolver;

        // Only the dialogs are checked here. The endpoint step and most error handlers call them,
        // so a missing value fails at construction instead of deep inside an error path.
        if(initializationDialogs == null) {
            throw new NullPointerException("initializationDialogs == null");
        }
    }

    @Override
    public ModuleInitialization<ApplicationModule> newInitialization() {
        // Every call creates its own Initialization and NativeAccess, so two calls build two
        // independent step chains.
        Initialization initialization = new Initialization();

        final NativeAccess nativeAccess = NativeAccessFactory.newInstance();

        // Settings come first because credentials, the sign-in consumer, the local database,
        // common settings and the keyboard step all read them.
        final InitializationSupplier<SettingsFacade> settings = initialization.supply(new SettingsFacadeInitializer())
                .add();

        // The InvalidCredentialsException handler further down resets this step, so a rejected
        // login leads to new credentials.
        final InitializationSupplier<Credentials> credentials = initialization.supply(new CredentialsInitializer(settings, credentialsSupplier))
                .add();

        // The key store is built from the credentials, the security settings and FNV-1a hashing.
        // It is then shared by the endpoint, certificate, login, HTTP server and service bundle
        // steps.
        final InitializationSupplier<KeyStore> keyStore = initialization.supply(new KeyStoreInitializer(credentials,
                initializationSettings.getSecuritySettings(), HashingAlgorithms.FNV_1A))
                .add();

        // After an endpoint is found, the consumer receives the key store and the server
        // certificate alias from the security settings. The ServerEndpointNotFoundException
        // handler of the configuration step resets this supplier.
        final InitializationSupplier<ServerEndpoint> serverEndpoint = initialization.supply(new ServerEndpointInitializer(keyStore,
                serverEndpoints, serverAdvertiser, initializationDialogs))
                .withTitle(resources.string("initialization.titles.master"))
                .withConsumer(new TrustSeverCertificate(keyStore, initializationSettings.getSecuritySettings().getServerCertificateAlias()))
                .add();

        // This certificate is read from the key store under the key alias. It feeds the device id,
        // the cloud sign-in and server advertising.
        final InitializationSupplier<Certificate> certificate = initialization.supply(new KeyStoreCertificateInitializer(keyStore,
                initializationSettings.getSecuritySettings().getKeyAlias()))
                .add();

        // The result may be a CloudLoginServer. The configuration step checks for that and may
        // reset this supplier.
        final InitializationSupplier<CloudLoginService> loginService = initialization.supply(new CloudLoginServiceInitializer(keyStore,
                serverEndpoint, cloudServiceEndpoints, serialization, clientDriverFactory))
                .add();

        // The device id is derived from the certificate supplier with FNV-1a hashing and is passed
        // on to the module.
        final InitializationSupplier<String> deviceId = initialization.supply(new DeviceIdInitializer(certificate,
                HashingAlgorithms.FNV_1A))
                .add();

        // Sign-in uses the login service, the credentials, the certificate and the database name
        // resolver. On success the consumer saves the username and password into settings.
        final InitializationSupplier<CloudService> cloudService = initialization.supply(new CloudServiceInitializer(loginService,
                credentials, certificate, databaseNameResolver))
                .withTitle(resources.string("initialization.titles.signin"))
                .withConsumer(new SaveUsernameAndPassword(settings, credentials))
                .withErrorHandler(ConnectivityException.class, new ErrorHandler<ConnectivityException, CloudService>() {
                    @Override
                    public CloudService handleError(ConnectivityException e, InitializationSupplier<CloudService> supplier) {
                        // If the user agrees, the step is reset and asked again. Otherwise the
                        // platform is told to exit, and null is returned so the caller still gets
                        // a value.
                        if (initializationDialogs.requestRetryConnectionToCloudService()) {
                            supplier.reset();
                            return supplier.get();
                        }

                        Platform.exit();
                        return null;
                    }
                })
                .withErrorHandler(InvalidCredentialsException.class, new ErrorHandler<InvalidCredentialsException, CloudService>() {
                    @Override
                    public CloudService handleError(InvalidCredentialsException e, InitializationSupplier<CloudService> supplier) {
                        // The saved login and password in settings are cleared, and the
                        // credentials step is reset along with this one. The incorrect-password
                        // dialog is shown only after both resets, and then the sign-in runs again
                        // through supplier.get.
                        settings.get().setWebUserLogin(null);
                        settings.get().setWebUserPassword(null);

                        credentials.reset();
                        supplier.reset();

                        initializationDialogs.showUsernameAndPasswordIncorrectDialog();

                        return supplier.get();
                    }
                })
                .withErrorHandler(ServiceException.class, new ErrorHandler<ServiceException, CloudService>() {
                    @Override
                    public CloudService handleError(ServiceException e, InitializationSupplier<CloudService> supplier) {
                        // This handler follows the same retry-or-exit pattern as the connectivity
                        // handler, driven by the login server dialog.
                        if(initializationDialogs.showCantCommunicateWithLoginServer()) {
                            supplier.reset();
                            return supplier.get();
                        }

                        Platform.exit();
                        return null;
                    }
                })
                .add();

        // Only the timeout and time unit used by AdvertiseServer are read from these settings.
        final DiscoverySettings discoverySettings = initializationSettings.getDiscoverySettings();

        // This inline step takes the service configuration from the signed-in cloud service, so
        // asking for it triggers sign-in if that has not happened yet. The HTTP server consumer
        // reads it.
        final InitializationSupplier<ServiceConfiguration> serviceConfiguration = initialization.supply(new Initializer<ServiceConfiguration>() {
            @Override
            public ServiceConfiguration initialize() throws Exception {
                return cloudService.get().getServiceConfiguration();
            }
        }).add();

        // The local database service gets settings, the cloud service, resources, native access,
        // couch settings, serialization and the time provider. Five maintenance consumers are
        // registered in order: create the database with its user, clean up views, compact the
        // database, compact views, then index views.
        final InitializationSupplier<CouchService> couchService = initialization.supply(new CouchServiceInitializer(settings, cloudService, resources, nativeAccess, initializationSettings.getCouchSettings(), serialization, timeProvider))
                .withTitle(resources.string("initialization.titles.local_service"))
                .withConsumer(new CreateDatabaseWithUser())
                .withConsumer(new CleanupViews())
                .withConsumer(new CompactDatabase())
                .withConsumer(new CompactViews())
                .withConsumer(new IndexViews())
                .withErrorHandler(Exception.class, new ErrorHandler<Exception, CouchService>() {
                    @Override
                    public CouchService handleError(Exception e, InitializationSupplier<CouchService> supplier) {
                        // The dialog is told whether the process runs as administrator. On retry,
                        // the step is reset and the couch process is stopped before the step is
                        // asked again, so the new attempt begins with couch stopped.
                        if(initializationDialogs.showUnableToAccessCouchDbDialog(nativeAccess.isAdministrator())) {
                            supplier.reset();
                            nativeAccess.stopCouch();
                            return supplier.get();
                        }

                        Platform.exit();
                        return null;
                    }
                })
                .add();

        // The client configuration is built from the server endpoint and the client-only flag. Its
        // consumers then start the cloud HTTP server, the HTTP server and server advertising.
        final InitializationSupplier<ServiceHttpConfiguration> httpConfigurationSupplier = initialization.supply(new ClientConfigurationInitializer(serverEndpoint, serialization, initializationDialogs, initializationSettings.isClientOnly()))
                .withTitle(resources.string("initialization.titles.configuring_services"))
                // A master found only at this step's ask or its retry, the sign-in having been made
                // from a miss (the embedded login server), is signed in to through its own login server.
                .withConsumer(configuration -> {
                    if (!configuration.isLocal() && loginService.get() instanceof CloudLoginServer) {
                        // The login service is reset before the cloud service so the new sign-in
                        // picks up a fresh login service. Calling get right away makes any sign-in
                        // error and its dialogs happen during this step.
                        loginService.reset();
                        cloudService.reset();
                        cloudService.get();
                    }
                })
                .withConsumer(new CloudHttpServerInitializer(loginService, keyStore, serialization))
                .withConsumer(new HttpServerInitializer(couchService, keyStore, cloudService, serviceConfiguration))
                .withConsumer(new AdvertiseServer(certificate, Executors.newScheduledThreadPool(4),
                        discoverySettings.getTimeout(), discoverySettings.getTimeUnit(), serverAdvertiser, serverEndpoints))
                .withErrorHandler(ServerEndpointNotFoundException.class, new ErrorHandler<ServerEndpointNotFoundException, ServiceHttpConfiguration>() {
                    @Override
                    public ServiceHttpConfiguration handleError(ServerEndpointNotFoundException e,
                                                                InitializationSupplier<ServiceHttpConfiguration> supplier) {
                        // The server endpoint is reset together with this step, because the
                        // configuration depends on it. Retrying only this step would reuse the
                        // endpoint that was not found.
                        if(initializationDialogs.requestRetryFindMaster()) {
                            serverEndpoint.reset();
                            supplier.reset();
                            return supplier.get();
                        }

                        Platform.exit();
                        return null;
                    }
                })
                .add();

        // The service bundle is built from the HTTP configuration, key store and cloud service
        // plus the connection callbacks. Its consumers check versions, load common settings into
        // settings, and initialize security settings storage.
        final InitializationSupplier<ServiceBundle> httpClient = initialization.supply(new HttpServiceBundleInitializer(httpConfigurationSupplier, keyStore, cloudService,
                clientDriverFactory, reconnectionInterface, deviceLimitExceededInterface, connectivityIndicator, timeProvider, streamService))
                .withTitle(resources.string("initialization.titles.connecting_to_services"))
                .withConsumer(new CheckVersion())
                .withConsumer(new LoadCommonSettings(settings))
                .withConsumer(bundle -> new SecuritySettingsStorageInitializer(() -> bundle).initialize())
                .withErrorHandler(ServerUpgradeRequired.class, new ErrorHandler<ServerUpgradeRequired, ServiceBundle>() {
                    @Override
                    public ServiceBundle handleError(ServerUpgradeRequired e, InitializationSupplier<ServiceBundle> supplier) {
                        // An upgrade mismatch has no retry: the dialog is shown, then the
                        // application exits and null is returned.
                        initializationDialogs.showServerUpgradeRequired();
                        Platform.exit();
                        return null;
                    }
                })
                .withErrorHandler(ClientUpgradeRequired.class, new ErrorHandler<ClientUpgradeRequired, ServiceBundle>() {
                    @Override
                    public ServiceBundle handleError(ClientUpgradeRequired e,
                                                     InitializationSupplier<ServiceBundle> supplier) {
                        initializationDialogs.showClientUpgradeRequired();
                        Platform.exit();
                        return null;
                    }
                })
                .add();

        // The keyboard opener is built from settings and the keyboard supplier; the module exposes
        // it for scenes.
        final InitializationSupplier<VirtualKeyboardOpener> keyboardOpener = initialization.supply(new VirtualKeyboardInitializer(settings, virtualKeyboardSupplier))
                .add();

        // Printing uses the service bundle, the printing settings, serialization and the printing
        // executor given to this factory.
        final InitializationSupplier<PrintService> printService = initialization.supply(new PrintServiceInitializer(httpClient, initializationSettings.getPrintingSettings(), serialization, printingExecutor)).add();

        // Updates run on the local server with a workspace (./workspace.path); elsewhere the
        // update service is a mock that never updates.
        final InitializationSupplier<File> workspace = initialization.supply(new WorkspacePathInitializer()).add();

        // Updates use the HTTP configuration, the cloud service, the workspace and update
        // settings, with a new two-thread scheduled pool per call.
        final InitializationSupplier<UpdateService> updateService = initialization.supply(new UpdateServiceInitializer(httpConfigurationSupplier,
                cloudService, workspace, initializationSettings.getUpdateSettings(), Executors.newScheduledThreadPool(2), resources))
                .add();

        // The module is built from selected suppliers only. The S3 file manager comes from a
        // StubSupplier rather than a registered step, and the key store, certificate and database
        // service are not passed on directly.
        return initialization.module(new ApplicationModuleInitializer(initializationDialogs,
                nativeAccess,
                settings,
                httpClient,
                new StubSupplier<>(S3FileManagerFacade.class),
                httpConfigurationSupplier,
                keyboardOpener,
                printService,
                deviceId,
                updateService));
    }
}
