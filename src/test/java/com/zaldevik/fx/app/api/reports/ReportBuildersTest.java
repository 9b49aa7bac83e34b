package com.zaldevik.fx.app.api.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zaldevik.bl.beans.BillStatus;
import com.zaldevik.bl.beans.Item;
import com.zaldevik.bl.beans.Order;
import com.zaldevik.bl.beans.PaymentMethod;
import com.zaldevik.bl.beans.ProductMenuItem;
import com.zaldevik.bl.beans.RestaurantDetails;
import com.zaldevik.bl.beans.Ticket;
import com.zaldevik.bl.beans.TicketStatus;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.resources.R;
import com.zaldevik.fx.app.settings.SettingsStorage;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the Reports tab runnables over a CommonReportSource whose DataService returns two paid bills
 * (item, ticket and order discounts, cash with change, a split payment), a void and an own-use bill.
 */
class ReportBuildersTest {
    private static final ProductMenuItem COLA = product("Cola", 250);
    private static final ProductMenuItem BEER = product("Beer", 400);
    private static final ProductMenuItem PIZZA = product("Pizza", 1000);
    /**
     * Menu order, Drinks then Food, sets the row order of the sales report.
     */
    private static final List<ProductMenuItem> MENU = Arrays.asList(category("Drinks", COLA, BEER), category("Food", PIZZA));
    private static ReportFactory factory;

    private static SettingsStorage terminalSettings;

    /**
     * The sums expected below assume tax included in the menu and EUR, whatever the running
     * terminal had set.
     */
    @BeforeAll
    static void setUp() {
        terminalSettings = SettingsStorage.getInstance();
        SettingsStorage.setInstance(new SettingsStorage() {
            @Override public boolean isTaxIncludedInMenu() { return true; }
            @Override public int getDateRegion() { return 1; }
            @Override public String getCurrencyCode() { return "EUR"; }
        });
        final List<Order> orders = Arrays.asList(
                // 2 Cola 500 + Pizza at 50% 500, then 10% off the bill: 900 charged; 5000 cash handed over.
                order(BillStatus.RESOLVED_PAID, 10, Map.of("Cash", 5000L), ticket(0, item(COLA, 2, 0), item(PIZZA, 1, 50))),
                // Beer 400 with 25% off the ticket: 300, split over cash and card.
                order(BillStatus.RESOLVED_PAID, 0, Map.of("Cash", 100L, "Card", 200L), ticket(25, item(BEER, 1, 0))),
                order(BillStatus.RESOLVED_VOID, 0, Map.of("Card", 1000L), ticket(0, item(PIZZA, 1, 0))),
                order(BillStatus.RESOLVED_OWN_USE, 0, null, ticket(0, item(BEER, 1, 0))));
        // Methods not listed return null, so a report that needed any other data would fail here.
        // getOrdersByPeriod ignores the period and returns all four orders.
        DataService dataService = (DataService) Proxy.newProxyInstance(DataService.class.getClassLoader(),
                new Class<?>[]{DataService.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "getOrdersByPeriod" -> orders;
                    case "getMenuItems" -> MENU;
                    case "getRestaurantDetails" -> new RestaurantDetails();
                    case "getPaymentMethods" -> Stream.of("Cash", "Card", "Voucher")
                            .map(name -> new PaymentMethod(name, false, false, true, 0, false)).toList();
                    default -> null;
                });
        factory = new ReportFactory(new CommonReportSource(dataService), ResManager.getInstance().getResources());
    }

    /** The running terminal of a later test class must find its own settings again. */
    @AfterAll
    static void tearDown() {
        SettingsStorage.setInstance(terminalSettings);
    }

    @Test
    void salesDetailedSplitsPaidAndNonPayInMenuOrder() {
        SalesDetailedPercentRunnable runnable = (SalesDetailedPercentRunnable) factory.getSalesDetailedPercentRunnable();
        runnable.init();
        // Cola 500 and Pizza 1000 at 50% make 1000, less 10% gives 900; add Beer at 300 for 1200
        // paid. The void bill is left out, and the own-use Beer 400 is the non-pay total. Three
        // bills are counted: two paid and one own-use.
        assertRows(runnable.reportData, 3, status(BillStatus.RESOLVED_PAID) + " 0 1200", "Drinks 3 750", "Cola 2 450", "Beer 1 300",
                "Food 1 450", "Pizza 1 450", R.string("tab_reports_table_nonpay") + " 0 400",
                status(BillStatus.RESOLVED_OWN_USE) + " 0 400", "Drinks 1 400", "Beer 1 400");
        // Drinks is 750 of 1200 paid, so 750 / 1200 = 0.625. The own-use Beer is 400 of its 400,
        // so 1.
        assertEquals(0.625f, runnable.reportData.getHolderResults().get(1).percent, 1e-6);
        assertEquals(1f, runnable.reportData.getHolderResults().get(8).percent, 1e-6);
    }

