/*
 * Presents gross profit rows (HolderResult) in three forms: printable rows in a BaseReportHolder,
 * column lists for xls export, and columns of a JavaFX TableView. All three call the same six cell
 * formatters in the same order (name, gross income, net income, employee cost, gross profit, cost
 * ratio), so they show identical text. Divider and TABLE_ROW rows leave the income and profit
 * cells blank, and total rows show amounts without a user name. employeeCost and profit are
 * divided by 100 before formatting, while sum and sumNet are formatted as stored.
 */
package com.zaldevik.fx.app.api.reports;

import com.zaldevik.bl.FormatterUtils;
import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.api.printing.BaseReportHolder;
import com.zaldevik.fx.app.view.ReportsTabController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.util.Callback;

public class GrossProfitReportBuilder extends BaseReportBuilder {

    private final int HEADER_ROWS_COUNT = 0;
    /**
     * Bundle that supplies the column header texts for both the export and the table view.
     */
    private ResourceBundle resources = ResManager.getInstance().getResources();

    /**
     * Rows in display order; the table view wraps this list itself rather than a copy.
     */
    private List<HolderResult> holderResults;

    public GrossProfitReportBuilder(List<HolderResult> holderResults, Map<HeaderLine, String> header, BaseReportHolder.ReportTypes reportType) {
        super(header, reportType);
        this.holderResults = holderResults;
    }

    private String getName(HolderResult s){
        return s.name;
    }

    /**
     * Shows the same text as getEmployeeCost, except that its blank is an empty string. A regular
     * row with a user gives name : cost, a total row gives just the cost, and a divider or a row
     * without a user gives empty. For example, employeeCost 12345 with userName W gives W :
     * followed by the formatted 123.45.
     */
    private String getEmployeeCostRatio(HolderResult s){
        if(!s.name.equals(TABLE_DIVIDER) && s.userName != null && (!s.name.equals(TABLE_TOTAL) && !s.name.equals(TABLE_TOTAL_TOTAL)))
            return s.userName+" : "+ FormatterUtils.formatPrice(s.employeeCost/100.0);
        else if (!s.name.equals(TABLE_DIVIDER) && s.userName != null)
            return FormatterUtils.formatPrice(s.employeeCost/100.0);
        else
            return "";
    }

    private String getGrossProfit(HolderResult s) {
        // TABLE_ROW is a single space, so spacer rows and dividers both get a single-space cell
        // here.
        if(s.name.equals(TABLE_DIVIDER) || s.name.equals(TABLE_ROW))
            return String.valueOf(" ");
        else
            return FormatterUtils.formatPrice(s.profit/100.0);
    }

    /**
     * The divider and null-user test comes first, so a total row without a user still yields a
     * blank; only after it are totals printed without the user prefix.
     */
    private String getEmployeeCost(HolderResult s){
        if(s.name.equals(TABLE_DIVIDER) || s.userName == null)
            return String.valueOf(" ");
        else if(s.name.equals(TABLE_TOTAL) || s.name.equals(TABLE_TOTAL_TOTAL))
            return FormatterUtils.formatPrice(s.employeeCost/100.0);
        else
            return s.userName+" : "+ FormatterUtils.formatPrice(s.employeeCost/100.0);
    }

    private String getNetIncome(HolderResult s){
        // sumNet goes to formatPrice without the division by 100 that employeeCost and profit get.
        if(s.name.equals(TABLE_DIVIDER) || s.name.equals(TABLE_ROW))
            return String.valueOf(" ");
        else
            return FormatterUtils.formatPrice(s.sumNet);
    }

    private String getGrossIncome(HolderResult s){
        if(s.name.equals(TABLE_DIVIDER) || s.name.equals(TABLE_ROW))
            return String.valueOf(" ");
        else
            return FormatterUtils.formatPrice(s.sum);
    }

    @Override
    public void setPrintHolder(BaseReportHolder reportPrintHolder) {
        // i is the row index in the print holder, so row i matches holderResults element i. The
        // six values are appended in the same order as the export and table columns.
        int i=0;
        for (HolderResult hr : holderResults){
            reportPrintHolder.addStringToRowValues(i, getName(hr));
            reportPrintHolder.addStringToRowValues(i, getGrossIncome(hr));
            reportPrintHolder.addStringToRowValues(i, getNetIncome(hr));
            reportPrintHolder.addStringToRowValues(i, getEmployeeCost(hr));
            reportPrintHolder.addStringToRowValues(i, getGrossProfit(hr));
            reportPrintHolder.addStringToRowValues(i, getEmployeeCostRatio(hr));
            // The row's nesting level is passed as that row's padding.
            reportPrintHolder.setPaddingToRowValues(i, hr.nesting);
            i++;
        }
    }



