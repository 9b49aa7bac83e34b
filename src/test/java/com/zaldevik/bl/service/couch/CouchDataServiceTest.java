package com.zaldevik.bl.service.couch;

import com.zaldevik.bl.beans.BillStatus;
import com.zaldevik.bl.beans.CouchFile;
import com.zaldevik.bl.beans.Notification;
import com.zaldevik.bl.beans.Order;
import com.zaldevik.bl.beans.User;
import com.zaldevik.bl.beans.UserTimeSheet;
import com.zaldevik.bl.beans.WaiterCall;
import com.zaldevik.bl.beans.data.GetOrdersByPeriodIteratorRequest;
import com.zaldevik.bl.beans.data.GetOrdersByPeriodPagedRequest;
import com.zaldevik.bl.beans.data.GetOrdersByPeriodRequest;
import com.zaldevik.bl.beans.data.GetOrdersCountPerDayRequest;
import com.zaldevik.bl.beans.data.PageRequest;
import com.zaldevik.bl.service.DataService;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The data jobs of orders, users, time sheets, notifications, files and waiter calls, through
 * CouchService on the CouchDB stand-in.
 */
class CouchDataServiceTest {

    /**
     * The directory and database are shared by every test in the class. Each test uses its own
     * bill numbers, tables and ids so the exact counts and lists below stay true whatever the
     * order.
     */
    @TempDir
    static File backups;
    static CouchService couch;
    static DataService data;

    @BeforeAll
    static void open() {
        couch = LocalCouch.open("data_test", backups);
        data = couch.getDataService();
    }

    /**
     * The last update time is what places an order in the period queries and per-day counts below.
     */
    private static Order order(long billNumber, int table, BillStatus status, long lastUpdate) {
        Order order = new Order();
        order.setBill_number(billNumber);
        order.setTable(table, null);
        order.setBill_status(status, null);
        order.setTickets(new ArrayList<>(), null);
        order.setLast_update_time(lastUpdate);
        return order;
    }

    @Test
    void orderSentChangedAndSentAgainIsLiveAndFoundByTable() throws Exception {
        Order order = order(101, 7, BillStatus.LIVE, System.currentTimeMillis());
        data.sendOrder(order);
        order.setRemarks(List.of("no onions"));
        // The same bill number is sent a second time. This replaces the order rather than adding
        // one, as the count of 1 for table 7 checks.
        data.sendOrder(order);
        order.setRemarks(List.of("no onions", "extra spicy"));
        data.updateOrder(order);

        assertTrue(data.getLiveOrders().stream().anyMatch(o -> o.getBill_number() == 101));
        assertEquals(List.of("no onions", "extra spicy"), data.getOrderByTable(7).getRemarks());
        assertEquals(1, data.getMultipleOrdersByTable(7).size());
        assertEquals(7, data.getOrderById(101).getTable());
    }

    @Test
    void ordersByPeriodAndCountPerDay() throws Exception {
        ZoneId zone = ZoneId.systemDefault();
        // Midnight in the system zone, so the per-day keys below match however the zone is set
        // where the test runs.
        long day1 = LocalDate.of(2020, 3, 2).atStartOfDay(zone).toInstant().toEpochMilli();
        long day2 = LocalDate.of(2020, 3, 3).atStartOfDay(zone).toInstant().toEpochMilli();
        data.sendOrder(order(201, 1, BillStatus.RESOLVED_PAID, day1 + 3_600_000));
        data.sendOrder(order(202, 2, BillStatus.RESOLVED_PAID, day1 + 7_200_000));
        data.sendOrder(order(203, 3, BillStatus.RESOLVED_VOID, day2 + 3_600_000));
        data.sendOrder(order(204, 4, BillStatus.LIVE, day2 + 7_200_000));
        // 86_399_999 ms is one millisecond short of a 24-hour day (86_400_000), so the range ends
        // at 23:59:59.999 of day2.
        long end = day2 + 86_399_999;

        // Order 204 is in range but LIVE, and is left out. Only resolved orders, paid or void,
        // come back, oldest first.
        assertEquals(List.of(201L, 202L, 203L), data.getOrdersByPeriod(new GetOrdersByPeriodRequest(day1, end))
                .stream().map(Order::getBill_number).toList());
        // As the result shows, the two numbers here skip 1 and take 2: of 201, 202, 203 the first
        // is skipped.
        assertEquals(List.of(202L, 203L), data.getOrdersByPeriodPaged(new GetOrdersByPeriodPagedRequest(day1, end, 1, 2))
                .stream().map(Order::getBill_number).toList());
        // From day2 only 203 is resolved; 204 is LIVE, so the iterator ends after one order.
        Iterator<Order> iterator = data.getOrdersByPeriodIterator(new GetOrdersByPeriodIteratorRequest(day2, end));
        assertEquals(203, iterator.next().getBill_number());
        assertFalse(iterator.hasNext());
        // Keys are each day's start in epoch millis. The void 203 counts and the live 204 does
        // not: 2 orders on day1, 1 on day2.
        assertEquals(Map.of(day1, 2, day2, 1), data.getOrdersCountPerDay(new GetOrdersCountPerDayRequest(day1, end)));
    }

