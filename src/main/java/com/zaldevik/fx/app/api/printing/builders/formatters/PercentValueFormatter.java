/*
 * Adapts FormatterUtils.formatSimpelPercent as a DynamicReports value formatter for Double
 * percentage columns, through one eagerly created instance returned by getInstance.
 */
package com.zaldevik.fx.app.api.printing.builders.formatters;

import com.zaldevik.bl.FormatterUtils;

import net.sf.dynamicreports.report.base.expression.AbstractValueFormatter;
import net.sf.dynamicreports.report.definition.ReportParameters;

/**
 * Format percentage as percent value.
 */
public class PercentValueFormatter extends AbstractValueFormatter<String, Double> {

    private final static PercentValueFormatter instance = new PercentValueFormatter();

    public static PercentValueFormatter getInstance() {
        return instance;
    }

    private PercentValueFormatter() { }


    @Override
    public String format(Double cost, ReportParameters reportParameters) {
        // The ReportParameters argument is not consulted, so the output depends only on the value.
        return FormatterUtils.formatSimpelPercent(cost);
    }
}
