/*
 * Aggregates tax figures from a collection of orders into an ordered list of ReportLine text/value
 * pairs. build must run first, since it fills reportLines. The print, export and table methods
 * then only render that list. The line order is: turnover including tax, turnover excluding tax,
 * one base line per rate ascending, total tax, and one tax-amount line per non-zero rate
 * ascending.
 */
package com.zaldevik.fx.app.api.reports;

import com.zaldevik.bl.FormatterUtils;
import com.zaldevik.bl.beans.Order;
import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.api.printing.BaseReportHolder;
import com.zaldevik.fx.app.resources.R;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.utils.Utils;
import com.zaldevik.fx.app.view.ReportsTabController;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.util.Callback;

/**
 * Builder for tax report
 */
public class TaxReportBuilder extends BaseReportBuilder
{

    /**
     * First print row index; at 0, the tax lines start at row 0.
     */
    int HEADER_LINES_COUNT = 0;
    private static final String TAB = "    ";
    private Collection<Order> orders;
    /**
     * Read from the orders' paid VAT, and used in the same unit as totalIncludeVat after that
     * value is divided by 100.
     */
    private double totalVat;
    /**
     * Sum of order totals with taxes, divided by 100 when shown.
     */
    private long totalIncludeVat;

    /**
     * build appends to this list and never clears it.
     */
    private ArrayList<ReportLine> reportLines = new ArrayList<>();

    public TaxReportBuilder(Collection<Order> orders, Map<HeaderLine, String> header, BaseReportHolder.ReportTypes reportType)
    {
        super(header, reportType);
        Utils.requireNonNull(orders);
        this.orders = orders;
    }

    /**
     * One report row. tag carries the tax percent on per-rate lines so they can be sorted, and it
     * stays null on total lines.
     */
    private static class ReportLine
    {
        public ReportLine(String text, Double value)
        {
            this.text = text;
            this.value = value;
        }

        private String text;
        private Double value;
        private Object tag;

        public String getText()
        {
            return text;
        }

        public void setText(String text)
        {
            this.text = text;
        }

        public Double getValue()
        {
            return value;
        }

        public void setValue(Double value)
        {
            this.value = value;
        }

        public Object getTag()
        {
            return tag;
        }

        public void setTag(Object tag)
        {
            this.tag = tag;
        }
    }

    public void build()
    {
        Utils.requireNonNull(orders);

        // cache both sums
        Map<Double, Double> taxesPerLevel = new HashMap<>();
        // Both maps are keyed by tax percent: taxesPerLevel sums the tax amounts, basesPerLevel
        // sums the amounts before tax.
        Map<Double, Double> basesPerLevel = new HashMap<>();

        // total bill sell
        final long[] total = {0};

        // tax sums
        final double[] totalVat = {0};
        // Running totals are kept in one-element arrays and are only read and written inside this
        // method.
        final double[] totalWith0Vat = {0};

        // here we get tax data from orders
        for (Order order : this.orders)
        {
            // separate to levels
            final HashMap<Double, Double> orderVat = order.getVatByPercents(SettingsStorage.getInstance());
            for (Map.Entry<Double, Double> entry : orderVat.entrySet())
            {
                Double percent = entry.getKey();
                Double hpExTax = entry.getValue();
                double hpTax = hpExTax * (percent / 100); // tax amount for this level

                // let's put amounts in caches

                // ... amount of tax
                if (taxesPerLevel.get(percent) != null)
                    taxesPerLevel.put(percent, taxesPerLevel.get(percent) + hpTax);
                else
                    taxesPerLevel.put(percent, hpTax);
                // ... base sum
                if (basesPerLevel.get(percent) != null)
                    basesPerLevel.put(percent, basesPerLevel.get(percent) + hpExTax);
                else
                    basesPerLevel.put(percent, hpExTax);

                // if tax = 0
                if (percent == 0)
                {
                    totalWith0Vat[0] += hpExTax;
                }
            }
            // total for order sum
            total[0] += order.getTotalWithTaxes(SettingsStorage.getInstance());
            totalVat[0] += order.getTotalyPayedVAT(SettingsStorage.getInstance());
        }

        // set the building results
        this.totalIncludeVat = total[0];
        this.totalVat = totalVat[0];

        // no tax amount line for the 0% level
        taxesPerLevel.remove(0d);

        // line 1. Total with Tax
        reportLines.add(new ReportLine(String.format(R.string("total.turn.over.including.s.s"), SettingsStorage.getInstance().getTaxString()), totalIncludeVat / 100.0));

        // line 2. Total without tax
        reportLines.add(new ReportLine(String.format(ResManager.getInstance().getResources().getString("total.turn.over.excluding.s.s"), SettingsStorage.getInstance().getTaxString()), totalIncludeVat / 100.0 - this.totalVat));

        // we prepare basic sums of lines, after taxes
        List<ReportLine> taxRateLines = new ArrayList<ReportLine>();

        // HashMap iteration order is unspecified, which is why these lines are sorted by tag
        // before being appended.
        for (Map.Entry<Double, Double> entry : basesPerLevel.entrySet())
        {
            Double percent = entry.getKey();
            Double sum = entry.getValue();
            ReportLine rl = new ReportLine(TAB + String.format(R.string("tax_rate_s_s"), SettingsStorage.getInstance().getTaxString(), Double.toString(percent)), sum);
            rl.setTag(percent);
            taxRateLines.add(rl);
        }
        // sort report lines
        Collections.sort(taxRateLines, new Comparator<ReportLine>() {
            @Override
            public int compare(ReportLine arg0, ReportLine arg1)
            {
                // Sorts ascending by percent, e.g. 0.0, 10.0, 21.0.
                return  Double.compare((Double) arg0.getTag(), (Double) arg1.getTag());
            }
        });
        reportLines.addAll(taxRateLines);

        // total sum of taxes
        reportLines.add(new ReportLine(String.format(R.string("total.s.s"), SettingsStorage.getInstance().getTaxString()), this.totalVat));

        // we prepare sub-lines for each tax lines
        List<ReportLine> taxAmountLines = new ArrayList<ReportLine>();

        // Because of the earlier removal, there is one line per non-zero rate.
        for (Map.Entry<Double, Double> entry : taxesPerLevel.entrySet())
        {
            Double percent = entry.getKey();
            Double sum = entry.getValue();
            ReportLine rl = new ReportLine(TAB + String.format(R.string("tax_s_s"), SettingsStorage.getInstance().getTaxString(), Double.toString(percent)), sum);
            rl.setTag(percent);
            taxAmountLines.add(rl);
        }
        // sort report lines
        Collections.sort(taxAmountLines, new Comparator<ReportLine>() {
            @Override
            public int compare(ReportLine arg0, ReportLine arg1)
            {
                return  Double.compare((Double) arg0.getTag(), (Double) arg1.getTag());
            }
        });
        reportLines.addAll(taxAmountLines);
    }

