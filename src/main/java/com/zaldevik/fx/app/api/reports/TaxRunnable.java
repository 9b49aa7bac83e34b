/*
 * Prepares the tax report. init keeps only RESOLVED_PAID orders and names the report after the tax
 * string in upper case. It then builds a TaxReportBuilder and calls build on it straight away, so
 * the builder handed out already holds its lines.
 */
package com.zaldevik.fx.app.api.reports;

import com.zaldevik.bl.beans.BillStatus;
import com.zaldevik.bl.beans.Order;
import com.zaldevik.fx.app.api.printing.BaseReportHolder;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.utils.CommonPredicates;
import com.google.common.collect.Collections2;

import java.util.Collection;
import java.util.ResourceBundle;

/**
 * Extracts data for day orders tax into formats, usable for reporting processes
 */
public class TaxRunnable extends ReportRunnable
{
    Collection<Order> orders;
    TaxReportBuilder reportBuilder;

    /**
     *
     * @param reportSource generic Order source
     */
    public TaxRunnable(ReportSource reportSource, ResourceBundle resources)
    {
        super(reportSource, resources);
    }

    @Override
    public void init()
    {
        setReportTypeName(SettingsStorage.getInstance().getTaxString().toUpperCase());
        // This is a live filtered view; build iterates it once to produce the report lines.
        orders = Collections2.filter(reportSource.getFilteredOrders(false),
                CommonPredicates.orderBillStatus(BillStatus.RESOLVED_PAID));
        reportBuilder = new TaxReportBuilder(orders, getHeader(orders, getReportTypeName(), BaseReportHolder.ReportTypes.REPORT_TAX), BaseReportHolder.ReportTypes.REPORT_TAX);
        // Without this call, reportLines stays empty and every output renders nothing.
        reportBuilder.build();
    }

    @Override
    public ReportBuilder getReportBuilder()
    {
        return reportBuilder;
    }
}
