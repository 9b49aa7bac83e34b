/*
 * Prepares the void report from orders whose bill status is RESOLVED_VOID. It builds detailed
 * holder results with the paid status set to RESOLVED_VOID and the non-pay header disabled. Those
 * results are rendered through SalesReportBuilder under REPORT_SALES, so the void report has the
 * sales report's layout. getReportBuilder returns null until init has run.
 */
package com.zaldevik.fx.app.api.reports;

import com.zaldevik.bl.beans.BillStatus;
import com.zaldevik.bl.beans.Order;
import com.zaldevik.fx.app.api.printing.BaseReportHolder;
import com.zaldevik.fx.app.api.reports.salesdetailed.SalesDetailedHolderResultsBuilder;
import com.zaldevik.fx.app.utils.CommonPredicates;
import com.google.common.collect.Collections2;

import java.util.Collection;
import java.util.ResourceBundle;

public class VoidRunnable extends ReportRunnable
{
    Collection<Order> orders;
    ReportData reportData;
    SalesReportBuilder salesReportBuilder;

    public VoidRunnable(ReportSource reportSource, ResourceBundle resources)
    {
        super(reportSource, resources);
    }

    @Override
    public void init()
    {
        setReportTypeName(resources.getString("tab_reports_void"));

        // The same RESOLVED_VOID filter is applied here and passed again as the paid status below.
        orders = getOrders();

        reportData = new SalesDetailedHolderResultsBuilder(reportSource.getDataService())
                .setOrders(orders)
                .setPaidStatus(BillStatus.RESOLVED_VOID)
                .setNonPayHeaderEnabled(false)
                .build();

        // The header comes from reportData, and the type passed is REPORT_SALES, not a separate
        // void type.
        salesReportBuilder = new SalesReportBuilder(reportData, getHeader(reportData, getReportTypeName(), BaseReportHolder.ReportTypes.REPORT_SALES), BaseReportHolder.ReportTypes.REPORT_SALES);
    }

    private Collection<Order> getOrders()
    {
        return Collections2.filter(reportSource.getFilteredOrders(false),
                CommonPredicates.orderBillStatus(BillStatus.RESOLVED_VOID));
    }

    @Override
    public ReportBuilder getReportBuilder()
    {
        return salesReportBuilder;
    }
}
