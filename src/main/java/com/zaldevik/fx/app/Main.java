/*
 * Starts the point-of-sale desktop client: main installs a process-wide uncaught-exception handler
 * and launches JavaFX, and start builds the module initialization and runs it on a background
 * thread while a splash dialog shows progress. Settings come from the bundled fxapp.json,
 * overridden by a ./fxapp.json in the working directory if one exists. Discovery, login,
 * reconnection, keyboard and data-service collaborators are wired in before the module exists; the
 * data service and the keyboard are reached through AtomicReference delegates that are filled once
 * initialization succeeds. On success, run on the FX thread, the main stage is configured and
 * shown, server event listeners are registered on a worker thread, and pending updates are
 * offered. The static accessors read the singleton stored in start, and stop removes every
 * listener registration, saves settings, stops the time services and exits the JVM.
 */
package com.zaldevik.fx.app;

import com.zaldevik.bl.MainFacade;
import com.zaldevik.bl.SettingsFacade;
import com.zaldevik.bl.beans.AccessiblePrinter;
import com.zaldevik.bl.beans.BackupSettings;
import com.zaldevik.bl.beans.CommonSettings;
import com.zaldevik.bl.beans.Menu;
import com.zaldevik.bl.beans.Notification;
import com.zaldevik.bl.beans.Order;
import com.zaldevik.bl.beans.Printer;
import com.zaldevik.bl.beans.RemarksDocument;
import com.zaldevik.bl.beans.RestaurantDetails;
import com.zaldevik.bl.beans.SecuritySettingsStorage;
import com.zaldevik.bl.beans.TablesPropertyDocument;
import com.zaldevik.bl.beans.User;
import com.zaldevik.bl.beans.UserTimeSheet;
import com.zaldevik.bl.beans.WaiterCall;
import com.zaldevik.bl.beans.obsolete.PaymentMethodsDocument;
import com.zaldevik.bl.beans.printing.PrintRequest;
import com.zaldevik.bl.beans.printing.PrinterReference;
import com.zaldevik.bl.security.dbname.DatabaseNameResolver;
import com.zaldevik.bl.security.dbname.DatabaseNameResolverList;
import com.zaldevik.bl.security.dbname.EncryptedFileDictDatabaseNameResolver;
import com.zaldevik.bl.security.dbname.HashingDatabaseNameResolver;
import com.zaldevik.bl.security.hashing.HashingAlgorithms;
import com.zaldevik.bl.serialization.Serialization;
import com.zaldevik.bl.serialization.json.JsonSerialization;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceBundle;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.TemporaryRethrow;
import com.zaldevik.bl.service.cashdrawer.OpenCashDrawerRequestListener;
import com.zaldevik.bl.service.discovery.ServerAdvertiser;
import com.zaldevik.bl.service.discovery.ServerEndpointSerialization;
import com.zaldevik.bl.service.discovery.beans.ServerEndpoint;
import com.zaldevik.bl.service.discovery.serialization.GzipServerEndpointSerialization;
import com.zaldevik.bl.service.discovery.udp.BroadcastingUdpAdvertiser;
import com.zaldevik.bl.service.discovery.udp.UdpEndpointIterator;
import com.zaldevik.bl.service.events.registration.ListenerRegistration;
import com.zaldevik.bl.service.events.stream.ServiceEventStream;
import com.zaldevik.bl.service.events.stream.events.EventListener;
import com.zaldevik.bl.service.events.stream.events.EventType;
import com.zaldevik.bl.service.events.stream.events.StreamEvent;
import com.zaldevik.bl.service.http.client.okhttp.OkHttpDriverFactory;
import com.zaldevik.bl.service.printing.PrintRequestListener;
import com.zaldevik.bl.service.printing.PrintService;
import com.zaldevik.bl.service.printing.jasper.JasperPrintingMechanism;
import com.zaldevik.bl.util.Delegate;
import com.zaldevik.bl.util.reflect.Publisher;
import com.zaldevik.bl.util.reflect.Stub;
import com.zaldevik.bl.util.suppliers.BlockingSettableSupplier;
import com.zaldevik.bl.util.suppliers.ServiceSupplier;
import com.zaldevik.bl.util.suppliers.SingletonSupplier;
import com.zaldevik.bl.util.suppliers.StubSupplier;
import com.zaldevik.bl.util.threading.BlockingExecutor;
import com.zaldevik.bl.util.threading.RunOnExecutor;
import com.zaldevik.bl.util.time.TimeProvider;
import com.zaldevik.cloud.http.endpoints.HardcodedCloudServiceEndpoints;
import com.zaldevik.fx.app.api.dblisteners.CallWaitersListener;
import com.zaldevik.fx.app.api.printing.DefaultJasperPrintFactory;
import com.zaldevik.fx.app.api.printing.builders.BaseJasperPrintBuilder;
import com.zaldevik.fx.app.api.time.TimeServerHandler;
import com.zaldevik.fx.app.api.time.TimeSyncManager;
import com.zaldevik.fx.app.controls.keyboard.FxVirtualKeyboard;
import com.zaldevik.fx.app.controls.keyboard.VirtualKeyboard;
import com.zaldevik.fx.app.initialization.ApplicationInitializationFactoryImpl;
import com.zaldevik.fx.app.initialization.ApplicationModule;
import com.zaldevik.fx.app.initialization.Credentials;
import com.zaldevik.fx.app.initialization.ModuleInitialization;
import com.zaldevik.fx.app.initialization.dialogs.AlertDialogs;
import com.zaldevik.fx.app.initialization.dialogs.FxConnectivityIndicator;
import com.zaldevik.fx.app.initialization.dialogs.FxDeviceLimitExceededInterface;
import com.zaldevik.fx.app.initialization.dialogs.FxInitializationDialogs;
import com.zaldevik.fx.app.initialization.dialogs.FxReconnectionInterface;
import com.zaldevik.fx.app.resources.R;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.settings.initialization.InitializationSettings;
import com.zaldevik.fx.app.singleinstance.FileLockingTcpSingleInstanceService;
import com.zaldevik.fx.app.singleinstance.SingleInstanceService;
import com.zaldevik.fx.app.update.UpdateDialog;
import com.zaldevik.fx.app.update.UpdateService;
import com.zaldevik.fx.app.utils.CancellableDataService;
import com.zaldevik.fx.app.utils.DevExceptionHandler;
import com.zaldevik.fx.app.utils.FontUtils;
import com.zaldevik.fx.app.utils.Log;
import com.zaldevik.fx.app.utils.NotificationsController;
import com.zaldevik.fx.app.utils.PlatformExecutor;
import com.zaldevik.fx.app.utils.ResettableTaskEventListener;
import com.zaldevik.fx.app.utils.Utils;
import com.zaldevik.fx.app.view.dialogs.DialogCallback;
import com.zaldevik.fx.app.view.dialogs.ErrorDialog;
import com.zaldevik.fx.app.view.dialogs.LoadingDialog;
import com.zaldevik.fx.app.view.dialogs.popups.PopupsFactory;
import com.zaldevik.versioning.ApplicationVersion;
import com.google.common.base.Supplier;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.sun.javafx.runtime.VersionInfo;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.MouseEvent;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

