package com.zaldevik.fx.app;

import com.zaldevik.bl.beans.SecuritySettingsStorage;
import com.zaldevik.bl.security.dbname.HashingDatabaseNameResolver;
import com.zaldevik.bl.security.hashing.HashingAlgorithms;
import com.zaldevik.bl.serialization.Serialization;
import com.zaldevik.bl.serialization.json.JsonSerialization;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.discovery.ServerEndpointSerialization;
import com.zaldevik.bl.service.discovery.beans.ServerEndpoint;
import com.zaldevik.bl.service.discovery.serialization.GzipServerEndpointSerialization;
import com.zaldevik.bl.service.discovery.udp.BroadcastingUdpAdvertiser;
import com.zaldevik.bl.service.discovery.udp.UdpEndpointIterator;
import com.zaldevik.bl.service.http.client.okhttp.OkHttpDriverFactory;
import com.zaldevik.bl.service.http.security.PinCode;
import com.zaldevik.bl.util.reflect.Stub;
import com.zaldevik.bl.util.suppliers.SingletonSupplier;
import com.zaldevik.bl.util.time.TimeProvider;
import com.zaldevik.cloud.http.endpoints.HardcodedCloudServiceEndpoints;
import com.zaldevik.fx.app.controls.keyboard.FxVirtualKeyboard;
import com.zaldevik.fx.app.controls.keyboard.VirtualKeyboard;
import com.zaldevik.fx.app.initialization.ApplicationInitializationFactoryImpl;
import com.zaldevik.fx.app.initialization.ApplicationModule;
import com.zaldevik.fx.app.initialization.Credentials;
import com.zaldevik.fx.app.initialization.InitializationDialogs;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.settings.initialization.DiscoverySettings;
import com.zaldevik.fx.app.settings.initialization.InitializationSettings;
import com.zaldevik.fx.app.view.dialogs.DialogFactory;
import com.zaldevik.fx.app.view.dialogs.popups.PopupsFactory;
import com.google.common.util.concurrent.MoreExecutors;

import java.awt.Rectangle;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.stage.Stage;

/**
 * Test helper, not a test: one terminal per test JVM, started as Main starts it but without the
 * login popup and the "use as server" question (answered yes), in a namespace where discovery finds
 * no master, so it becomes the standalone master on the CouchDB stand-in (couch.port / COUCH_PORT,
 * default 5984). The main window is built as Main builds it once initialization succeeds.
 */
public final class RunningPos {