    @Test
    void userFoundByPinWithTimeSheetThenSoftDeletedAndClockedOut() throws Exception {
        User user = new User();
        // Numeric id 5 becomes the document id "usr5", as checked below.
        user.setNumericId(5);
        user.setName("Anna");
        user.setRole(User.ADMIN_ROLE);
        user.setPin(4321);
        data.saveUserCard(user);
        // This is the only clocked-in sheet in the database. That makes the count below 1, and it
        // is the sheet the delete has to clock out.
        UserTimeSheet sheet = new UserTimeSheet(System.currentTimeMillis(), 0, true, 5, 12.5, "Anna");
        data.storeTimeSheet(sheet);

        // The PIN was stored as the int 4321 and is looked up as a string.
        assertEquals("Anna", data.getUserByPIN("4321").getName());
        assertEquals("usr5", data.getUserById(5).getId());
        assertEquals(List.of("Anna"), data.getAdminUsers().stream().map(User::getName).toList());
        assertEquals(List.of(sheet.getId()), data.getUserTimeSheets(5).stream().map(UserTimeSheet::getId).toList());
        assertEquals(1, data.getClockedUsersCount());

        // The delete is soft: the document stays, marked deleted. The PIN lookup and the live
        // users drop it, and its open time sheet is clocked out.
        data.deleteUser(user);

        assertNull(data.getUserByPIN("4321"));
        assertTrue(data.getUser("usr5").isDeleted());
        assertTrue(data.getLiveUsers().isEmpty());
        // get(0) is this user's sheet only because it is the sole time sheet in this database.
        assertFalse(data.getAllTimeSheets().get(0).getIsClockedIn());
    }

    @Test
    void notificationsListedAllNotDeletedAndPaged() throws Exception {
        for (int i = 1; i <= 3; i++) {
            Notification notification = new Notification();
            notification.setId(Notification.ID_PREFIX + i);
            notification.setSubject("subject " + i);
            data.createNotification(notification);
        }
        // This literal id only matches while Notification.ID_PREFIX + 2 spells "Notifications2".
        // Changing the prefix breaks the lookup.
        Notification second = data.getNotification("Notifications2");
        second.setDeleted(true);
        data.updateNotification(second);

        // All three are listed, the one marked deleted included. getNotifications below leaves it
        // out.
        assertEquals(3, data.getAllNotifications().size());
        assertEquals(List.of("subject 1", "subject 3"), data.getNotifications().stream().map(Notification::getSubject).toList());
        // Of the two not deleted, PageRequest(1, 1) gives "subject 1", so unlike the period paging
        // above it does not skip the first entry.
        assertEquals(List.of("subject 1"), data.getNotificationsPaged(new PageRequest(1, 1)).stream().map(Notification::getSubject).toList());
    }

    @Test
    void couchFileStoredReadBackAndDeleted() throws Exception {
        CouchFile file = new CouchFile();
        file.setId(CouchFile.ID_PREFIX + "logo");
        file.setMimeType("image/png");
        file.setBase64Content("iVBORw0KGgo=");
        data.createCouchFile(file);
        CouchFile stored = data.getCouchFile(file.getId());
        assertEquals("iVBORw0KGgo=", stored.getBase64Content());

        stored.setOriginalFileName("logo.png");
        data.updateCouchFile(stored);
        assertEquals("logo.png", data.getCouchFile(file.getId()).getOriginalFileName());
        data.deleteCouchFile(data.getCouchFile(file.getId()));
        assertNull(data.getCouchFile(file.getId()));
    }

    @Test
    void waiterCallSavedAndUpdated() throws Exception {
        WaiterCall call = new WaiterCall();
        call.setId("call_waiter_3");
        call.setTableNumber(3);
        call.setActive(true);
        data.saveWaiterCall(call);
        // This is a new object with the same id, not the stored copy. Saving it replaces the call
        // by id, so requestBill is kept, and the later update turns active off.
        WaiterCall again = new WaiterCall();
        again.setId("call_waiter_3");
        again.setTableNumber(3);
        again.setActive(true);
        again.setRequestBill(true);
        data.saveWaiterCall(again);
        again.setActive(false);
        data.updateWaiterCall(again);

        // Read straight through the Ektorp connector by document id.
        WaiterCall stored = couch.getEktorpCouchHelper().getDbConnector().get(WaiterCall.class, "call_waiter_3");
        assertTrue(stored.isRequestBill());
        assertFalse(stored.isActive());
    }
}
