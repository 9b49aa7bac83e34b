/*
 * Order-level helpers for bill display: the amount to pay, the table name, and the cash change
 * line. Amounts on Order are integers in hundredths and are divided by 100 here. getCashChange
 * relies on requiresChange, which asks the DataService about the order's payment method.
 * SettingsStorage's singleton supplies the settings for totals and the currency symbol.
 */
package com.zaldevik.fx.app.utils;

import com.zaldevik.bl.FormatterUtils;
import com.zaldevik.bl.beans.BillStatus;
import com.zaldevik.bl.beans.Order;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.fx.app.resources.R;
import com.zaldevik.fx.app.settings.SettingsStorage;

public class BillUtils {


    private final Order order;

    public BillUtils(Order order) {
        this.order = order;
    }

    /**
     * Orders on a table are totalled from tickets already sent, other orders from the total with
     * taxes; a total of 1250 becomes 12.5.
     */
    private double getTotal2PayDbl() {
        long total = orderAssignedToTable() ? order.getTotalSendedTicketsInt(SettingsStorage.getInstance())
                : order.getTotalWithTaxes(SettingsStorage.getInstance());
        return total / 100.;
    }

    /**
     * Any nonzero table number counts as assigned.
     */
    public boolean orderAssignedToTable() {
        return order.getTable() != 0;
    }

    /**
     * Only LIVE orders with a positive table re-read the name from the DataService. The result,
     * empty when there is no table or no name, is written back into the order before it is
     * returned.
     */
    public String getUpdateTableNameFromTables(DataService dataService) throws ServiceException {
        int table = order.getTable();
        String tableName = order.getTableName();
        if (table > 0 && order.getBill_status().equals(BillStatus.LIVE)) {
            tableName = dataService.getTableName(table);
        }
        // The name becomes empty when the table is not positive or no name is known.
        if (table <= 0 || tableName == null) {
            tableName = "";
        }
        order.setTableName(tableName);
        return tableName;
    }

    public String getCashChange(DataService dataService) {
        if (!requiresChange(dataService)) {
            return "";
        }
        // A payment of 2000 against a total of 1250 gives rest 7.50, shown as "(label symbol
        // 7.50)" using the default locale's decimal separator.
        double cash = order.getPaymentTotal() / 100.;
        double rest = cash - getTotal2PayDbl();
        return String.format("(%s %s %.2f)", R.string("dialog_cash_line3"), FormatterUtils.getCurrencySymbol(SettingsStorage.getInstance()), rest);
    }

    /**
     * Only the first key of the payment-method map is checked. An empty or null map, or a
     * ServiceException from the lookup, gives false.
     */
    public boolean requiresChange(DataService dataService) {
        if (order.getPaymentMethod() == null || order.getPaymentMethod().size() == 0) {
            return false;
        }
        try {
            return dataService.getPaymentMethod(order.getPaymentMethod().keySet().iterator().next()).isRequiresChange();
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return false;
    }

}
