/*
 * Prints an hours report in which rows are grouped by employee name. Each row holds name, login,
 * logout, hours and earned as strings. The name feeds a hidden grouping column, and a separate
 * text field shows the trimmed name in place of a group header. A separator line under a detail
 * row is printed only where the row's name equals the subtotal label.
 */
package com.zaldevik.fx.app.api.printing.builders;

import com.zaldevik.fx.app.api.printing.BaseReportHolder;
import com.zaldevik.fx.app.resources.R;

import net.sf.dynamicreports.report.base.expression.AbstractSimpleExpression;
import net.sf.dynamicreports.report.builder.DynamicReports;
import net.sf.dynamicreports.report.builder.column.ColumnBuilder;
import net.sf.dynamicreports.report.builder.column.TextColumnBuilder;
import net.sf.dynamicreports.report.builder.column.ValueColumnBuilder;
import net.sf.dynamicreports.report.builder.component.ComponentBuilder;
import net.sf.dynamicreports.report.builder.component.TextFieldBuilder;
import net.sf.dynamicreports.report.builder.group.GroupBuilder;
import net.sf.dynamicreports.report.constant.GroupHeaderLayout;
import net.sf.dynamicreports.report.constant.HorizontalAlignment;
import net.sf.dynamicreports.report.datasource.DRDataSource;
import net.sf.dynamicreports.report.definition.ReportParameters;

class HoursReportJasperPrintBuilder extends ReportJasperPrintBuilder {

    private static final String NAME_FIELD_NAME = "name";
    private static final String LOGIN_FIELD_NAME = "login";
    private static final String LOGOUT_FIELD_NAME = "logout";
    private static final String HOURS_FIELD_NAME = "hours";
    private static final String EARNED_FIELD_NAME = "earned";

    private static final String TOTAL = R.string("tab_reports_table_total_total");
    /**
     * Resolved once when the class loads; rows meant to close a group must carry exactly this text
     * in their name field for the separator to print.
     */
    private static final String SUBTOTAL = R.string("tab_reports_table_total");

    /**
     * Has no title and is left out of getColumns; it exists only as the grouping key for
     * getGroups, so consecutive rows with equal names fall into one group.
     */
    private final ValueColumnBuilder<?, String> nameColumn =
            newColumn(null, NAME_FIELD_NAME, DynamicReports.type.stringType());

    /**
     * Reads the raw name field and trims it; a null name would throw NullPointerException from
     * toString.
     */
    private static class GroupHeaderExpression extends AbstractSimpleExpression<String> {
        @Override
        public String evaluate(ReportParameters reportParameters) {
            return reportParameters.getFieldValue(NAME_FIELD_NAME).toString().trim();
        }
    }

    /**
     * removeLineWhenBlank drops the line when the trimmed name is empty, so blank-named rows take
     * no header space.
     */
    private final TextFieldBuilder<String> groupHeader = newTextField(new GroupHeaderExpression()).removeLineWhenBlank();

    /**
     * True only on the subtotal row; a null name compares false and prints no line.
     */
    private static class PrintLineExpression extends AbstractSimpleExpression<Boolean> {
        @Override
        public Boolean evaluate(ReportParameters reportParameters) {
            return SUBTOTAL.equals(reportParameters.getFieldValue(NAME_FIELD_NAME));
        }
    }

    public HoursReportJasperPrintBuilder(BaseReportHolder report) {
        super(report);
    }

    public HoursReportJasperPrintBuilder(DatabaseAdapter databaseAdapter, BaseReportHolder report) {
        super(databaseAdapter, report);
    }

    @Override
    protected DRDataSource createDataSource() {
        return new DRDataSource(NAME_FIELD_NAME, LOGIN_FIELD_NAME, LOGOUT_FIELD_NAME, HOURS_FIELD_NAME
                , EARNED_FIELD_NAME);
    }

    @Override
    protected ComponentBuilder[] getDetailHeaders() {
        // The name text field is the only detail header component, standing in for the group
        // header that getGroups leaves empty.
        return new ComponentBuilder[] {groupHeader};
    }

    @Override
    protected ComponentBuilder[] getDetailFooters() {
        // The line is printed only where PrintLineExpression returns true, which is the subtotal
        // row.
        return new ComponentBuilder[] {DynamicReports.cmp.line().setPrintWhenExpression(new PrintLineExpression())};
    }

    @Override
    protected GroupBuilder[] getGroups() {
        // EMPTY layout and zero padding stop the group from drawing its own header, so the name
        // shows only through groupHeader.
        return new GroupBuilder[] {
                DynamicReports.grp.group(nameColumn).setHeaderLayout(GroupHeaderLayout.EMPTY).setPadding(0)
        };
    }

    @Override
    protected ColumnBuilder[] getColumns() {
        // Four visible columns, all centred strings; the name appears only through the group
        // header text.
        return new ColumnBuilder[]{
                ((TextColumnBuilder) newColumn(R.string("tab_reports_table_login"), LOGIN_FIELD_NAME, DynamicReports.type.stringType()).setTitleStyle(COLUMN_TITLE_STYLE))
                        .setHorizontalAlignment(HorizontalAlignment.CENTER),

                ((TextColumnBuilder) newColumn(R.string("tab_reports_table_logout"), LOGOUT_FIELD_NAME, DynamicReports.type.stringType()).setTitleStyle(COLUMN_TITLE_STYLE))
                        .setHorizontalAlignment(HorizontalAlignment.CENTER),

                ((TextColumnBuilder) newColumn(R.string("tab_reports_table_hours"), HOURS_FIELD_NAME, DynamicReports.type.stringType()).setTitleStyle(COLUMN_TITLE_STYLE))
                        .setHorizontalAlignment(HorizontalAlignment.CENTER),

                ((TextColumnBuilder) newColumn(R.string("tab_reports_table_earned"), EARNED_FIELD_NAME, DynamicReports.type.stringType()).setTitleStyle(COLUMN_TITLE_STYLE))
                        .setHorizontalAlignment(HorizontalAlignment.CENTER),
        };
    }
}
