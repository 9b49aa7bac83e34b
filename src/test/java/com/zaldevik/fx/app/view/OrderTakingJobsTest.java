package com.zaldevik.fx.app.view;

import com.zaldevik.bl.beans.Item;
import com.zaldevik.bl.beans.Order;
import com.zaldevik.bl.beans.ProductMenuItem;
import com.zaldevik.bl.beans.TicketStatus;
import com.zaldevik.bl.beans.User;
import com.zaldevik.bl.serialization.json.JsonSerialization;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.fx.app.RunningPos;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.scene.control.TextField;

import com.fasterxml.jackson.core.type.TypeReference;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Order taking, pressed in the running window: products from the menu matrix, lines edited, the
 * order sent to the kitchen.
 */
class OrderTakingJobsTest {

    private static DataService dataService;

    @BeforeAll
    static void menuAndWaiter() throws Exception {
        RunningPos.mainController();
        dataService = RunningPos.dataService();
        RunningPos.askPinForEveryAction();
        // PIN 6262 is keyed when sending below.
        dataService.saveUserCard(TopBarJobsTest.user("Waiter", 6262, User.UserRole.User));
        // saved as the menu settings save it, so the menu reaches the window as a change event
        dataService.updateMenu(menu());
    }

    @Test
    void productsFromTheMatrixAreEditedAndSentToTheKitchen() throws Exception {
        Ui.press(Ui.table(11));
        Ui.press("Order");
        // The menu arrives as a change event, so the Kitchen category is pressed again until it
        // shows.
        Ui.await(() -> pressed("#buttonGrid", "Kitchen"));
        Ui.press("#buttonGrid", "Soup");
        // Soup has the Size question; "Small" costs 0.
        Ui.press("Small"); // the question
        Ui.press("#buttonGrid", "Wine");
        // Wine has custom price enabled and a menu price of 0. 4.5 is stored as 450.
        Ui.key("4.5"); // custom price
        Ui.press("OK");
        // Bread is added only to be removed below, so only Soup and Wine are sent.
        Ui.press("#buttonGrid", "Bread");

        Ui.press("#tmp_order", "Soup");
        Ui.press(Ui.find("#btn_qty"));
        Ui.key("3");
        Ui.press("OK");
        Ui.press(Ui.find("#btn_remark"));
        TextField remark = Ui.find("#edt_txt");
        RunningPos.fx(() -> {
            remark.setText("no salt");
            return null;
        });
        Ui.press(Ui.find("#btn_text"));
        Ui.press("#tmp_order", "Wine");
        Ui.press(Ui.find("#btn_disc"));
        Ui.key("10");
        Ui.press("OK");
        Ui.press("#tmp_order", "Bread");
        Ui.press(Ui.find("#btn_remove"));

        Ui.press(Ui.find("#btn_send"));
        Ui.key("6262");

        Ui.await(() -> sent(dataService.getOrderByTable(11)));
        // toMap throws on a duplicate name, which holds here because each product is sent once.
        Map<String, Item> items = dataService.getOrderByTable(11).getTickets().stream().flatMap(t -> t.getItems().stream())
                .collect(Collectors.toMap(i -> i.getItem().getName(), Function.identity()));
        assertEquals(List.of("Soup", "Wine"), items.keySet().stream().sorted().collect(Collectors.toList()));
        Item soup = items.get("Soup");
        assertEquals(3, soup.getQuantity());
        assertEquals("Small", soup.getAnswers().get(0).getText());
        assertEquals(List.of("no salt"), soup.getRemark());
        Item wine = items.get("Wine");
        assertEquals(450, wine.getItem().getPrice());
        assertEquals(10.0, wine.getDiscount());
    }

    /** An order of one product on the table, sent with the waiter's PIN, as the order taking test takes it. */
    static Order sendOrder(int table, String product, String pin) throws Exception {
        Ui.press(Ui.table(table));
        Ui.press("Order");
        Ui.await(() -> pressed("#buttonGrid", "Kitchen"));
        Ui.press("#buttonGrid", product);
        Ui.press(Ui.find("#btn_send"));
        Ui.key(pin);
        Ui.await(() -> sent(RunningPos.dataService().getOrderByTable(table)));
        return RunningPos.dataService().getOrderByTable(table);
    }

    /**
     * True once the button was found and pressed. False while it is not shown yet.
     */
    private static boolean pressed(String selector, String text) throws Exception {
        try {
            Ui.press(selector, text);
            return true;
        } catch (ExecutionException e) { // not shown yet
            return false;
        }
    }

    private static boolean sent(Order order) {
        // An empty ticket list counts as not sent, since allMatch alone would be true on it.
        return order != null && !order.getTickets().isEmpty()
                && order.getTickets().stream().allMatch(t -> t.getTicketStatus() == TicketStatus.SENDED);
    }

    static List<ProductMenuItem> menu() throws Exception {
        // Placeholders in order: uuid, name, price, category X position, questions, custom price.
        // X positions 2, 3 and 4 keep the products in separate cells.
        String product = "{\"uuid\":\"%s\",\"name\":\"%s\",\"parents\":[\"Kitchen\"],\"price\":%d,\"vat\":6,\"nesting_level\":1,"
                + "\"categoryPositionX\":%d,\"categoryPositionY\":0,\"color\":\"#4b78a6\",\"products\":null,\"questions\":%s,"
                + "\"customPriceEnabled\":%b,\"links\":{}}";
        String size = "[{\"uuid\":\"" + UUID.randomUUID() + "\",\"type\":\"SINGLE_CHOICE\",\"text\":\"Size\",\"answers\":["
                + "{\"uuid\":\"" + UUID.randomUUID() + "\",\"text\":\"Small\",\"answerCost\":{\"cost\":0}},"
                + "{\"uuid\":\"" + UUID.randomUUID() + "\",\"text\":\"Large\",\"answerCost\":{\"cost\":100}}]}]";
        // Kitchen is the level-0 category. Products are level 1 with Kitchen as parent.
        String json = "[{\"uuid\":\"" + UUID.randomUUID() + "\",\"name\":\"Kitchen\",\"parents\":[],\"price\":0,\"vat\":6,"
                + "\"nesting_level\":0,\"homePositionX\":0,\"homePositionY\":0,\"color\":\"#4b78a6\",\"links\":{},\"products\":["
                + String.format(product, UUID.randomUUID(), "Soup", 200, 2, size, false) + ","
                + String.format(product, UUID.randomUUID(), "Wine", 0, 3, "null", true) + ","
                + String.format(product, UUID.randomUUID(), "Bread", 100, 4, "null", false) + "]}]";
        // The TypeReference keeps the element type of the list for deserialization.
        return new JsonSerialization().deserialize(json, new TypeReference<List<ProductMenuItem>>() { }.getType());
    }
}
