package com.zaldevik.bl.service.couch;

import com.zaldevik.bl.beans.CommonSettings;
import com.zaldevik.bl.beans.PaymentMethod;
import com.zaldevik.bl.beans.ProductMenuItem;
import com.zaldevik.bl.beans.Remark;
import com.zaldevik.bl.beans.RestaurantDetails;
import com.zaldevik.bl.beans.SecuritySettingsStorage;
import com.zaldevik.bl.beans.TableProperty;
import com.zaldevik.bl.beans.courses.Courses;
import com.zaldevik.bl.beans.data.PaymentMethodUpdateRequest;
import com.zaldevik.bl.beans.data.SetNameToTableRequest;
import com.zaldevik.bl.beans.data.SetTablePropertyRequest;
import com.zaldevik.bl.service.DataService;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Menu, tables, payment methods, remarks, courses and the settings documents, through CouchService
 * on the CouchDB stand-in.
 */
class CouchSettingsTest {

    /**
     * One database serves the whole class. Tests that check a fresh default (menu, remarks,
     * courses, restaurant name, common settings) are the only ones touching those documents.
     */
    @TempDir
    static File backups;
    static DataService data;

    @BeforeAll
    static void open() {
        data = LocalCouch.open("settings_test", backups).getDataService();
    }

    @Test
    void menuStoredAndReadBack() throws Exception {
        // A fresh database has an empty menu.
        assertTrue(data.getMenu().getProducts().isEmpty());
        ProductMenuItem soup = new ProductMenuItem();
        soup.setName("Soup");
        soup.setPrice(450);
        data.updateMenu(List.of(soup));
        // The same item is sent again with a new price. updateMenu replaces the menu, so one item
        // remains, priced 500.
        soup.setPrice(500);
        data.updateMenu(List.of(soup));

        assertEquals(500, data.getMenuItems().get(0).getPrice());
        assertEquals("Soup", data.getMenu().getProducts().get(0).getName());
    }

    @Test
    void tableNamesAndProperties() throws Exception {
        // The property for table 4 is set first, then the table is renamed. The rename keeps its 6
        // seats and the sticky flag.
        data.setTableProperty(new SetTablePropertyRequest(4, new TableProperty("Window", 6, true)));
        data.setNameToTable(new SetNameToTableRequest(4, "Terrace"));
        // Table 9 gets only a name, yet it shows up in getTablesProperty.
        data.setNameToTable(new SetNameToTableRequest(9, "Bar"));

        assertEquals("Terrace", data.getTableName(4));
        assertEquals(6, data.getTableProperty(4).getCountSeats());
        assertTrue(data.getTablesProperty().get(4).isSticky());
        assertEquals("Bar", data.getTablesProperty().get(9).getName());
    }

    @Test
    void paymentMethodsAddedUpdatedMadeDefaultAndDeleted() throws Exception {
        // Cash is created as the default, as the check before updateDefaultPaymentMethod confirms.
        data.addPaymentMethod(new PaymentMethod("Cash", false, true, true, 1, true));
        data.addPaymentMethod(new PaymentMethod("Card", false, false, true, 2, false));
        // Updates are keyed by the old name. The second one renames Card to Voucher, after which
        // "Card" no longer resolves.
        data.updatePaymentMethod(new PaymentMethodUpdateRequest("Card", new PaymentMethod("Card", true, false, true, 3, false)));
        data.updatePaymentMethod(new PaymentMethodUpdateRequest("Card", new PaymentMethod("Voucher", false, false, true, 4, false)));
        assertEquals("Cash", data.getDefaultPaymentMethod().getName());
        data.updateDefaultPaymentMethod("Voucher");

        assertEquals("Voucher", data.getDefaultPaymentMethod().getName());
        assertNull(data.getPaymentMethod("Card"));
        assertEquals(4, data.getPaymentMethod("Voucher").getWeight());
        data.deletePaymentMethod("Cash");
        assertEquals(List.of("Voucher"), data.getPaymentMethods().stream().map(PaymentMethod::getName).toList());

        data.deletePaymentMethod("Voucher");   // the default: none is left as the default
        // Adding a method with the deleted default's name does not make it the default again.
        data.addPaymentMethod(new PaymentMethod("Voucher", false, false, true, 4, false));
        assertNull(data.getDefaultPaymentMethod());
    }

    @Test
    void remarksAndCourses() throws Exception {
        assertTrue(data.getDefaultRemarks().isEmpty());
        data.updateRemarks(List.of(new Remark("No salt", false, "#ffffff", "")));
        // Each call replaces the whole list: two titles, in the order given.
        data.updateRemarks(List.of(new Remark("No salt", false, "#ffffff", ""), new Remark("Well done", true, "#000000", "")));
        assertEquals(List.of("No salt", "Well done"), data.getDefaultRemarks().stream().map(Remark::getTitle).toList());

        // A fresh database starts with four courses.
        assertEquals(4, data.getCourses().getCourses().size());
        Courses courses = data.getCourses();
        courses.addNewCourse("Soup");
        data.saveCourses(courses);
        assertTrue(data.getCourses().nameExists("Soup"));
    }

    @Test
    void restaurantDetailsCommonAndSecuritySettings() throws Exception {
        // Restaurant details exist from the start with a default name, while common settings are
        // absent (null) until first saved.
        assertEquals("Unnamed Restaurant", data.getRestaurantDetails().getName());
        RestaurantDetails details = data.getRestaurantDetails();
        details.setName("Zaldevik");
        data.saveRestaurantDetails(details);
        assertEquals("Zaldevik", data.getRestaurantDetails().getName());

        assertNull(data.getCommonSettings());
        CommonSettings common = new CommonSettings("Norway");
        common.setCurrencyCode("NOK");
        data.saveCommonSettings(common);
        CommonSettings stored = data.getCommonSettings();
        stored.setTaxIncludedInMenu(false);
        // The copy read back is saved again. This updates the one document, so both the currency
        // and the tax flag hold.
        data.saveCommonSettings(stored);
        assertEquals("NOK", data.getCommonSettings().getCurrencyCode());
        assertFalse(data.getCommonSettings().isTaxIncludedInMenu());

        SecuritySettingsStorage security = data.getSecuritySettingsStorage();
        // Tab delays are a map changed in place; saving the storage keeps the new entry.
        security.getTabDelays().put("orders", 45);
        data.saveSecuritySettingsStorage(security);
        assertEquals(45, data.getSecuritySettingsStorage().getTabDelays().get("orders"));
    }
}