import javax.annotation.Nullable;

import org.apache.log4j.Appender;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.LogManager;
import org.apache.log4j.spi.LoggingEvent;
import org.joda.time.DateTimeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JavaFX application and MainFacade in one object; the single instance created by the JavaFX
 * launcher is published through the static instance field so the rest of the client can reach its
 * services.
 */
public class Main extends Application implements MainFacade {

    private static final Logger log = LoggerFactory.getLogger(Main.class);
    /**
     * Resolved against this class's package; the layout is loaded through SceneHolder only after
     * the application module exists.
     */
    private static final URL MAIN_LAYOUT = Main.class.getResource("main_layout.fxml");
    private SingletonSupplier<VirtualKeyboard> virtualKeyboard;
    private static String deviceId;
    /**
     * Assigned as the first step of start. Before that, getInstance throws, and the other static
     * accessors fail with a NullPointerException.
     */
    protected static Main instance;
    /**
     * Created inside start rather than taken from the primaryStage argument. It stays hidden until
     * initialization succeeds, when it becomes the main window.
     */
    private Stage mainStage;
    private Scene mainScene;
    /**
     * The bundled defaults, replaced field by field through override() when ./fxapp.json exists;
     * it is read before anything else in start depends on it.
     */
    private InitializationSettings initializationSettings;
    /**
     * Stays null until the initialization future succeeds. getDataService and
     * getServiceEventStream check it, so they reject calls made during start-up.
     */
    private ApplicationModule applicationModule;
    /**
     * The view returned by a CancellableDataService that was built before the module existed.
     * Calls go through a delegate whose target reference is filled only in onSuccess.
     */
    private DataService dataService;
    /**
     * Filled in onSuccess from the AWT default screen device, so getPrimaryScreenBounds returns
     * null before then.
     */
    private Rectangle primaryScreenBounds;