    @Test
    void voidReportHasOnlyTheVoidBill() {
        VoidRunnable runnable = (VoidRunnable) factory.getVoidRunnable();
        runnable.init();
        // Only the void bill is counted, at full price: Pizza 1000.
        assertRows(runnable.reportData, 1, status(BillStatus.RESOLVED_VOID) + " 0 1000", "Food 1 1000", "Pizza 1 1000");
    }

    @Test
    void discountReportSumsWhatWasTakenOff() {
        DiscountRunnable runnable = (DiscountRunnable) factory.getDiscountRunnable();
        runnable.init();
        // Cola 500 - 450, Pizza 1000 - 450, Beer 400 - 300.
        assertRows(runnable.reportData, 2, R.string("tab_reports_table_total_total") + " 0 700", "Drinks 3 150",
                "Beer 1 100", "Cola 2 50", "Food 1 550", "Pizza 1 550");
    }

    @Test
    void paymentMethodsCountPaidBillsWithoutChange() {
        PaymentMethodsRunnable runnable = (PaymentMethodsRunnable) factory.getPaymentMethodsRunnable();
        runnable.init();
        // Cash is 5000 handed over less 4100 change = 900, plus 100 from the split bill, making
        // 1000. The void card payment is not counted. Voucher is listed although no bill used it.
        assertRows(runnable.reportData, 2, "Cash 2 1000", "Card 1 200", "Voucher 0 0",
                R.string("tab_reports_table_total_total") + " 0 1200");
    }

    @Test
    void nonPayHeaderCountsTheOwnUseBill() {
        NonPayRunnable runnable = (NonPayRunnable) factory.getNonPayRunnable();
        runnable.init();
        // The void bill is not counted in this header.
        assertEquals(R.string("tab_reports_header_bills") + " 1", runnable.getReportBuilder().getHeader().get(HeaderLine.COUNT));
    }

    private static void assertRows(ReportData reportData, long ordersCount, String... expected) {
        assertEquals(ordersCount, reportData.getOrdersCount());
        List<String> actual = new ArrayList<>();
        for (HolderResult holder : reportData.getHolderResults()) {
            // Each row is written as "name items sum", the format of the expected strings.
            actual.add(holder.name + " " + holder.itemsNumber + " " + holder.sum);
        }
        assertEquals(Arrays.asList(expected), actual);
    }

    private static String status(BillStatus status) {
        // Upper-cased because the report headings use the status name that way.
        return ResManager.getInstance().getBillStatusName(status).toUpperCase();
    }
    private static ProductMenuItem product(String name, int price) {
        ProductMenuItem product = new ProductMenuItem();
        product.setName(name);
        product.setPrice(price);
        return product;
    }

    private static ProductMenuItem category(String name, ProductMenuItem... products) {
        ProductMenuItem category = product(name, 0);
        category.setProducts(Arrays.asList(products));
        // The parent link lets each product's sums roll up into its category row.
        Arrays.stream(products).forEach(product -> product.setParent(category));
        return category;
    }

    private static Item item(ProductMenuItem product, int quantity, double discount) {
        Item item = new Item();
        item.setItem(product);
        item.setQuantity(quantity);
        item.setDiscount(discount);
        return item;
    }

    private static Ticket ticket(double discount, Item... items) {
        Ticket ticket = new Ticket();
        ticket.setItems(new ArrayList<>(Arrays.asList(items)));
        ticket.setDiscount(discount);
        ticket.setTicketStatus(TicketStatus.SENDED);
        return ticket;
    }

    private static Order order(BillStatus status, double discount, Map<String, Long> payments, Ticket ticket) {
        Order order = new Order();
        order.setBill_status(status, null);
        order.setJsonExtDiscount(discount);
        order.setTickets(new ArrayList<>(Arrays.asList(ticket)), null);
        order.setPaymentMethod(payments);
        // The period is never checked by the DataService proxy, so the timestamp only fills the
        // field.
        order.setLast_update_time(System.currentTimeMillis());
        return order;
    }
}
