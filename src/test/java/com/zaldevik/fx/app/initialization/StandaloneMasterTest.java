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
import com.zaldevik.bl.serialization.Serialization;
import com.zaldevik.bl.serialization.json.JsonSerialization;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.http.client.okhttp.OkHttpDriverFactory;
import com.zaldevik.bl.util.reflect.Stub;
import com.zaldevik.bl.util.time.TimeProvider;
import com.zaldevik.fx.app.MainController;
import com.zaldevik.fx.app.RunningPos;
import com.zaldevik.fx.app.view.ClocksTabView;
import com.zaldevik.fx.app.view.ProductsTabView;
import com.zaldevik.fx.app.view.ReportsTabView;
import com.zaldevik.fx.app.view.TablesTabView;
import com.zaldevik.fx.app.view.TicketsTabView;
import com.zaldevik.fx.app.view.settings.SettingsTabView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.scene.control.TabPane;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A terminal started as Main starts it (RunningPos), in a namespace where discovery finds no master:
 * it becomes the standalone master (login server, CouchDB stand-in, HTTPS service), reaches its own
 * data over HTTPS and builds its main window.
 */
class StandaloneMasterTest {

    /**
     * One running terminal is shared by all tests in the class.
     */
    private static ApplicationModule module;

    @BeforeAll
    static void startAsStandaloneMaster() throws Exception {
        module = RunningPos.module();
    }

    @Test
    void dataTravelsOverHttpsAndChangesComeBackThroughTheStream() throws Exception {
        // Local: this terminal is its own server.
        assertTrue(module.getServiceHttpConfiguration().isLocal());
        DataService dataService = module.getServiceBundle().getDataService();

        BlockingQueue<User> changes = new LinkedBlockingQueue<>();
        // Registered before the save so the change event is not missed.
        module.getServiceBundle().getEventStream().addListener(User.class, event -> changes.add(event.getContent()), Runnable::run);

        User user = new User();
        user.setName("Anna");
        user.setPin(4321);
        dataService.saveUserCard(user);
        assertTrue(dataService.getLiveUsers().stream().anyMatch(u -> "Anna".equals(u.getName()) && u.getPin() == 4321));

        // Up to 10 s; null means the change never came back.
        User changed = changes.poll(10, TimeUnit.SECONDS);
        assertNotNull(changed, "the change reaches the client through /stream");
        assertEquals("Anna", changed.getName());

        // The server's error for an unknown payment method must come back as a ServiceException
        // that names the method.
        ServiceException error = assertThrows(ServiceException.class,
                () -> dataService.updatePaymentMethod(new PaymentMethodUpdateRequest("no such method", null)));
        assertTrue(error.getMessage().contains("no such method"), error.getMessage());
    }

    @Test
    void mainWindowLayoutsLoadWithTheirControllers() throws Exception {
        MainController mainController = RunningPos.mainController();
        // Scene lookup runs on the FX thread through RunningPos.fx.
        TabPane tabs = RunningPos.fx(() -> (TabPane) mainController.getTopBar().getScene().lookup("#mainTabPane"));

        // The tab order is part of the check.
        assertEquals(Arrays.asList(TablesTabView.class, ProductsTabView.class, TicketsTabView.class, ReportsTabView.class,
                ClocksTabView.class, SettingsTabView.class), tabs.getTabs().stream().map(tab -> tab.getContent().getClass()).collect(Collectors.toList()));
    }

    @Test
    void certificateBeyondMaxClientsIsRefused() throws Exception {
        Serialization serialization = new JsonSerialization();
        KeyStore server = newKeyStore();
        // Only the streaming endpoint is answered. The server needs it to serve /stream.
        DataService dataService = (DataService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{DataService.class},
                (proxy, method, args) -> method.getName().equals("getStreamingEndpoint")
                        ? new ImmutableHttpEndpoint(HttpMethod.GET, "/stream") : method.invoke(Stub.of(DataService.class), args));
        // Every certificate is trusted, so a refusal can only come from the client limit.
        CloudService cloudService = (CloudService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{CloudService.class},
                (proxy, method, args) -> method.getName().equals("isCertificateTrusted") ? Boolean.TRUE : method.invoke(Stub.of(CloudService.class), args));
        // Port 16133, apart from the running master's 16123. The server key store serves as both
        // key and trust store. The last argument, 1, allows a single client.
        ServiceHttpServer httpServer = new JettyServiceHttpServerFactory(ServerFunctionRepositoryFactory.newReflectingRepository(dataService),
                new LocalServiceEventStream(), dataService.getStreamingEndpoint(), serialization, "127.0.0.1", 16133,
                server, server, TimeProvider.SYSTEM, cloudService, 1).newServer();
        httpServer.start();
        try {
            // Each client gets its own new key pair, so the server sees two different
            // certificates.
            ServiceHttpClient first = newClient(server, serialization);
            ServiceHttpClient second = newClient(server, serialization);

            // The first stream is left open and keeps the only slot while the second asks.
            assertNotNull(first.openStream(5, TimeUnit.SECONDS));
            assertThrows(DeviceLimitExceededException.class, () -> second.openStream(5, TimeUnit.SECONDS));
        } finally {
            // In finally so the port is freed even when an assertion fails.
            httpServer.shutdown();
        }
    }

    private static ServiceHttpClient newClient(KeyStore server, Serialization serialization) throws Exception {
        KeyStore client = newKeyStore();
        // Trusts the server under the alias "terminal" that newKeyStore gives every store.
        client.setCertificateEntry("server", server.getCertificate("terminal"));
        return new ServiceHttpClientFactory("https://127.0.0.1:16133", new OkHttpDriverFactory(true), client, client,
                serialization, TimeProvider.SYSTEM).newClient();
    }

    private static KeyStore newKeyStore() throws Exception {
        return new JksKeyStoreGenerator(new X509CertificateGenerator(), new RsaKeyPairGenerator()).newStore("terminal", new char[0]);
    }
}
