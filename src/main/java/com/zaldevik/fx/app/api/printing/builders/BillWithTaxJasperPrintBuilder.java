/*
 * Adds a tax section to the bill by filling the tax-info slot that the base bill leaves empty.
 * That slot holds a payment-method line, then four localized tax-info texts separated by
 * newline-only spacer fields and horizontal rules, giving fixed vertical space between them.
 */
package com.zaldevik.fx.app.api.printing.builders;

import static net.sf.dynamicreports.report.builder.DynamicReports.cmp;

import com.zaldevik.bl.beans.Order;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.fx.app.resources.R;

import net.sf.dynamicreports.report.builder.component.ComponentBuilder;

public class BillWithTaxJasperPrintBuilder extends ExtendedBillJasperPrintBuilder {

    public BillWithTaxJasperPrintBuilder(Order order, final DataService dataService) {
        super(order, dataService);
    }

    public BillWithTaxJasperPrintBuilder(JasperPrintBuilder.DatabaseAdapter databaseAdapter, Order order, final DataService dataService) {
        super(databaseAdapter, order, dataService);
    }

    /**
     * Joins the payment method keys with ", " in the map's iteration order; an empty map gives an
     * empty string, so the label prints alone.
     */
    private String getPaymentMethodLine() {
        String methods = "";
        for (String method : order.getPaymentMethod().keySet()) {
            if (methods.isEmpty()) {
                methods = method;
                continue;
            }
            methods += ", " + method;
        }
        return methods;
    }

    @Override
    protected ComponentBuilder[] getTaxInfo() {
        // Components print in array order, each spacer field followed by a rule.
        return new ComponentBuilder[] {
                newTextField(R.string("printing_order_payment_method") + " " + getPaymentMethodLine()),
                newTextField(R.string("printing_order_tax_info1")),
                newTextField("\n\n\n\n\n\n"),
                cmp.line().setPen(DEFAULT_PEN),
                newTextField(R.string("printing_order_tax_info2")),
                newTextField("\n\n\n\n\n\n"),
                cmp.line().setPen(DEFAULT_PEN),
                newTextField(R.string("printing_order_tax_info3")),
                newTextField("\n\n\n\n"), cmp.line().setPen(DEFAULT_PEN),
                newTextField(R.string("printing_order_tax_info4"))
        };
    }
}
