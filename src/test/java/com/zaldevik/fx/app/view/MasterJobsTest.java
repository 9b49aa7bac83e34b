package com.zaldevik.fx.app.view;

import com.zaldevik.bl.beans.Notification;
import com.zaldevik.bl.beans.Order;
import com.zaldevik.bl.beans.WaiterCall;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.fx.app.MainController;
import com.zaldevik.fx.app.RunningPos;
import com.zaldevik.fx.app.api.time.TimeServerHandler;
import com.zaldevik.fx.app.utils.NotificationsController;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * What the master terminal does for the others: guest waiter calls, staff notifications, its clock.
 */
class MasterJobsTest {

    @Test
    void waiterCallMarksTheTableUntilItIsSelected() throws Exception {
        MainController mainController = RunningPos.mainController();
        // The tables tab must show so table 7's button exists.
        RunningPos.fx(() -> {
            mainController.displayTablesTab();
            return null;
        });
        DataService dataService = RunningPos.dataService();
        WaiterCall call = new WaiterCall();
        call.setId("call_waiter_7");
        call.setTableNumber(7);
        call.setActive(true);

        dataService.saveWaiterCall(call);

        // The call arrives as an event and marks the table with the "waiter_call" style. The order
        // records CALL_WAITER.
        Ui.await(() -> Ui.table(7).getStyleClass().contains("waiter_call"));
        assertEquals(Order.CALL_WAITER, dataService.getOrderByTable(7).getCallWaiter());

        // Selecting the table clears both the style and the order's call flag.
        Ui.press(Ui.table(7));
        Ui.await(() -> !Ui.table(7).getStyleClass().contains("waiter_call"));
        assertEquals(Order.NO_CALL, dataService.getOrderByTable(7).getCallWaiter());
    }

    @Test
    void notificationsAreCreatedListedAndDeleted() throws Exception {
        RunningPos.mainController();
        NotificationsController notifications = NotificationsController.getInstance();
        Notification notification = new Notification();
        // The id is generated before creating, so the notification is stored under it.
        notification.generateId();
        notification.setSubject("Delivery");
        notification.setText("Fresh fish at ten");

        RunningPos.fx(() -> {
            notifications.createNewNotification(notification);
            return null;
        });
        // the new notification comes back through the event stream, as on every terminal
        for (int i = 0; i < 100 && notifications.getNotifications().stream().noneMatch(n -> "Delivery".equals(n.getSubject())); i++) {
            // Up to 100 × 100 ms, about 10 s.
            Thread.sleep(100);
        }
        assertTrue(notifications.getNotifications().stream().anyMatch(n -> "Delivery".equals(n.getSubject())));

        Notification stored = notifications.getNotifications().stream().filter(n -> "Delivery".equals(n.getSubject())).findFirst().get();
        // Deletion is a flag saved by update. removeDeletedNotifications then drops it from the
        // list.
        stored.setDeleted(true);
        RunningPos.fx(() -> {
            notifications.updateNotification(stored);
            notifications.removeDeletedNotifications();
            return null;
        });
        assertFalse(notifications.getNotifications().stream().anyMatch(n -> "Delivery".equals(n.getSubject())));
    }

    @Test
    void masterServesItsClock() throws Exception {
        RunningPos.mainController();
        // TimeServerHandler serves /get_time on port 8889.
        TimeServerHandler.getInstance().startServerIfNeeded();
        try (InputStream in = new URL("http://127.0.0.1:8889/get_time").openStream()) {
            DateTime served = DateTime.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // The served time must lie within 5 s of this machine's clock.
            assertTrue(Math.abs(served.getMillis() - System.currentTimeMillis()) < 5000);
        } finally {
            // Stopped in finally so the port is released for later runs.
            TimeServerHandler.getInstance().stopServer();
        }
    }
}
