package com.zaldevik.fx.app.api.reports;

import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.api.printing.BaseReportHolder;

import java.util.Map;

/**
 * Builder for Report entities.
 * Should gather header and rows, that used in report printing.
 *
 * Also holds some constants for visualization in tables: dividers between different groups, total row etc.
 * {@link #getHeader()} and {@link #getPrintHolder()} return objects that can be used directly in printing stuff.
 *
 * Key point: reports can be printed and visualized in different types of collection, but can be exported too.
 * So every {@link ReportBuilder} can return three forms: printable(or rows collection), table view and
 * processing (xls) view.
 */
public abstract class BaseReportBuilder implements ReportBuilder {

    /**
     * These marker strings are read from the resource bundle when each builder is created.
     * Subclasses recognise divider and total rows by comparing a row name with them.
     */
    protected final String TABLE_DIVIDER = ResManager.getInstance().getResources().getString("tab_reports_table_divider");
    protected final String TABLE_TOTAL = ResManager.getInstance().getResources().getString("tab_reports_table_total");
    protected final String TABLE_TOTAL_TOTAL = ResManager.getInstance().getResources().getString("tab_reports_table_total_total");
    /**
     * This marker stands for a blank spacer row, a single space. Value columns compare the row
     * name with it to decide when to stay empty.
     */
    protected final String TABLE_ROW = " ";

    protected Map<HeaderLine, String> header;
    private BaseReportHolder.ReportTypes reportType;

    public BaseReportBuilder(Map<HeaderLine, String> header, BaseReportHolder.ReportTypes reportType) {
        this.header = header;
        this.reportType = reportType;
    }

    /**
     * Subclasses add their rows to the holder here. The holder already has the header fields and
     * date range set when this is called.
     */
    protected abstract void setPrintHolder(BaseReportHolder reportPrintHolder);

    @Override
    public Map<HeaderLine, String> getHeader() {
        return header;
    }

    @Override
    public BaseReportHolder getPrintHolder() {
        BaseReportHolder reportPrintHolder = new BaseReportHolder(
                getHeader().get(HeaderLine.NAME),
                reportType,
                getHeader().get(HeaderLine.REPORT_TYPE),
                getHeader().get(HeaderLine.FIRST),
                getHeader().get(HeaderLine.LAST));
        reportPrintHolder.setDateRange(getHeader().get(HeaderLine.RANGE));

        setPrintHolder(reportPrintHolder);

        return reportPrintHolder;
    }
}
