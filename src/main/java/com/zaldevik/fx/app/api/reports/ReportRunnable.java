/*
 * Base for report jobs run as a Runnable: run calls the subclass's init, then passes the builder
 * from getReportBuilder to the callback if one is set. In init, subclasses build their data and
 * use one of the two getHeader overloads to fill a header map with the restaurant name, print
 * time, report type, currency, selected date range, first and last order lines and a bill count.
 * The divider, total and grand-total labels are read once in the constructor, so
 * ResourceBundle.getString throws if the bundle lacks those keys.
 */
package com.zaldevik.fx.app.api.reports;

import com.zaldevik.bl.FormatterUtils;
import com.zaldevik.bl.beans.Order;
import com.zaldevik.bl.beans.RestaurantDetails;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.TemporaryRethrow;
import com.zaldevik.fx.app.api.printing.BaseReportHolder;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.util.Callback;

import org.joda.time.DateTimeUtils;

public abstract class ReportRunnable implements Runnable
{
    private String reportTypeName;
    /**
     * May stay null, in which case run only builds the report.
     */
    protected Callback<ReportBuilder, Void> callback;
    protected ResourceBundle resources;
    protected ReportSource reportSource;
    protected final String TABLE_DIVIDER;
    protected final String TABLE_TOTAL;
    protected final String TABLE_TOTAL_TOTAL;
    protected final String TABLE_ROW = " ";

    public ReportRunnable(ReportSource reportSource, ResourceBundle resources)
    {
        this.reportSource = reportSource;
        this.resources = resources;
        this.TABLE_DIVIDER = resources.getString("tab_reports_table_divider");
        this.TABLE_TOTAL = resources.getString("tab_reports_table_total");
        this.TABLE_TOTAL_TOTAL = resources.getString("tab_reports_table_total_total");
    }

    public void setReportTypeName(String reportTypeName) {
        this.reportTypeName = reportTypeName;
    }

    public String getReportTypeName() {
        return reportTypeName;
    }

    public abstract ReportBuilder getReportBuilder();

    public abstract void init();

    /**
     * init must come first because subclasses create their builder there; getReportBuilder would
     * return null before it.
     */
    public void run()
    {
        init();
        if(callback != null)
            callback.call(getReportBuilder());
    }

    public void setCallback(Callback<ReportBuilder, Void> callback)
    {
        this.callback = callback;
    }

    //**********************************************************************************************************Headers
    private List<String> getRangeHeaders(ReportData reportData, BaseReportHolder.ReportTypes tableType)
    {
        // Always returns two strings, first then last. Hours reports and runs with no orders get a
        // pair of divider labels instead of dates.
        List<String> range = new ArrayList<String>();
        String firstHeader = "";
        String lastHeader = "";
        if (tableType != BaseReportHolder.ReportTypes.REPORT_HOURS && reportData.getOrdersCount() > 0)
        {
            firstHeader = resources.getString("tab_reports_header_first") + " " + FormatterUtils.buildFullDateWithDayNameString(reportData.getMinOrderTime(), SettingsStorage.getInstance());
            lastHeader = resources.getString("tab_reports_header_last") + " " + FormatterUtils.buildFullDateWithDayNameString(reportData.getMaxOrderTime(), SettingsStorage.getInstance());
        }
        else
        {
            firstHeader = resources.getString("tab_reports_table_divider") + " " + resources.getString("tab_reports_table_divider");
            lastHeader = resources.getString("tab_reports_table_divider") + " " + resources.getString("tab_reports_table_divider");
        }
        range.add(firstHeader);
        range.add(lastHeader);
        return range;
    }

    private List<String> getRangeHeaders(List<Order> orders, BaseReportHolder.ReportTypes tableType)
    {
        List<String> range = new ArrayList<String>();
        String firstHeader = "";
        String lastHeader = "";
        // For hours reports only the first order is used: its creation time becomes the
        // first-login line and its last update time the last-login line, and both times must be
        // non-zero.
        if (tableType == BaseReportHolder.ReportTypes.REPORT_HOURS && orders.size() > 0 && orders.get(0).getLast_update_time() != 0 && orders.get(0).getCreation_time() != 0) {
            firstHeader = resources.getString("tab_reports_header_first_login") + " " + FormatterUtils.buildFullDateWithDayNameString(orders.get(0).getCreation_time(), SettingsStorage.getInstance());
            lastHeader = resources.getString("tab_reports_header_last_login") + " " + FormatterUtils.buildFullDateWithDayNameString(orders.get(0).getLast_update_time(), SettingsStorage.getInstance());
        }
        else if(tableType != BaseReportHolder.ReportTypes.REPORT_HOURS && orders != null && orders.size() > 0)
        {
            // Starting first at Long.MAX_VALUE and last at 0 lets the first order set both; last
            // update times 500, 200 and 900 give first 200 and last 900.
            long first = Long.MAX_VALUE;
            long last = 0;
            for (Order order : orders) {
                if (order.getLast_update_time() > last)
                    last = order.getLast_update_time();
                if (order.getLast_update_time() < first)
                    first = order.getLast_update_time();
            }
            firstHeader = resources.getString("tab_reports_header_first") + " " + FormatterUtils.buildFullDateWithDayNameString(first, SettingsStorage.getInstance());
            lastHeader = resources.getString("tab_reports_header_last") + " " + FormatterUtils.buildFullDateWithDayNameString(last, SettingsStorage.getInstance());
        }
        else
        {
            firstHeader = resources.getString("tab_reports_table_divider") + " " + resources.getString("tab_reports_table_divider");
            lastHeader = resources.getString("tab_reports_table_divider") + " " + resources.getString("tab_reports_table_divider");
        }
        range.add(firstHeader);
        range.add(lastHeader);
        return range;
    }

