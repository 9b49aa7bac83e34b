package com.zaldevik.fx.app.view;

import com.zaldevik.bl.beans.BillStatus;
import com.zaldevik.bl.beans.SecuritySettingsStorage;
import com.zaldevik.bl.beans.Item;
import com.zaldevik.bl.beans.Order;
import com.zaldevik.bl.beans.ProductMenuItem;
import com.zaldevik.bl.beans.Ticket;
import com.zaldevik.bl.beans.TicketStatus;
import com.zaldevik.bl.beans.User;
import com.zaldevik.bl.beans.UserTimeSheet;
import com.zaldevik.bl.beans.data.GetOrdersByPeriodRequest;
import com.zaldevik.bl.beans.printing.PrintDocumentType;
import com.zaldevik.bl.beans.printing.PrintTarget;
import com.zaldevik.bl.beans.printing.PrinterReference;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.MainController;
import com.zaldevik.fx.app.RunningPos;
import com.zaldevik.fx.app.SceneHolder;
import com.zaldevik.fx.app.api.calendar.DatePicker;
import com.zaldevik.fx.app.api.reports.HolderResult;
import com.zaldevik.fx.app.api.services.SecurityService;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.view.customviews.MyHoursView;
import com.zaldevik.fx.app.view.customviews.MyReportView;
import com.zaldevik.fx.app.view.customviews.listitemviews.ListCellClocksView;
import com.zaldevik.fx.app.view.dialogs.DialogCallback;
import com.zaldevik.fx.app.view.dialogs.DialogFactory;
import com.zaldevik.fx.app.view.dialogs.popups.ManualHoursPopupController;
import com.zaldevik.fx.app.view.dialogs.popups.NumpadPopupController;
import com.zaldevik.fx.app.view.dialogs.popups.PopupHolder;
import com.zaldevik.fx.app.view.dialogs.popups.PopupsFactory;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Tickets, Hours and Reports tabs of the running terminal (RunningPos), driven through their
 * handlers and popups as the buttons drive them, on bills, users and time sheets the tests make.
 * A manager and a waiter exist and Settings, Security asks for a PIN on Void and Undo; a printer
 * reference for bills and reports names a printer this machine lacks, so each print request
 * fails and is reported.
 */
class TicketsClocksReportsTest {

    /**
     * Seeded with the clock so bill numbers differ from bills stored in earlier runs; each bill
     * takes the next number.
     */
    private static final AtomicLong BILLS = new AtomicLong(System.currentTimeMillis());
    private static DataService data;
    private static MainController main;
    private static User manager;
    private static User waiter;
    private static PrinterReference printer;
    private static TreeMap<String, Boolean> pinProtected;

    @BeforeAll
    static void startTheTerminal() throws Exception {
        data = RunningPos.dataService();
        main = RunningPos.mainController();
        manager = user(880101, "Mia", "Manager", 8641, true);
        waiter = user(880102, "Walt", "User", 8642, false);
        // The target names a printer this machine lacks, so every bill or report print fails and
        // opens the print error dialog.
        printer = new PrinterReference("Missing printer", null,
                Arrays.asList(PrintDocumentType.BILL, PrintDocumentType.REPORT, PrintDocumentType.MULTI_REPORT),
                new PrintTarget(Main.getDeviceId(), "no such printer"), null);
        data.putPrinterReference(printer);
        // The TreeMap copies the map before the puts below change it, so the AfterAll restores the
        // settings as they were.
        pinProtected = new TreeMap<>(data.getSecuritySettingsStorage().getPinProtectedTabs());
        SecuritySettingsStorage security = data.getSecuritySettingsStorage();
        security.getPinProtectedTabs().put(SecurityService.ACTION_TICKETS_VOID, true);
        security.getPinProtectedTabs().put(SecurityService.ACTION_TICKETS_UNDO_BILL, true);
        data.saveSecuritySettingsStorage(security);
    }

    /** Popups hide themselves when their window lacks the focus (a closed dialog may have kept it). */
    @BeforeEach
    void focusTheMainWindow() throws Exception {
        RunningPos.fx(() -> { Main.getInstance().getMainStage().requestFocus(); return null; });
    }

