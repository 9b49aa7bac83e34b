/*
 * Lays out a sales report as a table of name, number and sum, grouped on a hidden group-by value,
 * with folder rows in bold and name cells indented by nesting level. Each source row goes through
 * convertRowValues. A row whose first value is the nonpay label or a bill status name becomes
 * three text subtotals in subtotalAtColumnHeader. Any other row is extended to fit the six-field
 * data source from createDataSource. The subtotal list is filled during row conversion and read by
 * getSubtotalAtColumnHeader, so rows must be converted before subtotals are requested. The
 * condition styles read level and folder fields straight from the data source while the report is
 * filled.
 */
package com.zaldevik.fx.app.api.printing.builders;

import static net.sf.dynamicreports.report.builder.DynamicReports.grp;
import static net.sf.dynamicreports.report.builder.DynamicReports.sbt;
import static net.sf.dynamicreports.report.builder.DynamicReports.stl;
import static net.sf.dynamicreports.report.builder.DynamicReports.type;

import com.zaldevik.bl.beans.BillStatus;
import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.api.printing.BaseReportHolder;
import com.zaldevik.fx.app.resources.R;
import com.zaldevik.fx.app.utils.Utils;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import net.sf.dynamicreports.report.base.expression.AbstractSimpleExpression;
import net.sf.dynamicreports.report.builder.column.ColumnBuilder;
import net.sf.dynamicreports.report.builder.column.ValueColumnBuilder;
import net.sf.dynamicreports.report.builder.group.GroupBuilder;
import net.sf.dynamicreports.report.builder.style.ConditionalStyleBuilder;
import net.sf.dynamicreports.report.builder.style.StyleBuilder;
import net.sf.dynamicreports.report.builder.subtotal.SubtotalBuilder;
import net.sf.dynamicreports.report.constant.HorizontalAlignment;
import net.sf.dynamicreports.report.datasource.DRDataSource;
import net.sf.dynamicreports.report.definition.ReportParameters;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.design.JRDesignField;

class SalesReportJasperPrintBuilder extends ReportJasperPrintBuilder {

    /**
     * Left padding added per nesting level, so a row at level 3 is indented by 15.
     */
    private static int PADDING_PER_LEVEL = 5;
    /**
     * Label of the nonpay row; isSubtotalRow compares it to the first value ignoring case.
     */
    private static final String NON_PAY = R.string("tab_reports_table_nonpay");

    /**
     * Field names read back by the condition expressions below; they must match the names given to
     * createDataSource.
     */
    protected static final String LEVEL_FIELD_NAME = "level";
    protected static final String FOLDER_FIELD_NAME = "is_folder";

    protected static final String NAME_FIELD_NAME = "name";
    protected static final String NUMBER_FIELD_NAME = "number";
    protected static final String SUM_FIELD_NAME = "sum";
    protected static final String GROUP_BY_FIELD_NAME = "group-by";

    /**
     * Filled by convertRowValues with three subtotals (name, number, sum) for each subtotal row,
     * in the order the rows arrive.
     */
    protected final List<SubtotalBuilder> subtotalAtColumnHeader = new ArrayList<>();

    protected final ColumnBuilder nameColumn = newColumn(R.string("tab_reports_table_name"), NAME_FIELD_NAME, type.stringType())
            .setTitleStyle(COLUMN_TITLE_STYLE).setStyle(FIRST_STYLE_ITEM).setHorizontalAlignment(HorizontalAlignment.LEFT);

    protected final ColumnBuilder numberColumn = newColumn(R.string("tab_reports_table_number"), NUMBER_FIELD_NAME, type.stringType())
            .setTitleStyle(COLUMN_TITLE_STYLE).setStyle(STYLE_ITEM).setFixedWidth(24).setHorizontalAlignment(HorizontalAlignment.RIGHT);