    /**
     * Fills the header lines that every report shares. A ServiceException while fetching the
     * restaurant details is rethrown as an unchecked TemporaryRethrow. The range end is the start
     * of the day after toDate minus 1 ms, so the range covers all of its last day.
     */
    private void setCommonHeader(String reportType, Map<HeaderLine, String> header)
    {
        //Shop
        RestaurantDetails restaurantDetails;
        try {
            restaurantDetails = reportSource.getDataService().getRestaurantDetails();
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }
        header.put(HeaderLine.NAME, restaurantDetails.getName());
        //Printed
        header.put(HeaderLine.PRINTED, resources.getString("tab_reports_header_printed") + " " + FormatterUtils.buildReportFullDateString(DateTimeUtils.currentTimeMillis(),
                SettingsStorage.getInstance()));
        //ReportType
        header.put(HeaderLine.REPORT_TYPE, resources.getString("tab_reports_header_reptype") + " " + reportType);
        //Currency Code
        header.put(HeaderLine.CURRENCY, resources.getString("tab_reports_header_currency") + " " + SettingsStorage.getInstance().getCurrencyCode());
        //Date range
        header.put(HeaderLine.RANGE, resources.getString("tab_reports_header_range") + " " + FormatterUtils.buildDateString(reportSource.getFromDate().getTime(), SettingsStorage.getInstance()) + " - " + FormatterUtils.buildDateString(nextDayStart(reportSource.getToDate().getTime()) - 1, SettingsStorage.getInstance()));

    }

    /**
     * Fills FIRST and LAST from the ReportData's times. COUNT is empty for gross-profit and hours
     * reports; otherwise it holds the stored orders count.
     */
    protected Map<HeaderLine, String> getHeader(ReportData reportData, String reportType, BaseReportHolder.ReportTypes tableType) throws TemporaryRethrow
    {
        Map<HeaderLine, String> header = new HashMap<HeaderLine, String>();
        setCommonHeader(reportType, header);
        //First and Last order times
        List<String> range = getRangeHeaders(reportData, tableType);
        header.put(HeaderLine.FIRST, range.get(0));
        header.put(HeaderLine.LAST, range.get(1));
        //Bills number
        if(tableType == BaseReportHolder.ReportTypes.REPORT_GROSSPROFIT || tableType == BaseReportHolder.ReportTypes.REPORT_HOURS)
            header.put(HeaderLine.COUNT, "");
        else
            header.put(HeaderLine.COUNT, resources.getString("tab_reports_header_bills") + " " + reportData.getOrdersCount());
        return header;
    }

    /**
     * The collection is copied into a list so getRangeHeaders can index it, and COUNT uses the
     * collection's size.
     */
    protected Map<HeaderLine, String> getHeader(Collection<Order> orders, String reportType, BaseReportHolder.ReportTypes tableType) throws TemporaryRethrow
    {
        Map<HeaderLine, String> header = new HashMap<HeaderLine, String>();
        setCommonHeader(reportType, header);
        //First and Last order times
        List<String> range = getRangeHeaders(Lists.newArrayList(orders), tableType);
        header.put(HeaderLine.FIRST, range.get(0));
        header.put(HeaderLine.LAST, range.get(1));
        //Bills number
        if(tableType == BaseReportHolder.ReportTypes.REPORT_GROSSPROFIT || tableType == BaseReportHolder.ReportTypes.REPORT_HOURS)
            header.put(HeaderLine.COUNT, "");
        else
            header.put(HeaderLine.COUNT, resources.getString("tab_reports_header_bills") + " " + orders.size());
        return header;
    }

    /**
     * The start of the next calendar day, so a day that the clocks change on keeps its own length.
     */
    protected static long nextDayStart(long dayStart) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dayStart);
        // Adding a calendar day in the default time zone, rather than a fixed 24 hours, makes the
        // step 23 or 25 hours long across a clock change.
        cal.add(Calendar.DAY_OF_MONTH, 1);
        return cal.getTimeInMillis();
    }
}
