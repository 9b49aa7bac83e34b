/*
 * The factory picks this layout for any bill whose status is neither LIVE nor UNDO. Each section
 * hook of the base bill layout is overridden here. Most overrides copy the parent's components
 * into a list, add lines and return an array again; getBillInfo puts its line before the parent's,
 * and getRemarks and getFooter ignore the parent's output. The order's bill status drives the
 * branches: any status other than RESOLVED_PAID adds a non-payment sign under the VAT block and a
 * status label beside the subtotal, and only paid bills list payment methods, change and tip.
 */
package com.zaldevik.fx.app.api.printing.builders;

import com.zaldevik.bl.FormatterUtils;
import com.zaldevik.bl.beans.BillStatus;
import com.zaldevik.bl.beans.Order;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.resources.R;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.utils.BillUtils;
import com.zaldevik.fx.app.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.sf.dynamicreports.report.builder.DynamicReports;
import net.sf.dynamicreports.report.builder.component.ComponentBuilder;
import net.sf.dynamicreports.report.constant.HorizontalAlignment;

class ExtendedBillJasperPrintBuilder extends BillJasperPrintBuilder {
    /**
     * Built from the same order the parent gets; used only in getPaidInfo to decide on and word
     * the cash change line.
     */
    private final BillUtils billUtils;
    /**
     * Kept here for the change calls in getPaidInfo, which pass it to billUtils on each print.
     */
    private final DataService dataService;

    public ExtendedBillJasperPrintBuilder(Order order, DataService dataService) {
        super(order, dataService);
        this.billUtils = new BillUtils(order);
        this.dataService = dataService;
    }

    /**
     * Same as the two-argument form but hands an explicit adapter to the parent; the factory calls
     * this one whenever its adapter is non-null.
     */
    public ExtendedBillJasperPrintBuilder(DatabaseAdapter databaseAdapter,
            Order order, DataService dataService) {
        super(databaseAdapter, order, dataService);
        this.billUtils = new BillUtils(order);
        this.dataService = dataService;
    }

    @Override
    protected ComponentBuilder[] getRestaurantInfo() {
        // Arrays.asList gives a fixed-size list, so it is copied into an ArrayList first; adding
        // to it directly would throw UnsupportedOperationException.
        List<ComponentBuilder> result = new ArrayList<ComponentBuilder>(
                Arrays.asList(super.getRestaurantInfo()));
        result.add(newTextField(databaseAdapter.getRestaurantName()).setHorizontalAlignment(HorizontalAlignment.CENTER));

        // One centred text per header entry after the restaurant name; an empty list adds nothing.
        for (String infoStr : databaseAdapter.getHeaderPrintInfo()) {
            result.add(DynamicReports.cmp.text(infoStr).setHorizontalAlignment(HorizontalAlignment.CENTER));
        }
        return result.toArray(new ComponentBuilder[result.size()]);
    }

    @Override
    protected ComponentBuilder[] getVAT() {
        // A null status also fails this equals check, so a bill without a status is printed with
        // the non-payment sign.
        if (!BillStatus.RESOLVED_PAID.equals(order.getBill_status())) {
            List<ComponentBuilder> result = new ArrayList<ComponentBuilder>(
                    Arrays.asList(super.getVAT()));
            // The sign is framed above and below by a line drawn with DEFAULT_PEN.
            result.add(DynamicReports.cmp.line().setPen(DEFAULT_PEN));
            result.add(newTextField(R.string("printing_order_nonpay_sign")));
            result.add(DynamicReports.cmp.line().setPen(DEFAULT_PEN));
            return result.toArray(new ComponentBuilder[result.size()]);
        } else {
            return super.getVAT();
        }
    }