    static {
        // each terminal keeps its settings apart, so it signs in with its own account to a
        // database of its own
        try {
            // This runs once, when the class is first loaded, so the preferences root is in place
            // before module() or startTerminal read any settings.
            System.setProperty("java.util.prefs.userRoot", Files.createTempDirectory("prefs").toString());
        } catch (java.io.IOException e) {
            // A failure here makes every later use of the class fail with
            // ExceptionInInitializerError.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The nanoTime suffix gives each JVM a new account, so a rerun against the same CouchDB never
     * signs in to an earlier run's database.
     */
    public static final String EMAIL = "master" + System.nanoTime() + "@example.com";
    public static final String PASSWORD = "secret";

    private static ApplicationModule module;
    private static MainController mainController;
    private static Path keysDir;

    private RunningPos() {
    }

    /**
     * Synchronized so that tests calling it together start one terminal only. If startTerminal
     * throws, module stays null and the next call tries again with a new keys directory.
     */
    public static synchronized ApplicationModule module() throws Exception {
        if (module == null) {
            keysDir = Files.createTempDirectory("keys");
            // The cast is needed because a bare null matches both startTerminal overloads. No
            // endpoints means UDP discovery, and no PIN means requestPinCode answers null.
            module = startTerminal(keysDir, null, (PinCode) null);
        }
        return module;
    }

    /**
     * Starts a terminal as Main does. With no endpoints given it looks for a master by UDP
     * discovery; the "use as server" question is answered yes and the PIN question with the PIN
     * given.
     */
    public static ApplicationModule startTerminal(Path keys, Iterable<ServerEndpoint> discovered, PinCode pin) throws Exception {
        // Only requestSetAsServer and requestPinCode are answered here. Every other dialog method
        // is forwarded to a stub of the interface; args is null for methods without parameters,
        // which Method.invoke accepts.
        return startTerminal(keys, discovered, (InitializationDialogs) Proxy.newProxyInstance(RunningPos.class.getClassLoader(),
                new Class<?>[]{InitializationDialogs.class},
                (proxy, method, args) -> method.getName().equals("requestSetAsServer") ? Boolean.TRUE
                        : method.getName().equals("requestPinCode") ? pin : method.invoke(Stub.of(InitializationDialogs.class), args)));
    }

    /** Starts a terminal as Main does, the dialogs answered as given. */
    public static ApplicationModule startTerminal(Path keys, Iterable<ServerEndpoint> discovered, InitializationDialogs dialogs) throws Exception {
        Serialization serialization = new JsonSerialization();
        InitializationSettings settings;
        try (InputStream in = RunningPos.class.getResourceAsStream("/com/zaldevik/fx/app/fxapp.json")) {
            settings = serialization.deserialize(in, InitializationSettings.class);
        }
        // The system property wins over the environment variable, which wins over 5984.
        String port = System.getProperty("couch.port", System.getenv().getOrDefault("COUCH_PORT", "5984"));
        // The port is put into the JSON as a bare number, so it must be numeric. The discovery
        // timeout of 1 keeps its unit from fxapp.json.
        settings = settings.override(serialization.deserialize("{\"security\":{\"keysDir\":\"" + keys
                + "\"},\"couch\":{\"port\":" + port + "},\"discovery\":{\"timeout\":1}}", InitializationSettings.class));
        DiscoverySettings discovery = settings.getDiscoverySettings();

        ServerEndpointSerialization endpointSerialization = new GzipServerEndpointSerialization(serialization);
        // get() blocks until initialization has finished, and its failure is thrown from here. The
        // keyboard supplier gives a stub until Main.getInstance() is set in mainController().
        return new ApplicationInitializationFactoryImpl(settings, TimeProvider.SYSTEM,
                new OkHttpDriverFactory(true), serialization, new HardcodedCloudServiceEndpoints(),
                () -> new Credentials(EMAIL, PASSWORD),
                () -> Main.getInstance() == null ? Stub.of(VirtualKeyboard.class) : Main.getInstance().getVirtualKeyboard(),
                Stub.of(ReconnectionInterface.class), Stub.of(DeviceLimitExceededInterface.class),
                Stub.of(ConnectivityIndicator.class), dialogs, Executors.newCachedThreadPool(), ResManager.getInstance(),
                discovered != null ? discovered : UdpEndpointIterator.iterable(InetAddress.getByName("0.0.0.0"),
                        discovery.getBroadcastPort(), endpointSerialization, TimeProvider.SYSTEM, discovery.getTimeout(), discovery.getTimeUnit()),
                new BroadcastingUdpAdvertiser(discovery.getBroadcastPort(), endpointSerialization),
                MoreExecutors.listeningDecorator(Executors.newCachedThreadPool()),
                new HashingDatabaseNameResolver(HashingAlgorithms.FNV_1A)).newInitialization().get();
    }

    /**
     * The certificate the master presents, from its key store, as discovery would advertise it.
     */
    public static Certificate certificate() throws Exception {
        // Called first so that keysDir is set and the master's key store has been written.
        module();
        // This takes the first *.jks in keysDir; an empty directory throws NoSuchElementException.
        try (DirectoryStream<Path> stores = Files.newDirectoryStream(keysDir, "*.jks");
             InputStream in = Files.newInputStream(stores.iterator().next())) {
            KeyStore keyStore = KeyStore.getInstance("JKS");
            // The store is opened with an empty password and the first alias's certificate is
            // returned.
            keyStore.load(in, new char[0]);
            return keyStore.getCertificate(keyStore.aliases().nextElement());
        }
    }

    public static DataService dataService() throws Exception {
        return module().getServiceBundle().getDataService();
    }

    /**
     * The main window, built as Main builds it: its layouts with their controllers, the cached
     * scenes and popups, the server listeners, the on-screen keyboard, shown on the main stage.
     */
    public static synchronized MainController mainController() throws Exception {
        if (mainController == null) {
            ApplicationModule module = module();
            CountDownLatch started = new CountDownLatch(1);
            // Platform.startup may run only once per JVM; the null check under the lock keeps it
            // to one call.
            Platform.startup(started::countDown);
            started.await(30, TimeUnit.SECONDS);
            // The window is built on the JavaFX thread, where a Stage must be created.
            mainController = fx(() -> {
                Main main = new Main();
                set(null, "instance", main);
                set(main, "applicationModule", module);
                set(main, "dataService", module.getServiceBundle().getDataService());
                main.setVirtualKeyboard(new SingletonSupplier<>(new FxVirtualKeyboard.FxKeyboardSupplier(
                        module.getSettingsFacade().getVirtualKeyboardScale(), Locale.getDefault())));
                Stage stage = new Stage();
                set(main, "mainStage", stage);
                set(main, "primaryScreenBounds", new Rectangle(0, 0, 1280, 800));
                SceneHolder.Holder holder = SceneHolder.getScene(Main.class.getResource("main_layout.fxml"));
                // getScene returns null for a layout that fails to load; the reports layout is
                // checked too, because the dialogs cached below need it.
                if (holder == null || SceneHolder.getScene(DialogFactory.REPORTS_PATH) == null) {
                    throw new IllegalStateException("the main window's layouts do not load");
                }
                set(main, "mainScene", holder.getScene());
                set(main, "mainController", holder.getController());
                PopupsFactory.getInstance().cacheAllDialogues();
                // The terminal counts as master when its HTTP configuration is local.
                SettingsStorage.getInstance().setMaster(module.getServiceHttpConfiguration().isLocal());
                Method setupServerListeners = Main.class.getDeclaredMethod("setupServerListeners");
                setupServerListeners.setAccessible(true);
                setupServerListeners.invoke(main);
                stage.setScene(holder.getScene());
                stage.show();
                // Nothing fires the scene change here, so the keyboard opener is called by hand
                // with the new scene.
                module.getKeyboardOpener().get().changed(null, null, holder.getScene());
                return (MainController) holder.getController();
            });
        }
        return mainController;
    }

    /**
     * Every action asks for a PIN, as a manager sets it in Settings → Security (a fresh database
     * asks for none, so orders and bills would carry no waiter).
     */
    public static void askPinForEveryAction() throws Exception {
        SecuritySettingsStorage security = dataService().getSecuritySettingsStorage();
        // Every tab in the map is switched to asking, whatever it was before.
        security.getPinProtectedTabs().replaceAll((action, asked) -> true);
        dataService().saveSecuritySettingsStorage(security);
    }

    /**
     * Runs the call on the JavaFX thread and waits for it.
     */
    public static <T> T fx(Callable<T> call) throws Exception {
        // An exception from call reaches the caller wrapped in ExecutionException. After 60 s a
        // TimeoutException is thrown, and the task is not cancelled.
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(60, TimeUnit.SECONDS);
    }

    /**
     * Pass a null main for static fields.
     */
    private static void set(Main main, String field, Object value) throws ReflectiveOperationException {
        Field declared = Main.class.getDeclaredField(field);
        declared.setAccessible(true);
        declared.set(main, value);
    }
}