    public static void main(String[] args) {
        // Unwraps TemporaryRethrow and ServiceException to their causes and handles the innermost
        // throwable. For example, a TemporaryRethrow around a ServiceException around an
        // IOException recurses twice and ends in printStackTrace instead of the developer
        // exception handler.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                // Recursion continues only while the wrapper has a cause. A wrapper with a null
                // cause falls through and is handled itself, which means DevExceptionHandler
                // receives it.
                if (e.getCause() != null && (e instanceof TemporaryRethrow || e instanceof ServiceException)) {
                    uncaughtException(t, e.getCause());
                    return;
                }
                // IOExceptions are only printed to standard error; every other throwable goes to
                // DevExceptionHandler.
                if(e instanceof IOException) {
                    e.printStackTrace();
                }
                else {
                    DevExceptionHandler.handle(e);
                }
            }
        });

        // Blocks until the JavaFX application exits; the launcher constructs this class and calls
        // start on the FX application thread.
        launch(args);
    }

    /**
     * Receives every registration made in setupServerListeners, including the master-only
     * waiter-call listener, so that stop can undo them together.
     */
    private final Collection<ListenerRegistration> listenerRegistrations = new LinkedList<>();
    /**
     * A single ListenerRegistration built by Publisher over the collection above; stop calls
     * remove on it once instead of walking the list.
     */
    private final ListenerRegistration allRegistrations = Publisher.create(ListenerRegistration.class, listenerRegistrations);
    /**
     * Holds a StubSupplier from the splash onward and a SingletonSupplier of the FX keyboard after
     * success. The initialization receives a Delegate over this reference rather than its current
     * value, so later swaps, including setVirtualKeyboard, are seen through it.
     */
    private final AtomicReference<Supplier<VirtualKeyboard>> virtualKeyboardDelegate = new AtomicReference<>();

    protected MainController mainController;
    protected LoadingDialog loadingDialog;

    /**
     * Returns null until initialization has succeeded, even though the instance already exists.
     */
    public static ApplicationModule getApplicationModule() {
        return instance.applicationModule;
    }

    /**
     * Reads the id from the application module, so it is only usable after initialization
     * succeeds; until then it throws a NullPointerException.
     */
    public static String getDeviceId() {
        return instance.applicationModule.getDeviceId();
    }

    /**
     * Like getDeviceId, this dereferences the module and needs a successful initialization first.
     */
    public static PrintService getPrintService() {
        return instance.applicationModule.getPrintService();
    }

    /**
     * Fails loudly instead of returning null, so callers made before start see a clear message.
     */
    public static Main getInstance() {
        if (instance == null)
            throw new RuntimeException("Accessed Main#getInstance before it was initialized!");

        return instance;
    }

    public InitializationSettings getInitializationSettings() {
        return initializationSettings;
    }

    /**
     * Shutdown order: listeners are detached first so no server events reach the UI while it shuts
     * down. Settings are saved only if a module was created, then the time client, time server and
     * task manager stop.
     */
    @Override
    public void stop() throws Exception {
        log.info("Stopping application.");
        // Stub.ifNull is used before remove, and again for the settings facade below, so those
        // calls are made on the value it returns rather than on a possibly null reference.
        Stub.ifNull(allRegistrations, ListenerRegistration.class).remove();

        // After a failed initialization the module is null, so nothing is saved; this path is
        // reached through Platform.exit in onFailure.
        if (applicationModule != null) {
            SettingsFacade storage = Stub.ifNull(applicationModule.getSettingsFacade(), SettingsFacade.class);
            storage.save();
        }

        TimeSyncManager.getInstance().stop();
        TimeServerHandler.getInstance().stopServer();
        TasksManager.getInstance().stop();
        // Ends the JVM even while non-daemon threads are still alive, such as the single-thread
        // initialization executor created in start.
        System.exit(0);
    }

    /**
     * Written to the log right after Log4J setup, so each session's log begins with the OS, Java,
     * JavaFX and build details plus the database install path.
     */
    private void logEnvironmentInfo() {
        log.info(
            "Operating system info. Name: {}, Architecture: {}, Version: {}",
            System.getProperty("os.name"),
            System.getProperty("os.arch"),
            System.getProperty("os.version")
        );
        log.info("Detected operating system: {}.", SettingsStorage.getOperatingSystem());
        log.info("Java version: {}.", System.getProperty("java.version"));
        log.info("Application version: {}.", StaticConfig.getInstance().getVersionName());
        log.info("Commit hash: {}.", StaticConfig.getInstance().getCommit());
        log.info("Debug mode {}.", StaticConfig.getInstance().isDebug() ? "enabled" : "disabled");
        log.info("CouchDB install path: {}.", SettingsStorage.getInstance().getCouchDbInstallPath());
        log.info("JavaFX Version: {}",VersionInfo.getRuntimeVersion());
    }

    @Override
    public void start(Stage primaryStage) throws Exception {
    	
        // Set before anything else so code reached from start, such as getMainStage in the login
        // popup or Main.getInstance in onSuccess, finds the instance.
        instance = this;
        System.setProperty("glass.accessible.force", "false");
        // An unsupported Java version shows an error dialog and returns before logging, settings
        // or the splash are set up, so no main window is ever created.
        if (!Utils.isJavaVersionSupported()) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    ErrorDialog.show(R.string("your_java_version_is_not_supported"), R.string("error"));
                }
            });
            return;
        }
        // Log4J is configured before the first log call here; the loading-dialog appender added
        // later attaches to the root logger it sets up.
        Log.setupLog4J();
        log.info("---------------------------------------------------------");
        log.info("Starting application ....................................");
        
        logEnvironmentInfo();
        log.info("---------------------------------------------------------");

        // The property and the version check run again after environment logging, with the same
        // error dialog and early return.
        System.setProperty("glass.accessible.force", "false");
        if (!Utils.isJavaVersionSupported()) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    ErrorDialog.show(R.string("your_java_version_is_not_supported"), R.string("error"));
                }
            });
            return;
        }

        // Supplies credentials to the initialization. Its get() shows the login popup on the FX
        // thread and blocks the calling thread until the user confirms (credentials) or cancels
        // (null). Because the value is set by an FX-thread callback, calling get on the FX thread
        // itself would wait forever, so it goes through ServiceSupplier with the common executor.
        Supplier<Credentials> loginWindowService = new ServiceSupplier<>(new Supplier<Credentials>() {
            @Override
            public Credentials get() {
                final BlockingSettableSupplier<Credentials> result = new BlockingSettableSupplier<>();
                final AtomicReference<Stage> loginPopupRef = new AtomicReference<>();
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        // The popup is owned by the main stage; the main stage exists already,
                        // since it is created before initialization starts.
                        final Stage loginPopup = PopupsFactory.getInstance().getLoginPopupDialog(new DialogCallback<Credentials>() {
                            @Override
                            public void onInputFinish(Credentials value) {
                                result.set(value);
                            }

                            @Override
                            public void onInputCancel() {
                                // A cancel yields null credentials, and the initialization
                                // receives that null from the supplier.
                                result.set(null);
                            }
                        }, getMainStage());

                        // The splash is hidden while the popup is up and unhidden in the finally
                        // block below, so exactly one of the two is visible.
                        loadingDialog.hide();
                        loginPopup.sizeToScene();
                        loginPopup.centerOnScreen();
                        loginPopup.show();
                        // Platform.runLater runs tasks in submission order, and the cleanup task
                        // is queued after this one, so it finds the reference set even if
                        // result.get() was interrupted early.
                        loginPopupRef.set(loginPopup);
                    }
                });

                // The finally block restores the splash whether get returns normally or throws,
                // for example on interruption.
                try {
                    return result.get();
                } finally {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            loginPopupRef.get().hide();
                            loadingDialog.unhide();
                        }
                    });
                }
            }
        }, TasksManager.getInstance().getCommonExecutorService());

        // Set before the keyboard supplier is built in onSuccess, which reads Locale.getDefault(),
        // so the keyboard is created with the English locale.
        Locale.setDefault(Locale.ENGLISH);

        Serialization serialization = new JsonSerialization();
        // Both the bundled file and the override use the same JsonSerialization that is later
        // handed to the initialization and the endpoint codec.
        try (InputStream in = getClass().getResourceAsStream("/com/zaldevik/fx/app/fxapp.json")) {
            initializationSettings = serialization.deserialize(in, InitializationSettings.class);
        }

        // Relative to the working directory, not the install directory; if the file is absent, the
        // bundled values stay unchanged.
        File settingsFile = new File("./fxapp.json");
        if (settingsFile.exists()) {
            log.info("Loading overrides from {}", settingsFile.getAbsolutePath());
            try (InputStream in = new FileInputStream(settingsFile)) {
                initializationSettings = initializationSettings.override(serialization.deserialize(in, InitializationSettings.class));
            }
        }

        // Empty until onSuccess sets it to the bundle's data service. The cancellable wrapper is
        // also passed to FxReconnectionInterface, and the field keeps the wrapper's view so
        // callers never hold the bundle's service directly.
        final AtomicReference<DataService> dsDelegate = new AtomicReference<>();
        final CancellableDataService cancellableDataService = new CancellableDataService(Delegate.fromReference(DataService.class, dsDelegate));
        dataService = cancellableDataService.getDataService();

        mainStage = new Stage();
        // With single-instance mode on, tryStart uses the singleinstance.port file in the working
        // directory. A later launch attempt triggers the listener, which focuses the existing main
        // stage; RunOnExecutor with PlatformExecutor moves that call onto the FX thread.
        if (initializationSettings.isSingleInstance()) {
            SingleInstanceService singleInstanceService = FileLockingTcpSingleInstanceService.tryStart(
                    TasksManager.getInstance().getCommonExecutorService(),
                    new File("singleinstance.port")
            );
            singleInstanceService.addAdditionalStartAttemptListener(new RunOnExecutor(new Runnable() {
                @Override
                public void run() {
                    mainStage.requestFocus();
                }
            }, new PlatformExecutor()));
        }

        // The splash appears before the slow steps (discovery, login, module start) and stays
        // until the main stage is shown.
        loadingDialog = new LoadingDialog();
        loadingDialog.showSplash();
        // A stub keyboard is in place before the initialization starts, so anything asking for a
        // keyboard during start-up gets the stub rather than null.
        virtualKeyboardDelegate.set(new StubSupplier<VirtualKeyboard>(VirtualKeyboard.class));

        TimeProvider timeProvider = TimeProvider.SYSTEM;

        final ServerEndpointSerialization endpointSerialization = new GzipServerEndpointSerialization(serialization);
        // Listens on all local interfaces at the configured broadcast port and stops after the
        // configured timeout. It shares the gzip endpoint codec with the advertiser below, so
        // endpoints written by one side can be read by the other.
        final Iterable<ServerEndpoint> serverEndpoints = UdpEndpointIterator.iterable(
                InetAddress.getByName("0.0.0.0"),
                initializationSettings.getDiscoverySettings().getBroadcastPort(),
                endpointSerialization,
                timeProvider,
                initializationSettings.getDiscoverySettings().getTimeout(),
                initializationSettings.getDiscoverySettings().getTimeUnit()
        );

        // Advertises on the same broadcast port the iterator listens on.
        final ServerAdvertiser serverAdvertiser = new BroadcastingUdpAdvertiser(
                initializationSettings.getDiscoverySettings().getBroadcastPort(),
                endpointSerialization
        );

        final FxConnectivityIndicator connectivityIndicator = new FxConnectivityIndicator();

        // Alerts during start-up are owned by the splash stage; the listener below moves ownership
        // to the main stage once it is showing, so alerts stay attached to the visible window.
        final AlertDialogs alertDialogs = new AlertDialogs(loadingDialog.getStage(), ResManager.getInstance());

        mainStage.showingProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                // Reacts only to the transition to showing; hiding the stage does not move
                // ownership back.
                if (newValue != null && newValue) {
                    alertDialogs.setOwner(mainStage);
                }
            }
        });

        // Collects every collaborator the initialization needs. The database-name resolvers are
        // listed encrypted-dictionary first and hashing second, and newInitialization() returns an
        // object whose get() performs the whole start-up.
        final ModuleInitialization<ApplicationModule> moduleInitialization = new ApplicationInitializationFactoryImpl(
                initializationSettings,
                timeProvider,
                new OkHttpDriverFactory(true),
                serialization,
                new HardcodedCloudServiceEndpoints(),
                loginWindowService,
                Delegate.fromReference(Supplier.class, virtualKeyboardDelegate),
                new FxReconnectionInterface(mainStage, TimeProvider.SYSTEM, cancellableDataService, TasksManager.getInstance().getScheduledExecutorService(), ResManager.getInstance()),
                new FxDeviceLimitExceededInterface(alertDialogs, ResManager.getInstance()),
                connectivityIndicator,
                new FxInitializationDialogs(alertDialogs, ResManager.getInstance(), timeProvider),
                TasksManager.getInstance().getCommonExecutorService(),
                ResManager.getInstance(),
                serverEndpoints,
                serverAdvertiser,
                TasksManager.getInstance().getCommonExecutorService(),
                new DatabaseNameResolverList(Arrays.asList(
                        (DatabaseNameResolver) new EncryptedFileDictDatabaseNameResolver(),
                        (DatabaseNameResolver) new HashingDatabaseNameResolver(HashingAlgorithms.FNV_1A))
                )
        ).newInitialization();

        // Mirrors each root-logger message onto the splash background. Log calls can come from any
        // thread, so the text is appended through Platform.runLater; onSuccess removes the
        // appender.
        final Appender loadingDialogAppender = new AppenderSkeleton() {
            @Override
            protected void append(final LoggingEvent event) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.appendBackgroundText(event.getRenderedMessage());
                    }
                });
            }

            // Nothing to release, since the appender holds no stream of its own.
            @Override
            public void close() {

            }

            // Uses getRenderedMessage directly, so no Layout is needed.
            @Override
            public boolean requiresLayout() {
                return false;
            }
        };

        LogManager.getRootLogger().addAppender(loadingDialogAppender);

        // The last remaining message becomes the status line, and progress/max the bar fraction.
        // For example, progress 3 with max 4 shows 0.75; an empty list shows an empty string. With
        // max 0, the double division gives NaN for progress 0 and Infinity otherwise.
        moduleInitialization.addStatusListener(new ModuleInitialization.StatusListener() {
            @Override
            public void updateStatus(final int progress, final int max, final List<String> remainingMessages) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.updateStatus(remainingMessages.size() > 0 ? remainingMessages.get(remainingMessages.size() - 1) : "", (double) progress / max);
                    }
                });
            }
        });

        // A dedicated single thread runs the blocking initialization, including the login wait, so
        // the FX thread stays free to show the splash and the popup.
        final ListeningExecutorService initializationService = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());
        final ListenableFuture<ApplicationModule> applicationModuleFuture = initializationService.submit(new Callable<ApplicationModule>() {
            @Override
            public ApplicationModule call() throws Exception {
                return moduleInitialization.get();
            }
        });

        // Callbacks run through PlatformExecutor, so both branches execute on the FX application
        // thread, where stage and scene changes must be made.
        Futures.addCallback(applicationModuleFuture, new FutureCallback<ApplicationModule>() {
            @Override
            public void onSuccess(@Nullable final ApplicationModule result) {
                // Removed first so the many log lines of main-screen setup no longer go to a
                // dialog that is about to close.
                LogManager.getRootLogger().removeAppender(loadingDialogAppender);

                log.info("Initializing main screen");
                // From here on, getDataService and getServiceEventStream pass their module check.
                applicationModule = result;
                // This terminal is the master when it serves the data itself; the master serves its
                // clock and the others follow the master's.
                SettingsStorage.getInstance().setMaster(result.getServiceHttpConfiguration().isLocal());
                if (SettingsStorage.getInstance().isMaster()) {
                    TimeServerHandler.getInstance().startServerIfNeeded();
                } else {
                    // Non-master terminals record the service host before TimeSyncManager is
                    // started.
                    SettingsStorage.getInstance().setRemoteDatabaseIp(result.getServiceHttpConfiguration().getHost());
                    TimeSyncManager.getInstance().start();
                }
                // From this point, the cancellable data service created in start forwards calls to
                // the bundle's real data service.
                dsDelegate.set(applicationModule.getServiceBundle().getDataService());
                // Replaces the stub with the FX keyboard, built once by SingletonSupplier at the
                // scale from the settings facade. Code holding the Delegate over this reference
                // now gets the real keyboard.
                virtualKeyboardDelegate.set(new SingletonSupplier<VirtualKeyboard>(new FxVirtualKeyboard.FxKeyboardSupplier(
                        applicationModule.getSettingsFacade().getVirtualKeyboardScale(), Locale.getDefault()
                )));
                FontUtils.getInstance().loadFonts();
                mainStage.getIcons().add(new Image(getClass().getResourceAsStream("/com/zaldevik/fx/app/resources/icons/logo_vertidian.png")));
                mainStage.setTitle(ResManager.getInstance().getResources().getString("free.pos"));
                mainStage.setIconified(false);
                mainStage.toFront();
                // NO_MATCH means no key combination leaves full-screen mode.
                mainStage.setFullScreenExitKeyCombination(KeyCombination.NO_MATCH);
                mainStage.setFullScreen(false);
                // The stage is placed at the origin of the AWT default screen and capped at its
                // size.
                primaryScreenBounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getBounds();
                mainStage.setX(primaryScreenBounds.getMinX());
                mainStage.setY(primaryScreenBounds.getMinY());
                mainStage.setMaxHeight(primaryScreenBounds.getHeight());
                mainStage.setMaxWidth(primaryScreenBounds.getWidth());
                // initStyle is accepted only before a stage is first shown, and that holds here
                // because show is called further down.
                mainStage.initStyle(StageStyle.UNDECORATED);
                log.debug("Initializing main screen...");
                // The controller is cast to MainController, so the root of main_layout.fxml must
                // declare that controller.
                final SceneHolder.Holder sceneHolder = SceneHolder.getScene(MAIN_LAYOUT);
                mainScene = sceneHolder.getScene();
                mainController = (MainController) sceneHolder.getController();
                // Binds the same indicator instance that was given to the initialization, so
                // connectivity changes reported during start-up continue on the top bar.
                mainController.getTopBar().bindConnectivityIndicator(connectivityIndicator);
                Utils.manageCss(mainScene, Main.getInstance(), result.getSettingsFacade());
                // Scenes and dialogues are built before the stage is shown.
                SceneHolder.cacheAllScenes();
                PopupsFactory.getInstance().cacheAllDialogues();
                // An event filter runs before any node can consume the event, so every mouse press
                // anywhere in the main window refreshes the security timer.
                mainStage.addEventFilter(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent mouseEvent) {
                        TabSecurityHandler.getInstance().refreshTimer();
                    }
                });
                // Sets the scene before show, so the window never appears empty.
                displayMainScreen();

                // On close, the current user's logout time is stored through the data service. A
                // ServiceException becomes a TemporaryRethrow, which the default handler installed
                // in main unwraps to its cause.
                mainStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
                    @Override
                    public void handle(WindowEvent windowEvent) {
                        User user = SettingsStorage.getInstance().getCurrentlyLoggedUser();
                        if (user != null) {
                            user.setLast_logout(DateTimeUtils.currentTimeMillis());
                            try {
                                getDataService().updateUserCard(user);
                            } catch (ServiceException e) {
                                throw new TemporaryRethrow(e);
                            }
                        }
                    }
                });
                // Listener registration talks to the server, so it runs on the common executor,
                // not the FX thread. If it fails, the error is reported and Platform.exit ends the
                // application through stop.
                TasksManager.getInstance().getCommonExecutorService().submit(new Callable<Void>() {
                    @Override
                    public Void call() {
                        try {
                            setupServerListeners();
                        } catch (ServiceException e) {
                            DevExceptionHandler.handle(e);
                            Platform.exit();
                        }
                        return null;
                    }
                });

                // Calls the keyboard opener, a change listener, with mainScene as the new value,
                // as if a scene had just been set. Any exception goes to DevExceptionHandler
                // without stopping start-up.
                DevExceptionHandler.safeRun(new DevExceptionHandler.ExceptionRunnable() {
                    @Override
                    public void run() throws Exception {
                        applicationModule.getKeyboardOpener().get().changed(null, null, mainScene);
                    }
                });

                // Registered before show, so the first showing triggers it. The help popup appears
                // only on the first run, and the flag is saved at once so it does not appear
                // again.
                mainStage.setOnShown(new EventHandler<WindowEvent>() {
                    @Override
                    public void handle(WindowEvent windowEvent) {
                        if(SettingsStorage.getInstance().isFirstRun()){
                            final Popup help = PopupsFactory.getInstance().getHelpPopup();
                            help.show(mainStage);
                            SettingsStorage.getInstance().setFirstRun(false);
                            SettingsStorage.getInstance().save();
                        }
                    }
                });

                // The main stage is shown before the splash closes, so a window is visible
                // throughout.
                mainStage.show();
                loadingDialog.close();

                // The update service's downloads are offered in the update dialog: a version
                // downloaded before the window showed at once, a later one when it arrives.
                final UpdateService updateService = applicationModule.getUpdateService();
                final Runnable offerUpdate = new Runnable() {
                    @Override
                    public void run() {
                        UpdateDialog.showForLatest(updateService, ResManager.getInstance(), mainStage);
                    }
                };
                // newVersionAvailable can arrive on any thread, so the dialog is opened through
                // Platform.runLater.
                updateService.addListener(new UpdateService.Listener() {
                    @Override
                    public void newVersionAvailable(ApplicationVersion version) {
                        Platform.runLater(offerUpdate);
                    }
                });
                // Checks once right away, covering a version that was already downloaded before
                // this listener was added.
                Platform.runLater(offerUpdate);
            }

            // Any initialization failure, including exceptions thrown by
            // moduleInitialization.get(), ends here. Platform.exit triggers stop, which skips
            // saving because applicationModule is still null.
            @Override
            public void onFailure(Throwable t) {
                t.printStackTrace();
                Platform.exit();
            }
        }, new PlatformExecutor());
    }
    @Override
    public Rectangle getPrimaryScreenBounds() {
        // Null until initialization succeeds.
        return primaryScreenBounds;
    }

    public Stage getMainStage() {
        return mainStage;
    }

    /**
     * Puts the main scene back on the main stage; used during start-up and available to views that
     * replace the scene.
     */
    public void displayMainScreen() {
        mainStage.setScene(mainScene);
    }

    public MainController getMainController() {
        return mainController;
    }

    /**
     * Runs on the common executor after the main screen is up. The first two listeners are bound
     * to this device's id in their paths (cash drawer and print requests); the rest refresh GUI
     * tabs; waiter calls are added only on the master.
     */
    @SuppressWarnings({"unchecked", "all"})
    private void setupServerListeners() throws ServiceException {
        final ServiceBundle serviceBundle = applicationModule.getServiceBundle();
        final ServiceEventStream eventStream = serviceBundle.getEventStream();
        // Bundle's own data service, shadowing the field; the print pipeline and these listeners
        // use it directly instead of the cancellable wrapper.
        final DataService dataService = serviceBundle.getDataService();

        // All registrations are kept so stop can remove them; a ServiceException from any
        // addListener call propagates to the caller, which exits the application.
        listenerRegistrations.addAll(Arrays.asList(
                //events
                eventStream.addListener(
                        EventType.UPDATE,
                        PrinterReference.class,
                        String.format("/openCashDrawer/%s", applicationModule.getDeviceId()),
                        new OpenCashDrawerRequestListener(),
                        TasksManager.getInstance().getCommonExecutorService()
                ),
                eventStream.addListener(
                        EventType.CREATE,
                        PrintRequest.class,
                        String.format("/printRequest/%s", applicationModule.getDeviceId()),
                        new PrintRequestListener(new JasperPrintingMechanism(
                                new DefaultJasperPrintFactory(
                                        new BaseJasperPrintBuilder.DefaultDatabaseAdapter(dataService),
                                        dataService,
                                        new JsonSerialization()
                                )
                        ), dataService),
                        TasksManager.getInstance().getCommonExecutorService()
                ),

//GUI listeners
                eventStream.addListener(
                        UserTimeSheet.class,
                        new ResettableTaskEventListener(new Runnable() {
                            // Timesheet and order events use a ResettableTaskEventListener
                            // configured with 500 ms and a count of 3. The refresh runs through
                            // PlatformExecutor on the FX thread, while the events themselves are
                            // delivered through BlockingExecutor.
                            @Override
                            public void run() {
                                try {
                                    mainController.updateTabs("timesheets");
                                } catch (ServiceException e) {
                                    // A failed refresh is only printed, so later events still
                                    // trigger refreshes.
                                    e.printStackTrace();
                                }
                            }
                        },
                                new PlatformExecutor(),
                                TimeProvider.SYSTEM,
                                500,
                                TimeUnit.MILLISECONDS,
                                3),
                        new BlockingExecutor()
                ),
                eventStream.addListener(
                        Order.class,
                        new ResettableTaskEventListener(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mainController.updateTabs("order");
                                } catch (ServiceException e) {
                                    e.printStackTrace();
                                }
                            }
                        },
                                new PlatformExecutor(),
                                TimeProvider.SYSTEM,
                                500,
                                TimeUnit.MILLISECONDS,
                                3),
                        new BlockingExecutor()
                ),
                eventStream.addListener(
                        Menu.class,
                        new EventListener<Menu>() {
                            @Override
                            public void notify(StreamEvent<Menu> event) {
                                try {
                                    mainController.updateTabs("menu");
                                } catch (ServiceException e) {
                                    // In the PlatformExecutor listeners, a ServiceException is
                                    // wrapped in TemporaryRethrow, and the default handler unwraps
                                    // it.
                                    throw new TemporaryRethrow(e);
                                }
                                // After the tabs refresh, the menu settings view is also updated
                                // with the same key.
                                mainController.getSettingsTabView().getAllmenuSettingsTabView().update("menu");
                            }
                        },
                        new PlatformExecutor()
                ),
                eventStream.addListener(
                        BackupSettings.class,
                        new EventListener<BackupSettings>() {
                            @Override
                            public void notify(StreamEvent<BackupSettings> event) {
                                try {
                                    mainController.updateTabs("backup_settings");
                                } catch (ServiceException e) {
                                    throw new TemporaryRethrow(e);
                                }
                            }
                        },
                        new PlatformExecutor()
                ),
                eventStream.addListener(
                        TablesPropertyDocument.class,
                        new EventListener<TablesPropertyDocument>() {
                            @Override
                            public void notify(StreamEvent<TablesPropertyDocument> event) {
                                try {
                                    mainController.updateTabs("tableProperties");
                                } catch (ServiceException e) {
                                    throw new TemporaryRethrow(e);
                                }

                            }
                        },
                        new PlatformExecutor()
                ),
                eventStream.addListener(
                        CommonSettings.class,
                        new EventListener<CommonSettings>() {
                            @Override
                            public void notify(StreamEvent<CommonSettings> event) {
                                // Common settings are reloaded into SettingsStorage before any tab
                                // refreshes, so the views below read the new values.
                                SettingsStorage.getInstance().loadCommonSettings(Main.getDataService());

                                try {
                                    mainController.updateTabs("common_settings");
                                } catch (ServiceException e) {
                                    throw new TemporaryRethrow(e);
                                }
                                // Besides the tabs, the reports, products and settings views each
                                // get the "common_settings" update, in this order.
                                mainController.getReportsTab().update("common_settings");

                                try {
                                    mainController.getProductsTab().update("common_settings");
                                } catch (ServiceException e) {
                                    throw new TemporaryRethrow(e);
                                }

                                try {
                                    mainController.getSettingsTabView().update("common_settings");
                                } catch (ServiceException e) {
                                    throw new TemporaryRethrow(e);
                                }

                            }
                        },
                        new PlatformExecutor()
                ),
                eventStream.addListener(
                        RemarksDocument.class,
                        new EventListener<RemarksDocument>() {
                            @Override
                            public void notify(StreamEvent<RemarksDocument> event) {
                                try {
                                    mainController.updateTabs("def_remarks");
                                } catch (ServiceException e) {
                                    throw new TemporaryRethrow(e);
                                }

                            }
                        },
                        new PlatformExecutor()
                ),
                eventStream.addListener(
                        SecuritySettingsStorage.class,
                        new EventListener<SecuritySettingsStorage>() {
                            @Override
                            public void notify(StreamEvent<SecuritySettingsStorage> event) {
                                try {
                                    mainController.updateTabs("security_settings_doc");
                                } catch (ServiceException e) {
                                    throw new TemporaryRethrow(e);
                                }


                            }
                        },
                        new PlatformExecutor()
                ),
                eventStream.addListener(
                        Printer.class,
                        new EventListener<Printer>() {
                            @Override
                            public void notify(StreamEvent<Printer> event) {
                                try {
                                    mainController.updateTabs("printer_");
                                } catch (ServiceException e) {
                                    throw new TemporaryRethrow(e);
                                }
                            }
                        },
                        new PlatformExecutor()
                ),
                eventStream.addListener(
                        AccessiblePrinter.class,
                        new EventListener<AccessiblePrinter>() {
                            @Override
                            public void notify(StreamEvent<AccessiblePrinter> event) {
                                try {
                                    mainController.updateTabs("accessible_printer_");
                                } catch (ServiceException e) {
                                    throw new TemporaryRethrow(e);
                                }
                            }
                        },
                        new PlatformExecutor()
                ),
                eventStream.addListener(
                        PaymentMethodsDocument.class,
                        new EventListener<PaymentMethodsDocument>() {
                            @Override
                            public void notify(StreamEvent<PaymentMethodsDocument> event) {
                                try {
                                    mainController.updateTabs("paymentmethods");
                                } catch (ServiceException e) {
                                    throw new TemporaryRethrow(e);
                                }
                            }
                        },
                        new PlatformExecutor()
                ),
                eventStream.addListener(
                        RestaurantDetails.class,
                        new EventListener<RestaurantDetails>() {
                            @Override
                            public void notify(StreamEvent<RestaurantDetails> restaurantDetailsStreamEvent) {
                                // Unlike the other listeners, this one is delivered through
                                // BlockingExecutor and reads the restaurant details from the data
                                // service before touching the UI.
                                RestaurantDetails restaurantDetails = null;
                                try {
                                    restaurantDetails = dataService.getRestaurantDetails();
                                } catch (ServiceException e) {
                                    throw new TemporaryRethrow(e);
                                }
                                // The top-bar name changes only when the details and their name
                                // are non-null; otherwise the previous name stays.
                                if (restaurantDetails != null && restaurantDetails.getName() != null) {
                                    mainController.getTopBar().setRestaurantName(restaurantDetails.getName());
                                }
                                // The tab refresh is posted to the FX thread separately from the
                                // name update above.
                                Platform.runLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            mainController.updateTabs("restaurant_details_doc");
                                        } catch (ServiceException e) {
                                            throw new TemporaryRethrow(e);
                                        }
                                    }
                                });
                            }
                        },
                        new BlockingExecutor()
                ),
                eventStream.addListener(Notification.class, new EventListener<Notification>() {
                    @Override
                    public void notify(StreamEvent<Notification> notificationStreamEvent) {
                        // Only the event's primary identifier is passed on;
                        // NotificationsController does its own loading from it.
                        NotificationsController.getInstance().receivedNotificationsUpdate(notificationStreamEvent.getPrimaryIdentifier());
                    }
                }, new BlockingExecutor())
        ));
        // Only the terminal serving the data itself handles waiter calls; its registration joins
        // the same collection, so stop also removes it.
        if (SettingsStorage.getInstance().isMaster()) {
            listenerRegistrations.add(eventStream.addListener(WaiterCall.class, new CallWaitersListener(dataService), new BlockingExecutor()));
        }
    }

    /**
     * Returns the cancellable wrapper created in start, not the bundle's service, and requires
     * both the instance and the module to exist.
     */
    public static DataService getDataService() {
        if (instance == null)
            throw new RuntimeException("Trying to access DataService using Main.getDataService before instance was initialized!");
        if (instance.applicationModule == null)
            throw new RuntimeException("Trying to access DataService using Main.getDataService before it was initialized!");
        return instance.dataService;
    }

    /**
     * Unlike getDataService, this returns the bundle's event stream directly.
     */
    public static ServiceEventStream getServiceEventStream() {
        if (instance == null)
            throw new RuntimeException("Trying to access ServiceEventStream using Main.getServiceEventStream before instance was initialized!");
        if (instance.applicationModule == null)
            throw new RuntimeException("Trying to access ServiceEventStream using Main.getServiceEventStream before it was initialized!");
        return instance.applicationModule.getServiceBundle().getEventStream();
    }

    /**
     * Replaces the supplier behind the delegate; everything that holds the Delegate, including the
     * initialized module, then sees the new keyboard.
     */
    public void setVirtualKeyboard(SingletonSupplier<VirtualKeyboard> virtualKeyboard) {
        virtualKeyboardDelegate.set(virtualKeyboard);
    }

    /**
     * Before initialization succeeds, this returns whatever the StubSupplier yields rather than an
     * FX keyboard.
     */
    public VirtualKeyboard getVirtualKeyboard() {
        return virtualKeyboardDelegate.get().get();
    }
}