    @Override
    public void setExportArray(List<List<String>> arraysForXls){
        // Each list is one column holding a localized header first and then one cell per holder
        // result, so every column has holderResults.size() + 1 entries.
        ArrayList<String> dateColumn = new ArrayList<String>();
        ArrayList<String> grossIncomeColumn = new ArrayList<String>();
        ArrayList<String> netIncomeColumn = new ArrayList<String>();
        ArrayList<String> employeCostColumn = new ArrayList<String>();
        ArrayList<String> grossProfitColumn = new ArrayList<String>();
        ArrayList<String> employeCostRatioColumn = new ArrayList<String>();

        dateColumn.add(resources.getString("tab_reports_table_date"));
        grossIncomeColumn.add(resources.getString("tab_reports_table_gross_income"));
        netIncomeColumn.add(resources.getString("tab_reports_table_net_income"));
        employeCostColumn.add(resources.getString("tab_reports_table_employee_cost"));
        grossProfitColumn.add(resources.getString("tab_reports_table_gross_profit"));
        employeCostRatioColumn.add(resources.getString("tab_reports_table_cost_ratio"));

        for (HolderResult hr : holderResults) {
            dateColumn.add(getName(hr));
            grossIncomeColumn.add(getGrossIncome(hr));
            netIncomeColumn.add(getNetIncome(hr));
            employeCostColumn.add(getEmployeeCost(hr));
            grossProfitColumn.add(getGrossProfit(hr));
            employeCostRatioColumn.add(getEmployeeCostRatio(hr));
        }

        // Columns are appended to whatever arraysForXls already holds, and nothing is cleared
        // first.
        arraysForXls.add(dateColumn);
        arraysForXls.add(grossIncomeColumn);
        arraysForXls.add(netIncomeColumn);
        arraysForXls.add(employeCostColumn);
        arraysForXls.add(grossProfitColumn);
        arraysForXls.add(employeCostRatioColumn);
    }

    @Override
    public void setTableView(TableView reportView){
        // Columns are added without removing existing ones, so calling this again on the same view
        // adds a second set of columns.
        reportView.setItems(FXCollections.observableList(holderResults));

        TableColumn tc = new TableColumn(resources.getString("tab_reports_table_date"));
        tc.getStyleClass().addAll("left-align");
        // Widths follow the view's width: five columns take 15% each and the cost ratio column
        // takes 20%, 95% in total.
        tc.prefWidthProperty().bind(reportView.widthProperty().multiply(0.15));
        // Rows arrive untyped from the raw TableView, so each factory casts the row to
        // HolderResult and wraps the formatter's text in a new SimpleStringProperty.
        tc.setCellValueFactory(new Callback<TableColumn.CellDataFeatures, ObservableValue>() {
            @Override
            public ObservableValue call(TableColumn.CellDataFeatures cellDataFeatures) {
                return new SimpleStringProperty(getName((HolderResult) cellDataFeatures.getValue()));
            }
        });
        // Only the name column uses the regular cell factory with left alignment; the money
        // columns get their styling from manageTableCellsStyle.
        tc.setCellFactory(ReportsTabController.regularCellFactory);
        reportView.getColumns().add(tc);

        TableColumn tc2 = new TableColumn(resources.getString("tab_reports_table_gross_income"));
        ReportsTabController.manageTableCellsStyle(tc2);
        tc2.prefWidthProperty().bind(reportView.widthProperty().multiply(0.15));
        tc2.setCellValueFactory(new Callback<TableColumn.CellDataFeatures, ObservableValue>() {
            @Override
            public ObservableValue call(TableColumn.CellDataFeatures cellDataFeatures) {
                return new SimpleStringProperty(getGrossIncome((HolderResult) cellDataFeatures.getValue()));
            }
        });
        reportView.getColumns().add(tc2);

        TableColumn tc3 = new TableColumn(resources.getString("tab_reports_table_net_income"));
        ReportsTabController.manageTableCellsStyle(tc3);
        tc3.prefWidthProperty().bind(reportView.widthProperty().multiply(0.15));
        tc3.setCellValueFactory(new Callback<TableColumn.CellDataFeatures, ObservableValue>() {
            @Override
            public ObservableValue call(TableColumn.CellDataFeatures cellDataFeatures) {
                return new SimpleStringProperty(getNetIncome((HolderResult) cellDataFeatures.getValue()));
            }
        });
        reportView.getColumns().add(tc3);

        TableColumn tc4 = new TableColumn(resources.getString("tab_reports_table_employee_cost"));
        ReportsTabController.manageTableCellsStyle(tc4);
        tc4.prefWidthProperty().bind(reportView.widthProperty().multiply(0.15));
        tc4.setCellValueFactory(new Callback<TableColumn.CellDataFeatures, ObservableValue>() {
            @Override
            public ObservableValue call(TableColumn.CellDataFeatures cellDataFeatures) {
                return new SimpleStringProperty(getEmployeeCost((HolderResult) cellDataFeatures.getValue()));
            }
        });
        reportView.getColumns().add(tc4);

        TableColumn tc5 = new TableColumn(resources.getString("tab_reports_table_gross_profit"));
        ReportsTabController.manageTableCellsStyle(tc5);
        tc5.prefWidthProperty().bind(reportView.widthProperty().multiply(0.15));
        tc5.setCellValueFactory(new Callback<TableColumn.CellDataFeatures, ObservableValue>() {
            @Override
            public ObservableValue call(TableColumn.CellDataFeatures cellDataFeatures) {
                return new SimpleStringProperty(getGrossProfit((HolderResult) cellDataFeatures.getValue()));
            }
        });
        reportView.getColumns().add(tc5);

        TableColumn tc6 = new TableColumn(resources.getString("tab_reports_table_cost_ratio"));
        ReportsTabController.manageTableCellsStyle(tc6);
        // This column takes 20% rather than 15%, and its cells can carry a user name prefix.
        tc6.prefWidthProperty().bind(reportView.widthProperty().multiply(0.2));
        tc6.setCellValueFactory(new Callback<TableColumn.CellDataFeatures, ObservableValue>() {
            @Override
            public ObservableValue call(TableColumn.CellDataFeatures cellDataFeatures) {
                return new SimpleStringProperty(getEmployeeCostRatio((HolderResult) cellDataFeatures.getValue()));
            }
        });
        reportView.getColumns().add(tc6);
    }
}