    protected final ColumnBuilder sumColumn = newColumn(R.string("tab_reports_table_sum"), SUM_FIELD_NAME, type.stringType())
            .setStyle(STYLE_ITEM).setTitleStyle(RIGHT_TITLE_STYLE).setFixedWidth(50).setHorizontalAlignment(HorizontalAlignment.RIGHT);

    /**
     * Its title is just the field name; the column is used only as the group key and is not listed
     * in getColumns.
     */
    protected final ValueColumnBuilder groupByColumn = newColumn(GROUP_BY_FIELD_NAME, GROUP_BY_FIELD_NAME, type.stringType())
            .setTitleStyle(RIGHT_TITLE_STYLE).setHorizontalAlignment(HorizontalAlignment.LEFT);

    /**
     * Bold when the row's is_folder field is true. It must stay above STYLE_ITEM and
     * FIRST_STYLE_ITEM, because static fields initialize in textual order and those styles would
     * otherwise get null.
     */
    protected static ConditionalStyleBuilder folderStyle = stl.conditionalStyle(new FolderConditionExpression()).bold();
    protected static final StyleBuilder STYLE_ITEM = newStyle().conditionalStyles(folderStyle);
    /**
     * Covers levels 1 to 10; a deeper level matches no padding condition and is not indented.
     */
    protected static final StyleBuilder FIRST_STYLE_ITEM = getFirstStyleItem(10);

    /**
     * Adds one conditional style per level on top of the folder style; the style whose level
     * matches the row applies, e.g. level 2 gives left padding 2 * 5 = 10.
     */
    private static StyleBuilder getFirstStyleItem(int max_level){
        StyleBuilder padding = newStyle().conditionalStyles(folderStyle);
        for(int i =1;i<=max_level;i++){
            padding.addConditionalStyle(stl.conditionalStyle(new PaddingConditionExpression(i)).setLeftPadding(i * PADDING_PER_LEVEL));
        }
        return padding;
    }

    /**
     * Appended as the group-by value to every data row, so rows carrying the same value land in
     * one group.
     */
    protected String currentGroup = "";

    /**
     * Create new instance of SalesReportJasperPrintBuilder
     *
     * @param report BaseReportHolder object to be printed
     */
    public SalesReportJasperPrintBuilder(BaseReportHolder report) {
        super(report);
    }

    public SalesReportJasperPrintBuilder(JasperPrintBuilder.DatabaseAdapter databaseAdapter, BaseReportHolder report){
        super(databaseAdapter, report);
    }

    @Override
    protected DRDataSource createDataSource() {
        // Field order must match the lists from convertRowValues: name, number and sum from the
        // row, then group, folder flag and level.
        return new DRDataSource(NAME_FIELD_NAME,
                NUMBER_FIELD_NAME,
                SUM_FIELD_NAME,
                GROUP_BY_FIELD_NAME,
                FOLDER_FIELD_NAME,
                LEVEL_FIELD_NAME
        );
    }

    @Override
    protected GroupBuilder[] getGroups() {
        // One group on the hidden group-by column, with no padding around its header.
        return new GroupBuilder[]{
                grp.group(groupByColumn).setPadding(0)
        };
    }

    @Override
    protected ColumnBuilder[] getColumns() {
        return new ColumnBuilder[]{nameColumn, numberColumn, sumColumn};
    }

    @Override
    protected SubtotalBuilder[] getSubtotalAtColumnHeader() {
        return subtotalAtColumnHeader.toArray(new SubtotalBuilder[subtotalAtColumnHeader.size()]);
    }

