package com.zaldevik.fx.app;

import com.zaldevik.bl.beans.BillStatus;
import com.zaldevik.bl.beans.Item;
import com.zaldevik.bl.beans.Order;
import com.zaldevik.bl.beans.PaymentMethod;
import com.zaldevik.bl.beans.ProductMenuItem;
import com.zaldevik.bl.beans.RestaurantDetails;
import com.zaldevik.bl.beans.Ticket;
import com.zaldevik.bl.beans.TicketStatus;
import com.zaldevik.bl.beans.User;
import com.zaldevik.bl.beans.WaiterCall;
import com.zaldevik.bl.beans.printing.ImmutableCashDrawer;
import com.zaldevik.bl.beans.printing.MenuPrinterMapping;
import com.zaldevik.bl.beans.printing.PresetCashDrawers;
import com.zaldevik.bl.beans.printing.PrintDocumentType;
import com.zaldevik.bl.beans.printing.PrintTarget;
import com.zaldevik.bl.beans.printing.PrinterReference;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.fx.app.api.JavaOrderManager;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.view.settings.PrintingSettingsTabController;
import com.zaldevik.fx.app.view.settings.PrintingSettingsTabView;
import com.zaldevik.fx.app.view.settings.SettingsTabView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.stage.Window;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * Each document type printed from the window's own handlers, through PrintService, the event stream
 * and PrintRequestListener, to the cups-pdf queue "PDF" (.ci/run starts cupsd and adds it); the PDF
 * is found in ~/PDF of the printing user by its text (pdftotext).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PrintingTest {
    private static final String QUEUE = "PDF";
    private static final Path PDF_DIR = Path.of(System.getProperty("user.home"), "PDF");
    /**
     * nanoTime mod 1_000_000 in base 36, at most four characters. It marks this run's texts so
     * PDFs left in ~/PDF by earlier runs never match.
     */
    private static final String RUN = Long.toString(System.nanoTime() % 1_000_000, 36);

    private static MainController main;
    private static DataService data;
    /**
     * Set by start(). JUnit makes a new instance per test, so it is 0, matching every PDF, until
     * start() is called.
     */
    private long since;

    @BeforeAll
    static void startTerminal() throws Exception {
        main = RunningPos.mainController();
        data = RunningPos.dataService();
    }

    /**
     * Runs first: the first printer reference creates the printer document, and the other tests
     * add references before this one could.
     */
    @Test
    @org.junit.jupiter.api.Order(1)
    void aNewPrinterShowsInTheSettingsAndPrintsTheTestPage() throws Exception {
        // Settings is main tab 5 and printing its third sub-tab, the same indexes the error-dialog
        // test waits for.
        TabPane settingsTabs = get(get(tab(5, SettingsTabView.class), "controller"), "tabPane");
        PrintingSettingsTabController settings = ((PrintingSettingsTabView) settingsTabs.getTabs().get(2).getContent()).getController();
        start();
        // Cast to Object so varargs passes one null argument, not a null array.
        RunningPos.fx(() -> call(settings, "newItemBtnPressed", (Object) null));
        TableView<PrinterReference> table = get(settings, "tableView");
        // the first reference makes the document, whose change comes as a CREATE
        await(() -> RunningPos.fx(() -> table.getSelectionModel().getSelectedItem() != null));
        RunningPos.fx(() -> call(settings, "onTestPrinter"));
        awaitPdf("PrintHeader", "test1", "test3", "PrintFooter");
    }

    @Test
    void billAndTaxedBillPrintTheItemsTotalsAndMarketingTexts() throws Exception {
        printers(reference("Bills", QUEUE, PrintDocumentType.BILL, PrintDocumentType.TAXED_BILL));
        RestaurantDetails details = data.getRestaurantDetails();
        // as many lines as the Marketing tab edits: four header lines, five footer lines
        details.setHeaderPrintInfo(Arrays.asList("Harbour" + RUN, "", "", ""));
        details.setFooterPrintInfo(Arrays.asList("Thanks" + RUN, "", "", "", ""));
        data.saveRestaurantDetails(details);
        Order order = paidOrder(31, item("Espresso" + RUN, 250, 2), item("Cappuccino" + RUN, 320, 1));
        Object tickets = selectInTickets(order);

        start();
        RunningPos.fx(() -> call(tickets, "printBtnPressed"));
        awaitPdf("Harbour" + RUN, "2Espresso" + RUN + "5.00", "1Cappuccino" + RUN + "3.20", "6.0%8.207.740.46", "Thanks" + RUN);
        start();
        RunningPos.fx(() -> call(tickets, "printWithTax"));
        // The taxed bill also names the payment method, "Card" + RUN.
        awaitPdf("Espresso" + RUN, "Cappuccino" + RUN, "Card" + RUN, "6.0%8.207.740.46");
    }

    @Test
    void orderItemsPrintOnTheirRoutedPrinters() throws Exception {
        PrinterReference bar = reference("Bar", QUEUE, PrintDocumentType.ORDER);
        PrinterReference kitchen = reference("Kitchen", QUEUE, PrintDocumentType.ORDER);
        printers(bar, kitchen);
        ProductMenuItem category = new ProductMenuItem();
        category.setName("Menu" + RUN);
        category.setProducts(new ArrayList<>(Arrays.asList(product("Tea" + RUN, 200), product("Soup" + RUN, 450))));
        data.updateMenu(Collections.singletonList(category));
        // the menu reaches the terminal through its change; the ORDER print sorts by it
        await(() -> data.getMenuItems().stream().anyMatch(c -> c.getName().equals("Menu" + RUN) && c.getCategoryWeight() != null));
        // Tea is index 0 and Soup index 1, in the order the category was built.
        List<ProductMenuItem> products = data.getMenuItems().stream().filter(c -> c.getName().equals("Menu" + RUN))
                .findFirst().get().getProducts();
        // Tea goes to the bar and Soup to the kitchen. Both use the same queue, so the two jobs
        // are told apart by their contents.
        data.updateMenuPrinterMapping(new MenuPrinterMapping().withEntry(products.get(0), Collections.singleton(bar))
                .withEntry(products.get(1), Collections.singleton(kitchen)));

        start();
        RunningPos.fx(() -> {
            main.getTablesTab().getController().orderButtonPressed();
            JavaOrderManager orders = JavaOrderManager.getInstance();
            orders.addItemToLastOpenTicketOrCreateNew(orders.buildItem(products.get(0), 2));
            orders.addItemToLastOpenTicketOrCreateNew(orders.buildItem(products.get(1), 1));
            ((Button) main.getProductsTab().lookup("#btn_send")).fire();
            return null;
        });
        String tea = awaitPdf("2Tea" + RUN);
        String soup = awaitPdf("1Soup" + RUN);
        // Each routed printer gets only its own item: the Tea PDF has no Soup and the other way
        // round.
        assertEquals(false, tea.contains("Soup" + RUN));
        assertEquals(false, soup.contains("Tea" + RUN));
    }

    @Test
    void reportAndMultiReportPrintTheDaysSales() throws Exception {
        printers(reference("Office", QUEUE, PrintDocumentType.REPORT, PrintDocumentType.MULTI_REPORT));
        // 3 × 300 = 900, which prints as "9.00".
        paidOrder(33, item("Lemonade" + RUN, 300, 3));
        Object reports = get(main.getReportsTab(), "controller");

        start();
        RunningPos.fx(() -> call(reports, "salesDetButtonPressed", (Object) null));
        // The report builder is filled in asynchronously, and printing before it exists has
        // nothing to print.
        await(() -> RunningPos.fx(() -> get(reports, "reportBuilder") != null));
        RunningPos.fx(() -> call(reports, "printButtonPressed"));
        awaitPdf("Lemonade" + RUN, "9.00");

        start();
        RunningPos.fx(() -> {
            ((CheckBox) get(reports, "cbSalesDet")).setSelected(true);
            ((CheckBox) get(reports, "cbTaxReport")).setSelected(true);
            return call(reports, "multiReportPressed");
        });
        awaitPdf("Lemonade" + RUN, "9.00");
        // The multi report also prints the tax report as its own PDF; its heading is matched with
        // spaces dropped.
        awaitPdf("TurnoverincludingTax");
    }

    @Test
    void myHoursPrintTheUsersReport() throws Exception {
        printers(reference("Office", QUEUE, PrintDocumentType.REPORT));
        User user = new User();
        // The id comes from the clock, so each run saves a new user. The name carries RUN to pick
        // it out below.
        user.setNumericId(System.currentTimeMillis());
        user.setName("Hanna" + RUN);
        user.setPin(7531);
        user.setRole(User.USER_ROLE);
        data.saveUserCard(user);
        Object myHours = get(get(tab(4, Node.class), "controller"), "myHoursView");
        Object hours = get(myHours, "controller");

        start();
        // The user passed is the one read back from the live users, not the object saved above.
        RunningPos.fx(() -> call(myHours, "setData", data.getLiveUsers().stream()
                .filter(u -> u.getName().equals("Hanna" + RUN)).findFirst().get()));
        await(() -> RunningPos.fx(() -> get(hours, "reportPrintHolder") != null));
        RunningPos.fx(() -> call(hours, "printButtonPressed"));
        awaitPdf("Hanna" + RUN);
    }

    @Test
    void aWaiterCallPrintsOnTheMaster() throws Exception {
        printers(reference("Floor", QUEUE, PrintDocumentType.WAITER_CALL));
        WaiterCall call = new WaiterCall();
        call.setId("call_waiter_" + RUN);
        call.setTableNumber(34);
        call.setActive(true);
        start();
        // start() comes before the save: the call reaches the printer through the event stream
        // alone, with no window involved.
        data.saveWaiterCall(call);
        awaitPdf("table:34");
    }

    @Test
    void theCashDrawerCodesReachTheQueueByteForByte() throws Exception {
        // The drawer uses the preset's open code, which the queue must receive unchanged.
        PrinterReference till = new PrinterReference("Till", new ImmutableCashDrawer("Default", PresetCashDrawers.DEFAULT.openCode(), false),
                Collections.emptySet(), new PrintTarget(Main.getDeviceId(), QUEUE), null);
        printers(till);
        SettingsStorage.getInstance().setCashDrawerName("Till");
        Object tickets = main.getTicketsTab().getController();

        start();
        RunningPos.fx(() -> call(tickets, "openCashDrawer"));
        // Must equal the five bytes of PresetCashDrawers.DEFAULT.openCode() exactly, with nothing
        // added before or after.
        byte[] expected = {27, 112, 0, 25, (byte) 250};
        // the queue keeps each job's data in its spool directory
        await(() -> {
            // Only data files (names starting with "d") written since start() are compared. An
            // unreadable file reads as empty and never matches.
            try (Stream<Path> jobs = Files.list(Path.of("/var/spool/cups"))) {
                return jobs.filter(p -> p.getFileName().toString().startsWith("d") && p.toFile().lastModified() >= since)
                        .anyMatch(p -> Arrays.equals(expected, read(p)));
            }
        });
    }

    @Test
    void aPrintToAGoneQueueEndsInThePrintErrorDialogWhichOpensThePrintingSettings() throws Exception {
        // "Gone" + RUN names no existing queue, so the print fails.
        printers(reference("Gone", "Gone" + RUN, PrintDocumentType.BILL));
        Object tickets = selectInTickets(paidOrder(35, item("Water" + RUN, 150, 1)));
        // No start(): no PDF is awaited here, only the error dialogs.
        RunningPos.fx(() -> call(tickets, "printBtnPressed"));

        // The error dialog's OK comes first; the dialog with the setup button shows after it is
        // closed.
        Button ok = await(() -> RunningPos.fx(() -> dialogButton("#okButton")));
        RunningPos.fx(() -> { ok.fire(); return null; });
        Button settings = await(() -> RunningPos.fx(() -> dialogButton("#setupPrintersButton")));
        RunningPos.fx(() -> { settings.fire(); return null; });
        TabPane tabs = get(main, "mainTabPane");
        // Main tab 5 (Settings) with sub-tab 2 (Printing) is where the setup button must lead.
        await(() -> RunningPos.fx(() -> tabs.getSelectionModel().getSelectedIndex() == 5
                && tab(5, SettingsTabView.class).getSelectedTabIndex() == 2));
    }

    // ---- helpers ----

    private void start() {
        // One second back, so a PDF written just around the call is not missed. Texts carrying RUN
        // keep older files from matching.
        since = System.currentTimeMillis() - 1000;
    }

    private static PrinterReference reference(String name, String printer, PrintDocumentType... types) {
        // EnumSet.copyOf rejects an empty collection, so at least one document type must be given.
        // The name gets the RUN suffix.
        return new PrinterReference(name + RUN, null, EnumSet.copyOf(Arrays.asList(types)),
                new PrintTarget(Main.getDeviceId(), printer), null);
    }

    /** Leaves exactly these printer references. */
    private static void printers(PrinterReference... references) throws Exception {
        // Every existing reference is removed before the new ones are added, so earlier tests'
        // routes never take part.
        for (PrinterReference old : data.getPrinterReferences().getReferences()) {
            data.removePrinterReference(old);
        }
        for (PrinterReference reference : references) {
            data.putPrinterReference(reference);
        }
    }

    private static ProductMenuItem product(String name, int price) {
        ProductMenuItem product = new ProductMenuItem();
        product.setName(name);
        product.setPrice(price);
        // 6.0 is the VAT behind the "6.0%" tax line and the 7.74 / 0.46 split above.
        product.setVat(6.0);
        return product;
    }

    private static Item item(String name, int price, int quantity) {
        Item item = new Item();
        item.setItem(product(name, price));
        item.setQuantity(quantity);
        return item;
    }

    /** A bill paid by card, as the Bill popup leaves it. */
    private static Order paidOrder(int table, Item... items) throws Exception {
        // The empty order is created on the FX thread, where the order manager runs.
        Order order = RunningPos.fx(JavaOrderManager::initializeEmptyOrder);
        Ticket ticket = new Ticket();
        ticket.setItems(new ArrayList<>(Arrays.asList(items)));
        ticket.setTicketStatus(TicketStatus.SENDED);
        order.setTickets(new ArrayList<>(Collections.singletonList(ticket)), SettingsStorage.getInstance());
        order.setTable(table, SettingsStorage.getInstance());
        order.setBill_status(BillStatus.RESOLVED_PAID, SettingsStorage.getInstance());
        // The payment method is added once per run, then reused by later bills.
        if (data.getPaymentMethod("Card" + RUN) == null) {
            data.addPaymentMethod(new PaymentMethod("Card" + RUN, false, false, true, 0, false));
        }
        order.setPaymentMethod(Map.of("Card" + RUN, 0L));
        // Recalculated after tickets and table are set, so the bill prints the totals checked
        // above.
        order.recalculateTotal(SettingsStorage.getInstance());
        data.sendOrder(order);
        return order;
    }

    /** Opens the Tickets tab and selects the order there, as a click on its row does. */
    private static Object selectInTickets(Order order) throws Exception {
        Object tickets = main.getTicketsTab().getController();
        TabPane tabs = get(main, "mainTabPane");
        // Main tab 2 is the Tickets tab.
        RunningPos.fx(() -> { tabs.getSelectionModel().select(2); return null; });
        TableView<Order> orders = get(tickets, "orders_table");
        // The row appears only once the sent order's change reaches the table, hence the wait.
        Order row = await(() -> RunningPos.fx(() -> orders.getItems().stream()
                .filter(o -> o.getBill_number() == order.getBill_number()).findFirst().orElse(null)));
        RunningPos.fx(() -> { orders.getSelectionModel().select(row); return null; });
        return tickets;
    }

    private static Button dialogButton(String id) {
        for (Window window : Window.getWindows()) {
            // Returns the button from the first showing window that has one with this id.
            if (window.isShowing() && window.getScene() != null && window.getScene().lookup(id) instanceof Button button) {
                return button;
            }
        }
        return null;
    }

    /** Waits for a PDF printed since start() whose text (spaces dropped) holds all the texts. */
    private String awaitPdf(String... texts) throws Exception {
        return await(() -> {
            if (!Files.isDirectory(PDF_DIR)) {
                return null;
            }
            try (Stream<Path> files = Files.list(PDF_DIR)) {
                // Only PDFs modified since start() are checked.
                for (Path pdf : files.filter(p -> p.toString().endsWith(".pdf") && p.toFile().lastModified() >= since).toList()) {
                    Process process = new ProcessBuilder("pdftotext", "-layout", pdf.toString(), "-").redirectErrorStream(true).start();
                    // Whitespace is removed because -layout pads columns with spaces; the texts
                    // searched for contain none.
                    String text = new String(process.getInputStream().readAllBytes()).replaceAll("\\s", "");
                    // The exit code is read after the output, so a full pipe cannot block the
                    // process. A PDF still being written may fail and is tried again on the next
                    // poll.
                    if (process.waitFor() == 0 && Stream.of(texts).allMatch(text::contains)) {
                        return text;
                    }
                }
            }
            return null;
        });
    }

    /** Polls until the call gives a value other than null or false, for at most a minute. */
    private static <T> T await(Callable<T> condition) throws Exception {
        // Polls every 300 ms for up to 60 s, about 200 tries. The condition is called at least
        // once.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(300)) {
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
        }
        // fail always throws; the return only satisfies the type.
        return fail("timed out");
    }

    private static byte[] read(Path path) {
        try {
            return Files.readAllBytes(path);
        } catch (Exception e) {
            // An unreadable file counts as empty, so it never equals the expected bytes.
            return new byte[0];
        }
    }

    private static <T> T tab(int index, Class<T> type) throws Exception {
        TabPane tabs = get(main, "mainTabPane");
        return type.cast(((Tab) tabs.getTabs().get(index)).getContent());
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(Object target, String name) throws Exception {
        // Walks up the superclasses, so private fields declared in a parent are found too.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(target);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static Object call(Object target, String name, Object... args) throws Exception {
        // Only the class's own declared methods are searched, not inherited ones, unlike get. The
        // first match by name and argument count wins, with no type check.
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
