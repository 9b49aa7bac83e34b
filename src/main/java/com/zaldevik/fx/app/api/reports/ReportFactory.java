/*
 * Creates a new ReportRunnable of the chosen report type on each call. Every runnable gets the
 * same ReportSource and ResourceBundle given at construction. Nothing is cached, so each call
 * gives a separate instance with its own state, ready for a callback and a run.
 */
package com.zaldevik.fx.app.api.reports;

import java.util.ResourceBundle;

public class ReportFactory
{
    /**
     * Set once and passed on to every runnable; the factory never reads them itself.
     */
    private ReportSource reportSource;
    private ResourceBundle resources;

    public ReportFactory(ReportSource reportSource, ResourceBundle resources) {
        this.reportSource = reportSource;
        this.resources = resources;
    }
    public ReportRunnable getSalesDetailedRunnable(){
        return new SalesDetailedRunnable(reportSource, resources);
    }
    public ReportRunnable getSalesDetailedPercentRunnable(){
        return new SalesDetailedPercentRunnable(reportSource, resources);
    }
    public ReportRunnable getSalesSummaryRunnable(){
        return new SalesSummaryRunnable(reportSource, resources);
    }
    public ReportRunnable getTaxRunnable(){
        return new TaxRunnable(reportSource, resources);
    }
    public ReportRunnable getNonPayRunnable(){
        return new NonPayRunnable(reportSource, resources);
    }
    public ReportRunnable getVoidRunnable(){
        return new VoidRunnable(reportSource, resources);
    }
    public ReportRunnable getHoursRunnable(){
        return new HoursRunnable(reportSource, resources);
    }
    public ReportRunnable getDiscountRunnable(){
        return new DiscountRunnable(reportSource, resources);
    }
    public ReportRunnable getPaymentMethodsRunnable(){
        return  new PaymentMethodsRunnable(reportSource, resources);
    }
    public ReportRunnable getGrossProfitRunnable(){
        return new GrossProfitRunnable(reportSource, resources);
    }
}