    @AfterAll
    static void restoreThePrintersAndSecurity() throws Exception {
        data.removePrinterReference(printer);
        SecuritySettingsStorage security = data.getSecuritySettingsStorage();
        security.setPinProtectedTabs(pinProtected);
        data.saveSecuritySettingsStorage(security);
    }

    @Test
    void todaysBillsVoidWithAManagerPinAndUndoOntoAFreeTable() throws Exception {
        TicketsTabController tickets = main.getTicketsTab().getController();
        Order voided = bill(waiter, 2, 1250);
        Order undone = bill(waiter, 3, 2500);
        TableView<Order> orders = get(tickets, "orders_table");
        RunningPos.fx(() -> { tickets.update(); return null; });
        await(() -> find(orders, voided) != null && find(orders, undone) != null);

        select(orders, voided);
        press(tickets, "voidBtnPressed");
        // The waiter's PIN is refused for a void; the error popup is hidden so the next check sees
        // only the manager's try.
        typePin(waiter);
        assertTrue(RunningPos.fx(() -> ((Popup) get(tickets, "accessErrorPopup")).isShowing()));
        RunningPos.fx(() -> { ((Popup) get(tickets, "accessErrorPopup")).hide(); return null; });
        press(tickets, "voidBtnPressed");
        typePin(manager);
        Order stored = stored(voided);
        assertEquals(BillStatus.RESOLVED_VOID, stored.getBill_status());
        // A void records the manager who approved it as the bill's waiter.
        assertEquals(manager.getNumericId(), stored.getWaiter_id());

        // Wait until the other bill is listed again before selecting it.
        await(() -> find(orders, undone) != null);
        select(orders, undone);
        press(tickets, "undoBtnPressed");
        // Undo accepts the waiter's PIN, unlike the void above.
        typePin(waiter);
        // The table picker is answered with table 97, which must be free for the bill to reopen
        // there.
        answer(tickets, "tableSelectionCallback", 97);
        assertEquals(BillStatus.UNDO, stored(undone).getBill_status());
        Order reopened = data.getOrderByTable(97);
        assertEquals(BillStatus.LIVE, reopened.getBill_status());
        assertEquals(2500, reopened.getTotal(SettingsStorage.getInstance()));
        // The reopened bill is deleted so table 97 is free again on the next run.
        data.deleteBillDocument(reopened.getBill_number());
    }

    @Test
    void historyListsTheDateRangeExportsItAndReprintsABill(@TempDir Path home) throws Exception {
        TicketsTabController tickets = main.getTicketsTab().getController();
        Order paid = bill(waiter, 4, 3700);
        TableView<Order> orders = get(tickets, "orders_table");
        press(tickets, "historyBtnPressed");
        RunningPos.fx(() -> {
            ((DatePicker) get(tickets, "dp_date_start")).setSelectedDate(new Date());
            ((DatePicker) get(tickets, "dp_date_end")).setSelectedDate(new Date());
            return null;
        });
        press(tickets, "queryByDate");
        await(() -> find(orders, paid) != null);

        String userHome = System.getProperty("user.home");
        // The export writes under user.home, so it is pointed at the temp folder and restored in
        // finally.
        System.setProperty("user.home", home.toString());
        try {
            press(tickets, "exportBtnPressed");
            await(() -> get(tickets, "confirmPopup") != null && ((Popup) get(tickets, "confirmPopup")).isShowing());
            RunningPos.fx(() -> { ((Popup) get(tickets, "confirmPopup")).hide(); return null; });
            File folder = home.resolve("Desktop/Reports").toFile();
            // The temp folder is new for this test, so the only file in it is this export.
            try (HSSFWorkbook workbook = new HSSFWorkbook(folder.listFiles()[0].toURI().toURL().openStream())) {
                Sheet sheet = workbook.getSheetAt(0);
                Row row = null;
                for (Row candidate : sheet) {
                    // Row 0 is the header; the last row with the bill's short number is kept.
                    if (candidate.getRowNum() > 0 && candidate.getCell(0).getNumericCellValue() == paid.getUserFriendlyNumber()) {
                        row = candidate;
                    }
                }
                assertNotNull(row);
                // The 3700-cent bill shows as 37.0, the table as 4 and the waiter by name.
                assertEquals(37.0, row.getCell(2).getNumericCellValue());
                assertEquals(4.0, row.getCell(7).getNumericCellValue());
                assertEquals("Walt", row.getCell(9).getStringCellValue());
            }
        } finally {
            System.setProperty("user.home", userHome);
        }

        select(orders, paid);
        assertPrintFailureReported(() -> press(tickets, "printBtnPressed"));
        // Back to today's list for the tests that follow.
        press(tickets, "todayBtnPressed");
    }

