package com.zaldevik.fx.app.initialization;

import com.zaldevik.bl.beans.User;
import com.zaldevik.bl.http.HttpMethod;
import com.zaldevik.bl.http.endpoints.ImmutableHttpEndpoint;
import com.zaldevik.bl.security.keys.JksKeyStoreGenerator;
import com.zaldevik.bl.security.keys.RsaKeyPairGenerator;
import com.zaldevik.bl.security.keys.X509CertificateGenerator;
import com.zaldevik.bl.service.cloud.CloudService;
import com.zaldevik.bl.service.events.stream.LocalServiceEventStream;
import com.zaldevik.bl.service.exception.DeviceLimitExceededException;
import com.zaldevik.bl.service.http.client.ServiceHttpClient;
import com.zaldevik.bl.service.http.client.ServiceHttpClientFactory;
import com.zaldevik.bl.service.http.server.ServiceHttpServer;
import com.zaldevik.bl.service.http.server.functions.ServerFunctionRepositoryFactory;
import com.zaldevik.bl.service.http.server.jetty.JettyServiceHttpServerFactory;
import com.zaldevik.bl.beans.data.PaymentMethodUpdateRequest;
import com.zaldevik.bl.security.dbname.HashingDatabaseNameResolver;
import com.zaldevik.bl.security.hashing.HashingAlgorithms;
import com.zaldevik.bl.serialization.Serialization;
import com.zaldevik.bl.serialization.json.JsonSerialization;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.discovery.ServerEndpointSerialization;
import com.zaldevik.bl.service.discovery.beans.ServerEndpoint;
import com.zaldevik.bl.service.discovery.serialization.GzipServerEndpointSerialization;
import com.zaldevik.bl.service.discovery.udp.BroadcastingUdpAdvertiser;
import com.zaldevik.bl.service.discovery.udp.UdpEndpointIterator;
import com.zaldevik.bl.service.http.client.okhttp.OkHttpDriverFactory;
import com.zaldevik.bl.util.reflect.Stub;
import com.zaldevik.bl.util.time.TimeProvider;
import com.zaldevik.cloud.http.endpoints.HardcodedCloudServiceEndpoints;
import com.zaldevik.fx.app.ConnectivityIndicator;
import com.zaldevik.fx.app.DeviceLimitExceededInterface;
import com.zaldevik.fx.app.ReconnectionInterface;
import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.SceneHolder;
import com.zaldevik.fx.app.view.ClocksTabView;
import com.zaldevik.fx.app.view.ProductsTabView;
import com.zaldevik.fx.app.view.ReportsTabView;
import com.zaldevik.fx.app.view.TablesTabView;
import com.zaldevik.fx.app.view.TicketsTabView;
import com.zaldevik.fx.app.view.dialogs.DialogFactory;
import com.zaldevik.fx.app.view.dialogs.popups.PopupsFactory;
import com.zaldevik.fx.app.view.settings.SettingsTabView;
import com.zaldevik.fx.app.controls.keyboard.VirtualKeyboard;
import com.zaldevik.fx.app.settings.initialization.InitializationSettings;
import com.zaldevik.bl.util.suppliers.StubSupplier;
import com.google.common.util.concurrent.MoreExecutors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Rectangle;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.TabPane;
import javafx.stage.Stage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A terminal started as Main starts it, without the window, in a namespace where discovery finds no
 * master: it becomes the standalone master (login server, CouchDB stand-in, HTTPS service) and
 * reaches its own data over HTTPS.
 */
class StandaloneMasterTest {

    private static ApplicationModule module;

    @BeforeAll
    static void startAsStandaloneMaster(@TempDir Path keys) throws Exception {
        Serialization serialization = new JsonSerialization();
        InitializationSettings settings;
        try (InputStream in = StandaloneMasterTest.class.getResourceAsStream("/com/zaldevik/fx/app/fxapp.json")) {
            settings = serialization.deserialize(in, InitializationSettings.class);
        }
        String port = System.getProperty("couch.port", System.getenv().getOrDefault("COUCH_PORT", "5984"));
        settings = settings.override(serialization.deserialize("{\"security\":{\"keysDir\":\"" + keys
                + "\"},\"couch\":{\"port\":" + port + "},\"discovery\":{\"timeout\":1}}", InitializationSettings.class));

        ServerEndpointSerialization endpointSerialization = new GzipServerEndpointSerialization(serialization);
        Iterable<ServerEndpoint> serverEndpoints = UdpEndpointIterator.iterable(InetAddress.getByName("0.0.0.0"),
                settings.getDiscoverySettings().getBroadcastPort(), endpointSerialization, TimeProvider.SYSTEM,
                settings.getDiscoverySettings().getTimeout(), settings.getDiscoverySettings().getTimeUnit());
        InitializationDialogs dialogs = (InitializationDialogs) Proxy.newProxyInstance(StandaloneMasterTest.class.getClassLoader(),
                new Class<?>[]{InitializationDialogs.class},
                (proxy, method, args) -> method.getName().equals("requestSetAsServer")
                        ? Boolean.TRUE : method.invoke(Stub.of(InitializationDialogs.class), args));
        String email = "master" + System.nanoTime() + "@example.com";

        module = new ApplicationInitializationFactoryImpl(settings, TimeProvider.SYSTEM,
                new OkHttpDriverFactory(true), serialization, new HardcodedCloudServiceEndpoints(),
                () -> new Credentials(email, "secret"), new StubSupplier<>(VirtualKeyboard.class),
                Stub.of(ReconnectionInterface.class), Stub.of(DeviceLimitExceededInterface.class),
                Stub.of(ConnectivityIndicator.class), dialogs, Executors.newCachedThreadPool(), ResManager.getInstance(),
                serverEndpoints, new BroadcastingUdpAdvertiser(settings.getDiscoverySettings().getBroadcastPort(), endpointSerialization),
                MoreExecutors.listeningDecorator(Executors.newCachedThreadPool()),
                new HashingDatabaseNameResolver(HashingAlgorithms.FNV_1A)).newInitialization().get();
    }

