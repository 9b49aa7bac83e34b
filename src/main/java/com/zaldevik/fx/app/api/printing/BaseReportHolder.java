/*
 * Holds one printable report as a JSON-bindable bean: heading fields (header, type, name, first
 * and last bill, date range) plus an ordered list of rows. Each row is a list of cell strings with
 * a first-column padding and a folder flag. Rows are filled by index through addStringToRowValues,
 * setPaddingToRowValues and setFolder, which all call checkAndFillRows first, so a row can be
 * addressed before it exists. Methods marked JsonIgnore stay out of Jackson binding, and unknown
 * JSON properties are skipped on read.
 */
package com.zaldevik.fx.app.api.printing;

import com.zaldevik.fx.app.resources.R;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseReportHolder {


    /**
     * One report line; Jackson builds it through the no-argument constructor and the setters.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class BaseReportToPrintRow{


        /**
         * Starts at 0 until set and is stored as given, with no range check.
         */
        private int firstColumnPadding;

        private boolean folder = false;


        /**
         * Values for row
         */
        private List<String> rowValues = new ArrayList<String>();

        public BaseReportToPrintRow() {

        }


        public int getFirstColumnPadding() {
            return firstColumnPadding;
        }

        public void setFirstColumnPadding(int firstColumnPadding) {
            this.firstColumnPadding = firstColumnPadding;
        }

        /**
         * Returns the live list, so changes the caller makes show up in this row.
         */
        public List<String> getRowValues() {
            return rowValues;
        }

        /**
         * Replaces the list that addStringToRow appends to; after setRowValues(null),
         * addStringToRow throws NullPointerException.
         */
        public void setRowValues(List<String> rowValues) {
            this.rowValues = rowValues;
        }


        @JsonIgnore
        public void addStringToRow(String stringToAdd) {
            rowValues.add(stringToAdd);
        }

        public boolean isFolder() {
            return folder;
        }

        public void setFolder(boolean folder) {
            this.folder = folder;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static enum ReportTypes {
        REPORT_SALES,
        REPORT_PERCSALES,
        REPORT_NONPAY,
        REPORT_HOURS,
        REPORT_GROSSPROFIT,
        REPORT_TAX
    }

    /**
     * Header
     */
    private String header;

    /**
     * Type of report
     */
    private ReportTypes reportType;

    private String reportName;

    /**
     * First bill number
     */
    private String billFirst;

    /**
     * Last bill number
     */
    private String billLast;


    /**
     * String with date range for report
     */
    private String dateRange;


    /**
     * A row's position in this list is the row number used by the index-based setters below; the
     * list starts empty.
     */
    private List<BaseReportToPrintRow> rows = new ArrayList<BaseReportToPrintRow>();


    public BaseReportHolder() {
    }


    /**
     * Delegates to setHeaders, leaving dateRange null and rows empty.
     */
    public BaseReportHolder(String header, ReportTypes reportType, String reportName, String billFirst, String billLast) {
        this();
        setHeaders(header, reportType, reportName, billFirst, billLast);
    }


    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public ReportTypes getReportType() {
        return reportType;
    }


    public void setReportType(ReportTypes reportType) {
        this.reportType = reportType;
    }


    public String getReportName() {
        return reportName;
    }

    /**
     * Built on every call from the resource label and the currency code currently in settings, not
     * stored; as a public getter Jackson writes it out as reportCurrency, and on reading back
     * ignoreUnknown lets that property pass, since there is no setter.
     */
    public String getReportCurrency() {
        return R.string("tab_reports_header_currency") + " " + SettingsStorage.getInstance().getCurrencyCode();
    }


    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public String getBillFirst() {
        return billFirst;
    }

    public void setBillFirst(String billFirst) {
        this.billFirst = billFirst;
    }

    public String getBillLast() {
        return billLast;
    }

    public void setBillLast(String billLast) {
        this.billLast = billLast;
    }


    /**
     * Returns the live list, so callers adding or removing rows change this holder directly.
     */
    public List<BaseReportToPrintRow> getRows() {
        return rows;
    }

    public void setRows(List<BaseReportToPrintRow> rows) {
        this.rows = rows;
    }

    public String getDateRange() {
        return dateRange;
    }

    public void setDateRange(String dateRange) {
        this.dateRange = dateRange;
    }

    /**
     * Adds string to row
     *
     * @param row
     * @param stringToAdd
     */
    @JsonIgnore
    public void addStringToRowValues(int row, String stringToAdd) {
        // Growing the list first means that a call with row 2 on an empty holder creates rows 0, 1
        // and 2 and appends the string to row 2.
        checkAndFillRows(row);
        rows.get(row).addStringToRow(stringToAdd);
    }


    @JsonIgnore
    public void setPaddingToRowValues(int row, int padding) {
        checkAndFillRows(row);
        rows.get(row).setFirstColumnPadding(padding);
    }


    @JsonIgnore
    public void setFolder(int row, boolean folder) {
        checkAndFillRows(row);
        rows.get(row).setFolder(folder);
    }

    /**
     * Ensures the row exists, adding empty rows as needed
     *
     * @param row
     */
    @JsonIgnore
    private void checkAndFillRows(int row) {
        // Appends blank rows until index row exists: with size 0 and row 3 it adds four rows. A
        // negative row adds nothing, and the following rows.get throws IndexOutOfBoundsException.
        while (rows.size() <= row) {
            rows.add(new BaseReportToPrintRow());
        }
    }


    /**
     * Sets headers for report
     *
     * @param header
     * @param reportType
     * @param reportName
     * @param billFirst
     * @param billLast
     */
    @JsonIgnore
    public void setHeaders(String header, ReportTypes reportType, String reportName, String billFirst, String billLast) {
        // Only these five fields are overwritten; dateRange and rows keep their values.
        this.header = header;
        this.reportType = reportType;
        this.reportName = reportName;
        this.billFirst = billFirst;
        this.billLast = billLast;
    }


    @JsonIgnore
    public void resetHolders() {
        // Only rows are dropped; the header fields and dateRange are kept, so the holder can be
        // refilled under the same heading.
        rows.clear();
    }

    /**
     * Returns row with columnsNumber empty strings
     *
     * @param columnsNumber
     * @return
     */
    @JsonIgnore
    private BaseReportToPrintRow getEmptyPrintRow(int columnsNumber) {
        BaseReportToPrintRow row = new BaseReportToPrintRow();

        // Each cell is a single space rather than an empty string; a columnsNumber of zero or less
        // yields a row with no values.
        for (int i = 0; i < columnsNumber; i++) {
            row.addStringToRow(" ");
        }

        return row;
    }

}