    @Test
    void cashDrawerOpensOnlyForAPinWhoseUserHasTheRight() throws Exception {
        TicketsTabController tickets = main.getTicketsTab().getController();
        // The waiter cannot open the cash drawer, so the access error shows.
        press(tickets, "openCashDrawer");
        typePin(waiter);
        assertTrue(RunningPos.fx(() -> ((Popup) get(tickets, "accessErrorPopup")).isShowing()));
        RunningPos.fx(() -> { ((Popup) get(tickets, "accessErrorPopup")).hide(); return null; });
        // The drawer is named only for the manager's try and cleared right after.
        SettingsStorage.getInstance().setCashDrawerName(printer.getName());
        press(tickets, "openCashDrawer");
        typePin(manager);
        SettingsStorage.getInstance().setCashDrawerName(null);
        // Neither popup showing means the manager's PIN was accepted.
        assertFalse(RunningPos.fx(() -> ((Popup) get(tickets, "passwordPopup")).isShowing()));
        assertFalse(RunningPos.fx(() -> ((Popup) get(tickets, "accessErrorPopup")).isShowing()));
    }

    @Test
    void clockInAndOutWithAPinAndTheTopBarCounterFollows() throws Exception {
        ClocksTabController clocks = clocks();
        // A new user has no earlier time sheets, so get(0) is the one this test makes.
        User cook = user(880104, "Carl", "User", 8644, false);
        Label counter = RunningPos.fx(() -> (Label) Main.getInstance().getMainStage().getScene().lookup("#live_user_label"));
        // Other users may be clocked in already, so the counter is checked against this start
        // value.
        int before = data.getClockedUsersCount();

        clockInOrOut(clocks, cook);
        assertTrue(data.getUserTimeSheets(cook.getNumericId()).get(0).getIsClockedIn());
        await(() -> counter.getText().equals(String.valueOf(before + 1)));

        clockInOrOut(clocks, cook);
        // Clocking out may be stored after the popup closes, so it is awaited.
        await(() -> !data.getUserTimeSheets(cook.getNumericId()).get(0).getIsClockedIn());
        await(() -> counter.getText().equals(String.valueOf(before)));
    }

    @Test
    void managerAddsHoursThatMyHoursShowsAndPrintsAndMySalesShowsTheWaitersBills() throws Exception {
        ClocksTabController clocks = clocks();
        // The cast passes one null argument, so args has length 1 and the one-parameter handler
        // matches; a bare null would make args itself null.
        press(clocks, "manHoursPressed", (Object) null);
        typePin(manager);
        ManualHoursPopupController manual = popupController("ManualHoursPopup");
        RunningPos.fx(() -> {
            ((ComboBox<String>) get(manual, "userNameBox")).getSelectionModel().select("Walt");
            ((ComboBox<Integer>) get(manual, "comboHours")).setValue(2);
            ((TextField) get(manual, "reasonNumb")).setText("forgot to clock in");
            return null;
        });
        press(manual, "applyModification");
        answer(clocks, "manHoursPopupCallback", null);
        UserTimeSheet added = data.getUserTimeSheets(waiter.getNumericId()).stream()
                .filter(sheet -> "forgot to clock in".equals(sheet.getModifiedReason())).findFirst().orElseThrow();
        // Two hours: 2 × 3_600_000 ms = 7_200_000 ms.
        assertEquals(2 * 3_600_000L, added.getClockedOut() - added.getClockedIn());
        assertEquals("by Mia", added.getModifiedUser());

        RunningPos.fx(() -> { ((ToggleButton) get(clocks, "btn_myhours")).setSelected(true); return null; });
        typePin(waiter);
        MyHoursView myHours = get(clocks, "myHoursView");
        TableView<?> hours = get(get(myHours, "controller"), "tbl_results");
        await(() -> myHours.isVisible() && !hours.getItems().isEmpty());
        Object total = RunningPos.fx(() -> hours.getItems().get(hours.getItems().size() - 1));
        // The last row is the total: 2 h at the user cost 8 gives 16.
        assertEquals(16.0, (Double) get(total, "earned"), 0.01);
        assertPrintFailureReported(() -> press(get(myHours, "controller"), "printButtonPressed"));
        press(get(myHours, "controller"), "cancelButtonPressed");
        assertTrue(RunningPos.fx(() -> ((TableView<?>) get(clocks, "tableView")).isVisible()));

        bill(waiter, 5, 900);
        RunningPos.fx(() -> { ((ToggleButton) get(clocks, "btn_mysales")).setSelected(true); return null; });
        typePin(waiter);
        MyReportView mySales = get(clocks, "myReportView");
        TableView<HolderResult> sales = get(mySales, "report");
        await(() -> mySales.isVisible() && !sales.getItems().isEmpty());
        // At least 900, since other tests today also bill this waiter.
        assertTrue(RunningPos.fx(() -> sales.getItems().get(0).sum) >= 900);
        RunningPos.fx(() -> { ((ToggleButton) get(clocks, "btn_mysales")).setSelected(false); return null; });
    }

