package com.zaldevik.fx.app.view;

import com.zaldevik.bl.beans.BillStatus;
import com.zaldevik.bl.beans.CommonSettings;
import com.zaldevik.bl.beans.Order;
import com.zaldevik.bl.beans.PaymentMethod;
import com.zaldevik.bl.beans.User;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.fx.app.RunningPos;
import com.zaldevik.fx.app.settings.SettingsStorage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Map;

import javafx.scene.control.TextField;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Settling a bill from the tables tab, pressed in the running window: bill discount, cash
 * tendered, tip, table name, the waiter's PIN.
 */
class BillsJobsTest {

    private static DataService dataService;

    @BeforeAll
    static void menuWaiterCashAndTips() throws Exception {
        // The window must exist before the tables tab is pressed.
        RunningPos.mainController();
        dataService = RunningPos.dataService();
        // Every action asks a PIN, so settling the bill below ends with the waiter's 8484.
        RunningPos.askPinForEveryAction();
        dataService.saveUserCard(TopBarJobsTest.user("Billwaiter", 8484, User.UserRole.User));
        dataService.updateMenu(OrderTakingJobsTest.menu());
        // "Cash" is both the button pressed and the key of the stored payment map.
        dataService.addPaymentMethod(new PaymentMethod("Cash", true, true, true, 0, false));
        CommonSettings settings = dataService.getCommonSettings();
        settings.setTipInBill(true);
        dataService.saveCommonSettings(settings);
        // Waits until the setting reaches the local SettingsStorage, as the tip step depends on
        // it.
        Ui.await(() -> SettingsStorage.getInstance().isTipInBill());
    }

    @Test
    void aBillIsSettledInCashWithDiscountAndTip() throws Exception {
        // Table 31, apart from table 11 that the order taking test uses.
        long bill = OrderTakingJobsTest.sendOrder(31, "Bread", "8484").getBill_number();

        Ui.press(Ui.table(31));
        Ui.press(Ui.find("#btn_bill"));
        Ui.press(Ui.find("#btn_discount"));
        Ui.key("10");
        Ui.press("OK");
        Ui.press(Ui.find("#btn_paymode"));
        Ui.press("Cash");
        // Amounts keyed in are stored times 100: 20 becomes 2000 and the tip of 1 becomes 100.
        Ui.key("20");
        Ui.press("OK");
        Ui.press(Ui.find("#btn_tip"));
        Ui.key("1");
        Ui.press("OK");
        Ui.press("Table name");
        TextField name = Ui.find("#txf_txt");
        // Text is set on the FX thread.
        RunningPos.fx(() -> {
            name.setText("Garden");
            return null;
        });
        Ui.press("OK");
        Ui.press("OK"); // the bill
        Ui.key("8484");

        // Paid status is reached asynchronously, so wait for it before reading.
        Ui.await(() -> BillStatus.RESOLVED_PAID.equals(dataService.getOrderById(bill).getBill_status()));
        Order paid = dataService.getOrderById(bill);
        assertEquals(10.0, paid.getDiscount());
        assertEquals(Map.of("Cash", 2000L), paid.getPaymentMethod());
        assertEquals(100L, paid.getTip());
        assertEquals("Garden", paid.getTableName());
        assertTrue(paid.getUserFriendlyNumber() > 0, "the bill has its number");
    }
}