    @Override
    public void setPrintHolder(BaseReportHolder reportPrintHolder)
    {
        // Each line fills one print row with two cells, text and value, with the value rounded
        // HALF_UP.
        final int[] i = {HEADER_LINES_COUNT};
        for (ReportLine taxLine : reportLines)
        {
            reportPrintHolder.addStringToRowValues(i[0], taxLine.getText());
            reportPrintHolder.addStringToRowValues(i[0], FormatterUtils.formatPrice(taxLine.getValue(), RoundingMode.HALF_UP));
            i[0]++;
        }
    }

    @Override
    public void setExportArray(List<List<String>> arraysForXls)
    {
        // Two columns, texts and formatted values, with no header entry at the top of either.
        ArrayList<String> arrayForXls1 = new ArrayList<>();
        ArrayList<String> arrayForXls2 = new ArrayList<>();

        for (ReportLine taxLine : reportLines)
        {
            arrayForXls1.add(taxLine.getText());
            arrayForXls2.add(FormatterUtils.formatPrice(taxLine.getValue(), RoundingMode.HALF_UP));
        }

        arraysForXls.add(arrayForXls1);
        arraysForXls.add(arrayForXls2);
    }

    @Override
    public void setTableView(TableView reportView)
    {
        // Each of the two columns takes 0.48 of the table width.
        double TAX_WIDTH = 0.48;
        double SUM_WIDTH = 0.48;

        reportView.setItems(FXCollections.observableList(reportLines));

        TableColumn tc;

        // The first column's header is the configured tax string itself.
        tc = new TableColumn(SettingsStorage.getInstance().getTaxString());
        tc.prefWidthProperty().bind(reportView.widthProperty().multiply(TAX_WIDTH));
        tc.getStyleClass().addAll("left-align");
        tc.setCellFactory(ReportsTabController.regularCellFactory);
        tc.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<List<String>, String>, ObservableValue<String>>() {
            public ObservableValue<String> call(TableColumn.CellDataFeatures<List<String>, String> p) {
                ReportLine taxLine = (ReportLine) p.getValue();
                return new SimpleStringProperty(taxLine.getText());
            }
        });
        reportView.getColumns().add(tc);

        tc = new TableColumn(R.string("sum"));
        tc.prefWidthProperty().bind(reportView.widthProperty().multiply(SUM_WIDTH));
        tc.setCellFactory(ReportsTabController.regularRightCellFactory);
        tc.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<List<String>, String>, ObservableValue<String>>() {
            public ObservableValue<String> call(TableColumn.CellDataFeatures<List<String>, String> p) {
                ReportLine taxLine = (ReportLine) p.getValue();
                // Uses the same HALF_UP formatting as print and export, so all three outputs show
                // matching values.
                return new SimpleStringProperty(FormatterUtils.formatPrice(taxLine.getValue(), RoundingMode.HALF_UP));
            }
        });
        reportView.getColumns().add(tc);
    }
}
