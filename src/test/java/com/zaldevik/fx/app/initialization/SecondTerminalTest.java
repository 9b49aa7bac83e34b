package com.zaldevik.fx.app.initialization;

import com.zaldevik.bl.beans.User;
import com.zaldevik.bl.serialization.json.JsonSerialization;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceBundle;
import com.zaldevik.bl.service.discovery.beans.ServerEndpoint;
import com.zaldevik.bl.service.http.security.PinCode;
import com.zaldevik.bl.util.reflect.Stub;
import com.zaldevik.bl.util.time.TimeProvider;
import com.zaldevik.fx.app.RunningPos;
import com.zaldevik.fx.app.initialization.exception.ServerEndpointNotFoundException;
import com.zaldevik.fx.app.initialization.service.ClientConfigurationInitializer;
import com.zaldevik.fx.app.initialization.update.CheckVersion;
import com.zaldevik.fx.app.initialization.update.ClientUpgradeRequired;
import com.zaldevik.fx.app.initialization.update.ServerUpgradeRequired;
import com.zaldevik.versioning.ApplicationVersion;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A second terminal beside a running master (RunningPos): it pairs by the master's PIN, signs in
 * through the master's login server and works on the master's data.
 */
class SecondTerminalTest {

    @Test
    void secondTerminalPairsByPinAndWorksOnTheMastersData() throws Exception {
        // The master that RunningPos started, at its address and port with its own certificate.
        // Discovery is handed only this endpoint.
        ServerEndpoint master = new ServerEndpoint("127.0.0.1", 16123, RunningPos.certificate());
        // The PIN is read from the master's own data service, so pairing uses whatever PIN the
        // master currently holds.
        PinCode pin = PinCode.parse(RunningPos.dataService().getServerPin(), TimeProvider.SYSTEM);

        ApplicationModule client = RunningPos.startTerminal(Files.createTempDirectory("client-keys"),
                Collections.singletonList(master), pin);
        // Not local means the terminal joined as a client rather than becoming a master of its
        // own.
        assertFalse(client.getServiceHttpConfiguration().isLocal());

        BlockingQueue<User> seenOnMaster = new LinkedBlockingQueue<>();
        // Registered before the save so the event cannot arrive unheard. Runnable::run delivers on
        // the stream's thread, hence the blocking queue.
        RunningPos.module().getServiceBundle().getEventStream()
                .addListener(User.class, event -> seenOnMaster.add(event.getContent()), Runnable::run);
        User user = new User();
        // The tests share one running master, so each uses its own id and name (2, 3, 4) to avoid
        // overwriting another test's user.
        user.setNumericId(2);
        user.setName("Bea");
        client.getServiceBundle().getDataService().saveUserCard(user);

        // Waits up to 10 s and gives null if nothing arrived.
        User seen = seenOnMaster.poll(10, TimeUnit.SECONDS);
        assertNotNull(seen, "a change made on the client reaches the master's listeners");
        assertEquals("Bea", seen.getName());
    }

    @Test
    void afterAWrongPinTheRetryWithTheRightPinJoinsTheMaster() throws Exception {
        // After two wrong PINs the flow must go through the "Try again" dialog before the right
        // PIN joins.
        assertTrue(joinAfterWrongPins(2, 3, "Cas").contains("requestRetryFindMaster"));
    }

    @Test
    void theRightPinAtTheBoxThatComesBackAfterAWrongOneJoinsTheMaster() throws Exception {
        // After one wrong PIN the right PIN joins at the returning PIN box, without the retry
        // dialog.
        assertFalse(joinAfterWrongPins(1, 4, "Dan").contains("requestRetryFindMaster"));
    }

    /** Starts a terminal whose first PINs are wrong (Close, Try again where asked), saves a user there and checks the master has it. */
    private List<String> joinAfterWrongPins(int wrongPins, int userId, String userName) throws Exception {
        ServerEndpoint master = new ServerEndpoint("127.0.0.1", 16123, RunningPos.certificate());
        PinCode right = PinCode.parse(RunningPos.dataService().getServerPin(), TimeProvider.SYSTEM);
        PinCode wrong = PinCode.parse("zzzzz-0", TimeProvider.SYSTEM);
        // Copy-on-write because dialogs may be asked from another thread while the handler streams
        // over the list.
        List<String> asked = new CopyOnWriteArrayList<>();
        InitializationDialogs answers = (InitializationDialogs) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{InitializationDialogs.class}, (proxy, method, args) -> {
                    asked.add(method.getName());
                    switch (method.getName()) {
                        // The current call is already in the list, so the first wrongPins requests
                        // get the wrong PIN. With wrongPins = 2, requests 1 and 2 are wrong and
                        // request 3 gets the right PIN.
                        case "requestPinCode": return asked.stream().filter("requestPinCode"::equals).count() > wrongPins ? right : wrong;
                        case "requestSetAsServer": return false;   // Close
                        case "requestRetryFindMaster": return true;   // Try again
                        // Every other dialog gets the stub's default answer.
                        default: return method.invoke(Stub.of(InitializationDialogs.class), args);
                    }
                });

        ApplicationModule client = RunningPos.startTerminal(Files.createTempDirectory("client-keys"),
                Collections.singletonList(master), answers);
        // The dialogs asked are the failure message, to show where joining stopped.
        assertFalse(client.getServiceHttpConfiguration().isLocal(), asked.toString());
        User user = new User();
        user.setNumericId(userId);
        user.setName(userName);
        client.getServiceBundle().getDataService().saveUserCard(user);
        // Checked on the master's store, by name, not through the client.
        assertTrue(RunningPos.dataService().getLiveUsers().stream().anyMatch(u -> userName.equals(u.getName())));
        return asked;
    }

    @Test
    void clientOnlyTerminalNeverOffersToBeTheServer() {
        // Any dialog at all fails the test.
        InitializationDialogs refusing = (InitializationDialogs) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{InitializationDialogs.class}, (proxy, method, args) -> {
                    throw new AssertionError(method.getName() + " asked");
                });
        // With the trailing true, finding no server must end in the exception without asking any
        // dialog.
        assertThrows(ServerEndpointNotFoundException.class,
                () -> new ClientConfigurationInitializer(() -> null, new JsonSerialization(), refusing, true).initialize());
    }

    @Test
    void versionMismatchAsksForTheUpgradeOfTheOlderSide() {
        ApplicationVersion version = ApplicationVersion.VERSION;
        // Only the major differs, so the comparison is decided there.
        ApplicationVersion newer = new ApplicationVersion(version.getMajor() + 1, 0, 0, 0, null);
        ApplicationVersion older = new ApplicationVersion(version.getMajor() - 1, 0, 0, 0, null);

        // A newer server asks for a client upgrade. An older server asks for a server upgrade.
        assertThrows(ClientUpgradeRequired.class, () -> new CheckVersion().accept(serverOf(newer)));
        assertThrows(ServerUpgradeRequired.class, () -> new CheckVersion().accept(serverOf(older)));
    }

    private static ServiceBundle serverOf(ApplicationVersion version) {
        // Every DataService method answers with the version. A method with another return type
        // would fail on the cast.
        DataService dataService = (DataService) Proxy.newProxyInstance(SecondTerminalTest.class.getClassLoader(),
                new Class<?>[]{DataService.class}, (proxy, method, args) -> version);
        return (ServiceBundle) Proxy.newProxyInstance(SecondTerminalTest.class.getClassLoader(),
                new Class<?>[]{ServiceBundle.class}, (proxy, method, args) ->
                        method.getName().equals("getDataService") ? dataService : method.invoke(Stub.of(ServiceBundle.class), args));
    }
}
