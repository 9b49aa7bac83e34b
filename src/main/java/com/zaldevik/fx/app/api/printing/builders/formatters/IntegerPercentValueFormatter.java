/*
 * Adapts FormatterUtils.formatIntPercent as a DynamicReports value formatter, so report columns
 * holding Double percentages print as whole percents through one shared instance.
 */
package com.zaldevik.fx.app.api.printing.builders.formatters;

import com.zaldevik.bl.FormatterUtils;

import net.sf.dynamicreports.report.base.expression.AbstractValueFormatter;
import net.sf.dynamicreports.report.definition.ReportParameters;

/**
 * Format percentage as round percent value.
 */
public class IntegerPercentValueFormatter extends AbstractValueFormatter<String, Double> {

    /**
     * Created eagerly when the class loads, and the private constructor keeps this the only
     * instance that getInstance hands out.
     */
    private static final IntegerPercentValueFormatter instance = new IntegerPercentValueFormatter();

    public static IntegerPercentValueFormatter getInstance() {
        return instance;
    }

    private IntegerPercentValueFormatter() { }

    @Override
    public String format(Double cost, ReportParameters reportParameters) {
        return FormatterUtils.formatIntPercent(cost);

    }
}