    @Test
    void dataTravelsOverHttpsAndChangesComeBackThroughTheStream() throws Exception {
        assertTrue(module.getServiceHttpConfiguration().isLocal());
        DataService dataService = module.getServiceBundle().getDataService();

        BlockingQueue<User> changes = new LinkedBlockingQueue<>();
        module.getServiceBundle().getEventStream().addListener(User.class, event -> changes.add(event.getContent()), Runnable::run);

        User user = new User();
        user.setName("Anna");
        user.setPin(4321);
        dataService.saveUserCard(user);
        assertTrue(dataService.getLiveUsers().stream().anyMatch(u -> "Anna".equals(u.getName()) && u.getPin() == 4321));

        User changed = changes.poll(10, TimeUnit.SECONDS);
        assertNotNull(changed, "the change reaches the client through /stream");
        assertEquals("Anna", changed.getName());

        ServiceException error = assertThrows(ServiceException.class,
                () -> dataService.updatePaymentMethod(new PaymentMethodUpdateRequest("no such method", null)));
        assertTrue(error.getMessage().contains("no such method"), error.getMessage());
    }

    /**
     * Builds the main window as Main does once initialization succeeds: every layout it loads, with
     * its controller, then the cached scenes and popups.
     */
    @Test
    void mainWindowLayoutsLoadWithTheirControllers() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        Platform.startup(started::countDown);
        assertTrue(started.await(30, TimeUnit.SECONDS));

        FutureTask<SceneHolder.Holder> mainWindow = new FutureTask<>(() -> {
            Main main = new Main();
            set(null, "instance", main);
            set(main, "applicationModule", module);
            set(main, "dataService", module.getServiceBundle().getDataService());
            set(main, "mainStage", new Stage());
            set(main, "primaryScreenBounds", new Rectangle(0, 0, 1280, 800));
            SceneHolder.Holder holder = SceneHolder.getScene(Main.class.getResource("main_layout.fxml"));
            assertNotNull(SceneHolder.getScene(DialogFactory.REPORTS_PATH));
            PopupsFactory.getInstance().cacheAllDialogues();
            return holder;
        });
        Platform.runLater(mainWindow);
        SceneHolder.Holder holder = mainWindow.get(60, TimeUnit.SECONDS);

        assertNotNull(holder, "main_layout.fxml and the layouts of its tabs load");
        TabPane tabs = (TabPane) holder.getScene().lookup("#mainTabPane");
        assertEquals(Arrays.asList(TablesTabView.class, ProductsTabView.class, TicketsTabView.class, ReportsTabView.class,
                ClocksTabView.class, SettingsTabView.class), tabs.getTabs().stream().map(tab -> tab.getContent().getClass()).collect(Collectors.toList()));
    }

    private static void set(Main main, String field, Object value) throws ReflectiveOperationException {
        Field declared = Main.class.getDeclaredField(field);
        declared.setAccessible(true);
        declared.set(main, value);
    }

    @Test
    void certificateBeyondMaxClientsIsRefused() throws Exception {
        Serialization serialization = new JsonSerialization();
        KeyStore server = newKeyStore();
        DataService dataService = (DataService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{DataService.class},
                (proxy, method, args) -> method.getName().equals("getStreamingEndpoint")
                        ? new ImmutableHttpEndpoint(HttpMethod.GET, "/stream") : method.invoke(Stub.of(DataService.class), args));
        CloudService cloudService = (CloudService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{CloudService.class},
                (proxy, method, args) -> method.getName().equals("isCertificateTrusted") ? Boolean.TRUE : method.invoke(Stub.of(CloudService.class), args));
        ServiceHttpServer httpServer = new JettyServiceHttpServerFactory(ServerFunctionRepositoryFactory.newReflectingRepository(dataService),
                new LocalServiceEventStream(), dataService.getStreamingEndpoint(), serialization, "127.0.0.1", 16133,
                server, server, TimeProvider.SYSTEM, cloudService, 1).newServer();
        httpServer.start();
        try {
            ServiceHttpClient first = newClient(server, serialization);
            ServiceHttpClient second = newClient(server, serialization);

            assertNotNull(first.openStream(5, TimeUnit.SECONDS));
            assertThrows(DeviceLimitExceededException.class, () -> second.openStream(5, TimeUnit.SECONDS));
        } finally {
            httpServer.shutdown();
        }
    }

    private static ServiceHttpClient newClient(KeyStore server, Serialization serialization) throws Exception {
        KeyStore client = newKeyStore();
        client.setCertificateEntry("server", server.getCertificate("terminal"));
        return new ServiceHttpClientFactory("https://127.0.0.1:16133", new OkHttpDriverFactory(true), client, client,
                serialization, TimeProvider.SYSTEM).newClient();
    }

    private static KeyStore newKeyStore() throws Exception {
        return new JksKeyStoreGenerator(new X509CertificateGenerator(), new RsaKeyPairGenerator()).newStore("terminal", new char[0]);
    }
}