    /**
     * A row counts as a subtotal when its trimmed, upper-cased first value equals the nonpay label
     * ignoring case or, outside the nonpay report, equals the upper-cased display name of any bill
     * status. A null first value never counts.
     */
    protected final boolean isSubtotalRow(BaseReportHolder.ReportTypes reportType, List<String> rowValues) {
        Utils.requireNonNull(reportType, rowValues);
        String firstValue = rowValues.get(0);

        if (firstValue == null) return false;

        firstValue = firstValue.trim().toUpperCase();

        // Guava's transform returns a live view, so each contains call looks up every status name
        // again through ResManager.
        Collection<String> statuses = Collections2.transform(Arrays.asList(BillStatus.values()), new Function<BillStatus,
                String>() {
            @Override
            @Nullable
            public String apply(@Nullable BillStatus input) {
                return ResManager.getInstance().getBillStatusName(input).toUpperCase();
            }
        });

        // here we check every row for equal one of names of bill statuses,
        // but not in case of the nonpay report. There only the 'Nonpay'
        // row counts as a subtotal
        return NON_PAY.equalsIgnoreCase(firstValue) ||
                (reportType != BaseReportHolder.ReportTypes.REPORT_NONPAY && statuses.contains(firstValue));
    }

    @Override
    protected List<Object> convertRowValues(BaseReportHolder.ReportTypes reportType, BaseReportHolder.BaseReportToPrintRow row) {
        // Subtotal rows are turned into header subtotals and yield null instead of values; other
        // rows yield their values followed by group, folder flag and padding level.
        List<String> rowValues = row.getRowValues();
        List<Object> result = new ArrayList<>();
        Utils.requireNonNull(reportType, rowValues);

        // A subtotal row must carry at least three values, since the first three are read here.
        if (isSubtotalRow(reportType, rowValues)) {
            SubtotalBuilder nameSubtotal = sbt.text(rowValues.get(0), nameColumn);
            nameSubtotal.setStyle(STYLE_BOLD);
            subtotalAtColumnHeader.add(nameSubtotal);

            SubtotalBuilder numberSubtotal = sbt.text(rowValues.get(1), numberColumn);
            numberSubtotal.setStyle(RIGHT_TITLE_STYLE);
            subtotalAtColumnHeader.add(numberSubtotal);

            SubtotalBuilder sumSubtotal = sbt.text(rowValues.get(2), sumColumn);
            sumSubtotal.setStyle(RIGHT_TITLE_STYLE);
            subtotalAtColumnHeader.add(sumSubtotal);
            return null;
        }
        // The result must follow createDataSource's field order; this holds only when the row's
        // values are exactly name, number and sum.
        rowValues.add(currentGroup);
        result.addAll(rowValues);
        result.add(row.isFolder());
        result.add(row.getFirstColumnPadding());
        return result;
    }

    /**
     * True only for rows whose level field equals the level given at construction.
     */
    private static class PaddingConditionExpression extends AbstractSimpleExpression<Boolean> {
        JRDesignField field;
        int level;

        public PaddingConditionExpression(int level) {
            this.level = level;
            field = new JRDesignField();
            field.setName(SalesReportJasperPrintBuilder.LEVEL_FIELD_NAME);
        }

        @Override
        public Boolean evaluate(ReportParameters reportParameters) {
            try {
                // Reads the field straight from the DRDataSource, so the report must be filled
                // from a DRDataSource. A null level counts as no match.
                Integer value = (Integer)((DRDataSource) reportParameters.getParameterValue("REPORT_DATA_SOURCE")).getFieldValue(field);
                // A null level never matches, and the Integer is unboxed only after that check.
                return value != null && value == level;
            } catch (JRException e) {
                e.printStackTrace();
                // If the field cannot be read, the row gets no padding for this level.
                return false;
            }
        }
    }

    /**
     * Passes the row's is_folder value through as the bold condition.
     */
    private static class FolderConditionExpression extends AbstractSimpleExpression<Boolean> {
        JRDesignField field = new JRDesignField();

        public FolderConditionExpression() {
            field.setName(FOLDER_FIELD_NAME);
        }

        @Override
        public Boolean evaluate(ReportParameters reportParameters) {
            try {
                Boolean value = (Boolean)((DRDataSource) reportParameters.getParameterValue("REPORT_DATA_SOURCE")).getFieldValue(field);
                // A null field value is returned as is, not turned into false.
                return value;
            } catch (JRException e) {
                e.printStackTrace();
                return false;
            }
        }
    }
}
