package com.zaldevik.fx.app.view;

import com.zaldevik.bl.beans.Notification;
import com.zaldevik.bl.beans.SecuritySettingsStorage;
import com.zaldevik.bl.beans.User;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.fx.app.MainController;
import com.zaldevik.fx.app.RunningPos;
import com.zaldevik.fx.app.singleinstance.FileLockingTcpSingleInstanceService;
import com.zaldevik.fx.app.singleinstance.InstanceAlreadyRunningException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The jobs of the top bar and the main window, pressed in the running window.
 */
class TopBarJobsTest {

    private static DataService dataService;
    private static TabPane tabs;

    @BeforeAll
    static void mainWindow() throws Exception {
        MainController mainController = RunningPos.mainController();
        dataService = RunningPos.dataService();
        tabs = RunningPos.fx(() -> (TabPane) mainController.getTopBar().getScene().lookup("#mainTabPane"));
    }

    @Test
    void aNewNotificationShowsInTheNotificationsList() throws Exception {
        Ui.press(Ui.find("#notifications_button"));
        Ui.click(Ui.find("#btn_new_notification"));
        Ui.click(Ui.find("#subject_text_field"));
        Ui.type("Order milk"); // the list popup underneath gets the keys too
        Ui.click(Ui.find("#text_text_area"));
        Ui.type("Two crates, before noon");
        Ui.press("OK");

        TableView<?> list = Ui.find("#tableView");
        Ui.await(() -> RunningPos.fx(() -> list.getItems().stream().anyMatch(n -> "Order milk".equals(((Notification) n).getSubject()))));
        assertTrue(dataService.getNotifications().stream().anyMatch(n -> "Order milk".equals(n.getSubject())
                && "Two crates, before noon".equals(n.getText())));
    }

    @Test
    void reportsAskForAManagerPinAndGoBackToTablesAfterTheIdleDelay() throws Exception {
        dataService.saveUserCard(user("Admin", 5170, User.UserRole.Admin)); // an admin turns the PINs on
        dataService.saveUserCard(user("Manager", 5171, User.UserRole.Manager));
        dataService.saveUserCard(user("Waiter", 5172, User.UserRole.User));
        SecuritySettingsStorage security = dataService.getSecuritySettingsStorage();
        // The key is used as spelled here; a delay of 1 sends the reports tab back to the tables
        // tab soon after opening.
        security.getTabDelays().put("RepotsTab", 1);
        dataService.saveSecuritySettingsStorage(security);
        // Wait until the saved delay reads back before opening the tab.
        Ui.await(() -> Integer.valueOf(1).equals(dataService.getSecuritySettingsStorage().getTabDelays().get("RepotsTab")));

        RunningPos.fx(() -> {
            // Selecting the reports tab first asks for a PIN; the selection stays on tab 0 until a
            // manager's PIN is given.
            tabs.getSelectionModel().select(3);
            return null;
        });
        assertEquals(0, (int) RunningPos.fx(() -> tabs.getSelectionModel().getSelectedIndex()), "the PIN comes first");
        Ui.key("5172");
        assertEquals(0, (int) RunningPos.fx(() -> tabs.getSelectionModel().getSelectedIndex()), "a waiter's PIN does not open reports");
        Label error = Ui.find("#error_line");
        Ui.press(Ui.find("#btn_ok")); // OK after the wrong PIN checks the same digits again
        assertEquals("Wrong PIN.", RunningPos.fx(() -> error.isVisible() ? error.getText() : "no error shown"));
        // Four presses of back clear the four digits of the refused PIN.
        for (int i = 0; i < 4; i++) {
            Ui.press(Ui.find("#btn_back"));
        }
        Ui.key("5171");
        assertEquals(3, (int) RunningPos.fx(() -> tabs.getSelectionModel().getSelectedIndex()));

        // After the idle delay the window goes back to the tables tab by itself.
        Ui.await(() -> RunningPos.fx(() -> tabs.getSelectionModel().getSelectedIndex() == 0));
    }

    @Test
    void aSecondStartSignalsTheRunningOne() throws Exception {
        File lock = Files.createTempFile("singleinstance", ".port").toFile();
        CountDownLatch signalled = new CountDownLatch(1);
        // The first start holds the lock file; the latch opens when a later start signals it.
        FileLockingTcpSingleInstanceService.tryStart(Executors.newCachedThreadPool(), lock).addAdditionalStartAttemptListener(signalled::countDown);

        // A second start on the same lock file fails and signals the first.
        assertThrows(InstanceAlreadyRunningException.class, () -> FileLockingTcpSingleInstanceService.tryStart(Executors.newCachedThreadPool(), lock));
        assertTrue(signalled.await(10, TimeUnit.SECONDS));
    }

    static User user(String name, int pin, User.UserRole role) {
        User user = new User();
        // The numeric id is the PIN, so each test user needs its own PIN.
        user.setNumericId(pin);
        user.setName(name);
        user.setPin(pin);
        user.setRole(role.name());
        return user;
    }
}