    @Override
    protected ComponentBuilder[] getBillInfo() {
        List<ComponentBuilder> result = new ArrayList<ComponentBuilder>();
        // A missing friendly number prints as "--"; a number of 42 gives the label followed by "
        // 42".
        String billNumber = order.getUserFriendlyNumber() == null ? "--" : order.getUserFriendlyNumber().toString();
        result.add(newTextField(R.string("printing_order_friendly_number") + " "
                        + billNumber));
        // The friendly number line comes first, ahead of everything the parent reports.
        result.addAll(Arrays.asList(super.getBillInfo()));
        return result.toArray(new ComponentBuilder[result.size()]);
    }

    @Override
    protected ComponentBuilder[] getRemarks() {
        // Returns an empty array, so no remarks section is printed for these bills.
        return new ComponentBuilder[0];
    }

    @Override
    protected ComponentBuilder[] getBillResult() {
        List<ComponentBuilder> result = new ArrayList<ComponentBuilder>();

        // Skipped when the discount is exactly zero. The amount is net total minus the
        // settings-based total, so a net of 10000 and a total of 9000 give 1000 before currency
        // formatting.
        if (order.getDiscount() != 0D) {
            String discount = String.format("%s %s/%s",
                    R.string("printing_order_discount"),
                    FormatterUtils.formatIntPercent(order.getDiscount()),
                    FormatterUtils.formatLongPriceCurr(order.getTotalNet() - order.getTotal(SettingsStorage.getInstance()), SettingsStorage.getInstance()));
            result.add(newTextField(discount));
        }

        // Unpaid bills get the status name in parentheses after the subtotal label; paid bills get
        // an empty suffix.
        String billStatus = !BillStatus.RESOLVED_PAID.equals(order
                .getBill_status()) ? " (" + ResManager.getInstance().getBillStatusName(order.getBill_status()) + ")" : "";

        result.add(newTextField(R.string("printing_order_subtotal") + billStatus + ": "
                + FormatterUtils.formatTotal(order.getTotal(SettingsStorage.getInstance()), true, SettingsStorage.getInstance())));
        return result.toArray(new ComponentBuilder[result.size()]);
    }

    @Override
    protected ComponentBuilder[] getPaidInfo() {
        List<ComponentBuilder> result = new ArrayList<ComponentBuilder>(
                Arrays.asList(super.getPaidInfo()));

        // Unpaid or status-less bills return only the parent's lines, so payment methods, change
        // and tip are never printed for them.
        if (!BillStatus.RESOLVED_PAID.equals(order.getBill_status())) {
            return result.toArray(new ComponentBuilder[result.size()]);
        }

        Map<String, Long> paymentMethods = order.getPaymentMethod();
        // One line per map entry in the map's iteration order; the change check runs only when at
        // least one payment method is present.
        if (!Utils.isNullOrEmpty(paymentMethods)) {
            for (Map.Entry<String, Long> paymentMethod : paymentMethods.entrySet()) {
                result.add(newTextField(String.format("%s %s",
                        paymentMethod.getKey(), FormatterUtils.formatLongPriceCurr(paymentMethod.getValue(), SettingsStorage.getInstance()))));
            }

            if (billUtils.requiresChange(dataService)) {
                result.add(newTextField(billUtils.getCashChange(dataService)));
            }
        }

        // Only a strictly positive tip is printed; zero is left out.
        if (order.getTip() > 0L) {
            result.add(newTextField(R.string("bill_dialog_label_tip") + " "
                    + FormatterUtils.formatLongPriceCurr(order.getTip(), SettingsStorage.getInstance())));
        }

        return result.toArray(new ComponentBuilder[result.size()]);

    }

    @Override
    protected ComponentBuilder[] getFooter() {
        List<ComponentBuilder> result = new ArrayList<ComponentBuilder>();

        // Replaces the parent's footer with the adapter's footer lines, each centred; an empty
        // list leaves the footer blank.
        for (String infoStr : databaseAdapter.getFooterPrintInfo()) {
            result.add(DynamicReports.cmp.text(infoStr).setHorizontalAlignment(HorizontalAlignment.CENTER));
        }
        return result.toArray(new ComponentBuilder[result.size()]);
    }
}