    @Test
    void salesSummaryForOneWaiterShowsItsTotalsAndExportsThemToXls(@TempDir Path home) throws Exception {
        ReportsTabController reports = get(main.getReportsTab(), "controller");
        // This user has only the two bills below, so the report counts 2 and sums 4000 + 1500 =
        // 5500.
        User other = user(880103, "Olga", "User", 8643, false);
        bill(other, 6, 4000);
        bill(other, 7, 1500);

        press(reports, "resetDPButtonPressed", (Object) null);
        press(reports, "userFiltButtonPressed", (Object) null);
        // A mutable list, as the filter dialog hands over.
        answer(reports, "filterUsersCallback", new ArrayList<>(List.of(other)));
        assertTrue(RunningPos.fx(() -> ((CheckBox) get(reports, "chk_user")).isSelected()));
        press(reports, "salesSumButtonPressed", (Object) null);
        await(() -> ((Label) get(reports, "lbl_header_bills")).getText().endsWith(" 2"));
        TableView<HolderResult> results = get(reports, "tbl_results");
        assertEquals(5500, RunningPos.fx(() -> results.getItems().get(0).sum));

        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            press(reports, "exportButtonPressed");
            answer(reports, "messageCallback", 0);
        } finally {
            System.setProperty("user.home", userHome);
        }
        File[] files = home.resolve("Desktop/Reports").toFile().listFiles();
        try (HSSFWorkbook workbook = new HSSFWorkbook(files[0].toURI().toURL().openStream())) {
            Sheet sheet = workbook.getSheetAt(0);
            assertEquals(RunningPos.fx(() -> ((Label) get(reports, "lbl_header_bills")).getText()),
                    sheet.getRow(7).getCell(0).getStringCellValue());
            assertEquals(RunningPos.fx(() -> results.getItems().get(0).name), sheet.getRow(11).getCell(0).getStringCellValue());
        }

