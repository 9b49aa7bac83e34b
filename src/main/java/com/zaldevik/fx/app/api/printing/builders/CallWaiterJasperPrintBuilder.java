/*
 * Builds a short slip asking a waiter to come to a table. It has no detail rows: every element
 * sits in the report title, in order: restaurant name in bold, a rule, the current date/time, a
 * message, and the table number in large centered type. The requestBill flag chooses between the
 * bill-requested and the need-waiter message.
 */
package com.zaldevik.fx.app.api.printing.builders;

import static net.sf.dynamicreports.report.builder.DynamicReports.cmp;

import com.zaldevik.bl.beans.PrintJob;
import com.zaldevik.fx.app.resources.R;

import net.sf.dynamicreports.jasper.builder.JasperReportBuilder;
import net.sf.dynamicreports.report.builder.style.StyleBuilder;
import net.sf.dynamicreports.report.constant.HorizontalAlignment;

class CallWaiterJasperPrintBuilder extends BaseJasperPrintBuilder {

    /**
     * Static style shared by all instances, used only for the table number.
     */
    private static final StyleBuilder STYLE_BIG = newStyle().bold().setFontSize(20); 
    
    final Integer tableNumber;
    final boolean requestBill;
    
    public CallWaiterJasperPrintBuilder(Integer tableNumber, boolean requestBill) {
        this.tableNumber = tableNumber;
        this.requestBill = requestBill;
    }
    
    public CallWaiterJasperPrintBuilder(final JasperPrintBuilder.DatabaseAdapter databaseAdapter, Integer tableNumber, boolean requestBill) {
        super(databaseAdapter);
        this.tableNumber = tableNumber;
        this.requestBill = requestBill;
    }

    @Override
    protected JasperReportBuilder getJasperReportBuilder() {
    	final String messageText;
    	// true prints the bill-requested message; false prints the plain waiter call.
    	if (requestBill) {
    		messageText = R.string("bill_requested_to_table");
    	} else {
    		messageText = R.string("need_waiter_to_table");
    	}
        return getBaseJasperReportBuilder()
                    .addTitle(
                        newTextField(databaseAdapter.getRestaurantName()).setStyle(STYLE_BOLD),
                        cmp.line().setPen(DEFAULT_PEN),
                        newTextField(getDateTimeString()),
                        newTextField(messageText + ":"),
                        newTextField(tableNumber)
                            .setStyle(STYLE_BIG).setHorizontalAlignment(HorizontalAlignment.CENTER)
                        )
                    .setReportName(PrintJob.Type.CALL_WAITER.toString() + "_" + getDateTimeString())
                ;
    }
}