        press(reports, "hourFiltButtonPressed");
        answer(reports, "hoursCallback", List.of(22, 0, 21, 0));   // past midnight: every hour
        // Cleared so the wait below sees the new run's header, not the previous " 2".
        RunningPos.fx(() -> { ((Label) get(reports, "lbl_header_bills")).setText(""); return null; });
        press(reports, "salesSumButtonPressed", (Object) null);
        await(() -> ((Label) get(reports, "lbl_header_bills")).getText().endsWith(" 2"));
        // The hour and user filters are cleared so the other reports tests see every bill.
        press(reports, "hourFiltButtonPressed");
        answer(reports, "hoursCallback", List.of(0, 0, 0, 0));
        press(reports, "userFiltButtonPressed", (Object) null);
        answer(reports, "filterUsersCallback", new ArrayList<User>());
    }

    @Test
    void everyReportRunsViewsAndPrintsAndCheckedReportsPrintAsOneJob() throws Exception {
        ReportsTabController reports = get(main.getReportsTab(), "controller");
        press(reports, "resetDPButtonPressed", (Object) null);
        for (String report : List.of("salesSumButtonPressed", "salesDetButtonPressed", "salesDetPercButtonPressed",
                "voidButtonPressed", "discountButtonPressed", "nonpayButtonPressed", "paymentMethodsButtonPressed",
                "taxReportButtonPressed", "hoursButtonPressed", "grossProfitButtonClicked")) {
            press(reports, report, (Object) null);
            // Each report is awaited until its builder exists and its table has columns.
            await(() -> get(reports, "reportBuilder") != null && !((TableView<?>) get(reports, "tbl_results")).getColumns().isEmpty());
        }
        assertTrue(RunningPos.fx(() -> ((Label) get(reports, "lbl_header_reptype")).getText().endsWith("Gross profit")));

        press(reports, "viewButtonPressed");
        assertEquals(RunningPos.fx(() -> ((Label) get(reports, "lbl_header_reptype")).getText()),
                RunningPos.fx(() -> ((Label) ((VBox) Main.getInstance().getMainStage().getScene()
                        .lookup("#hld_info")).getChildren().get(2)).getText()));
        press(SceneHolder.getScene(DialogFactory.REPORTS_PATH).getController(), "closeButtonPressed");
        // Closing the report view puts the main window's scene back.
        assertEquals(Main.getInstance().getMainStage().getScene(), RunningPos.fx(() -> main.getTicketsTab().getScene()));
        assertPrintFailureReported(() -> press(reports, "printButtonPressed"));

        RunningPos.fx(() -> {
            ((CheckBox) get(reports, "cbSalesSumm")).setSelected(true);
            ((CheckBox) get(reports, "cbTaxReport")).setSelected(true);
            return null;
        });
        // setSelected fires no action event, so the check handler is called by hand.
        press(reports, "onCheck");
        assertPrintFailureReported(() -> press(reports, "multiReportPressed"));
    }

    // ---- the test's data

    private static User user(long id, String name, String role, int pin, boolean cashDrawer) throws Exception {
        User user = new User();
        user.setNumericId(id);
        user.setName(name);
        user.setRole(role);
        user.setPin(pin);
        user.setUserCost(8);
        user.setCanOpenCashDrawer(cashDrawer);
        data.saveUserCard(user);
        return user;
    }

    /** A bill paid now at the table, one ticket of soup at the given price (tax included, 6 %). */
    private static Order bill(User waiter, int table, int cents) throws Exception {
        ProductMenuItem soup = new ProductMenuItem();
        soup.setName("Soup");
        soup.setPrice(cents);
        soup.setVat(6.0);
        Item item = new Item();
        item.setItem(soup);
        item.setQuantity(1);
        Ticket ticket = new Ticket();
        ticket.setItems(new ArrayList<>(List.of(item)));
        ticket.setTicketStatus(TicketStatus.SENDED);
        Order order = new Order();
        order.setBill_number(BILLS.incrementAndGet());
        // The short number is the last six digits, e.g. bill 1_700_000_123_456 gives 123_456; the
        // export is searched by it.
        order.setUserFriendlyNumber(order.getBill_number() % 1_000_000);
        order.setTable(table, null);
        order.setWaiter_id(waiter.getNumericId(), null);
        order.setTickets(new ArrayList<>(List.of(ticket)), null);
        order.setBill_status(BillStatus.RESOLVED_PAID, null);
        order.setCreation_time(System.currentTimeMillis());
        order.setLast_update_time(System.currentTimeMillis());
        data.sendOrder(order);
        return order;
    }

    private static Order stored(Order order) throws Exception {
        long now = System.currentTimeMillis();
        // One day either side of now finds the bill without knowing its exact times.
        return data.getOrdersByPeriod(new GetOrdersByPeriodRequest(now - 86_400_000L, now + 86_400_000L)).stream()
                .filter(o -> o.getBill_number() == order.getBill_number()).findFirst().orElseThrow();
    }

    // ---- driving the window as its buttons and popups do

    private ClocksTabController clocks() throws Exception {
        TabPane tabs = get(main, "mainTabPane");
        // Tab index 4 must stay the Hours tab.
        return get(tabs.getTabs().get(4).getContent(), "controller");
    }

    /** Presses the user's row in the Hours list and types the PIN the popup asks for. */
    private void clockInOrOut(ClocksTabController clocks, User user) throws Exception {
        TableView<ListCellClocksView.ClocksItem> list = get(clocks, "tableView");
        press(clocks, "update");
        // the list reloads in the background: wait until it shows the user as clocked in or out as stored
        boolean clockedIn = data.getUserTimeSheets(user.getNumericId()).stream().anyMatch(UserTimeSheet::getIsClockedIn);
        await(() -> list.getItems().stream().anyMatch(item -> item.getUser().getNumericId() == user.getNumericId()
                && clockedIn == (item.getTimeSheets() != null && !item.getTimeSheets().isEmpty()
                        && item.getTimeSheets().get(item.getTimeSheets().size() - 1).getIsClockedIn())));
        RunningPos.fx(() -> {
            list.getSelectionModel().select(list.getItems().stream()
                    .filter(item -> item.getUser().getNumericId() == user.getNumericId()).findFirst().orElseThrow());
            // The click handler is given a null event, so it must not read the event.
            list.getOnMouseClicked().handle(null);
            return null;
        });
        typePin(user);
        await(() -> !((Popup) get(clocks, "passwordPopup")).isShowing());
    }

    private static Order find(TableView<Order> orders, Order order) {
        return orders.getItems() == null ? null : orders.getItems().stream()
                .filter(o -> o.getBill_number() == order.getBill_number()).findFirst().orElse(null);
    }

    private static void select(TableView<Order> orders, Order order) throws Exception {
        RunningPos.fx(() -> { orders.getSelectionModel().select(find(orders, order)); return null; });
    }

    /** Types the user's PIN on the password numpad that is showing; four digits submit it. */
    private void typePin(User user) throws Exception {
        NumpadPopupController numpad = popupController("PasswordNumpadPopup");
        RunningPos.fx(() -> {
            for (char digit : String.valueOf(user.getPin()).toCharArray()) {
                numpad.appendValue(String.valueOf(digit));
            }
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    private <T> T popupController(String name) throws Exception {
        Map<String, PopupHolder> cache = get(PopupsFactory.getInstance(), "popupsCache");
        // The key is the popup's FXML path; the popup must have been opened once to be cached.
        return (T) cache.get("/com/zaldevik/fx/app/view/dialogs/popups/" + name + ".fxml").getPopupController();
    }

    /** Runs a print button and waits for the error dialog the failed print opens, then closes it. */
    private static void assertPrintFailureReported(Callable<?> printButton) throws Exception {
        printButton.call();
        await(() -> Window.getWindows().stream().anyMatch(w -> w instanceof Stage s && "print.error.title".equals(s.getTitle())));
        RunningPos.fx(() -> {
            // The window list is copied because closing a stage changes it.
            new ArrayList<>(Window.getWindows()).stream()
                    .filter(w -> w instanceof Stage s && "print.error.title".equals(s.getTitle()))
                    .forEach(w -> ((Stage) w).close());
            // Focus goes back to the main window so its popups stay shown.
            Main.getInstance().getMainStage().requestFocus();
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    private void answer(Object controller, String callback, Object value) throws Exception {
        RunningPos.fx(() -> { ((DialogCallback<Object>) get(controller, callback)).onInputFinish(value); return null; });
    }

    private static Void press(Object controller, String handler, Object... args) throws Exception {
        for (Method method : controller.getClass().getDeclaredMethods()) {
            // Only methods declared on the controller's own class are searched, and the first with
            // that name and argument count is taken.
            if (method.getName().equals(handler) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return RunningPos.fx(() -> { method.invoke(controller, args); return null; });
            }
        }
        throw new NoSuchMethodException(handler);
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(Object target, String name) throws Exception {
        // Walks up the superclasses, so fields declared in a parent class are found too.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Waits (up to 30 s) until the condition holds on the JavaFX thread. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls every 100 ms on the JavaFX thread until the 30 s limit.
        long end = System.currentTimeMillis() + 30_000;
        while (!RunningPos.fx(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(100);
        }
    }
}
