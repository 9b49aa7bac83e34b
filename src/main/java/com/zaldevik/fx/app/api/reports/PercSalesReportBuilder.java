/*
 * Turns the list of HolderResult rows from a ReportData into the three outputs of a
 * percent-of-sales report: rows in a print holder, columns of strings for spreadsheet export, and
 * columns of a JavaFX TableView. Each output shows name, item count, sum and percent for every
 * row, in list order. The print path formats the long sum with formatLongPrice, while export and
 * table divide it by 100 and use formatPrice. Print and table show a zero count or zero percent as
 * a single space; export blanks only a zero count.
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

public class PercSalesReportBuilder extends BaseReportBuilder
{
    /**
     * With 0 here, the first holder is written to row index 0 of the print holder.
     */
    final int HEADER_ROWS_COUNT = 0;

    private List<HolderResult> holderResults;

    ResourceBundle resources = ResManager.getInstance().getResources();

    public PercSalesReportBuilder(ReportData reportData, Map<HeaderLine, String> header, BaseReportHolder.ReportTypes reportType)
    {
        super(header, reportType);
        // Keeps the list ReportData returns, which is its own field and not a copy, so the print,
        // export and table outputs all read that same list.
        holderResults = reportData.getHolderResults();
    }

    @Override
    public void setPrintHolder(BaseReportHolder reportPrintHolder)
    {
        // One row per holder, in list order, starting at HEADER_ROWS_COUNT.
        int i = HEADER_ROWS_COUNT;
        for (HolderResult holder : holderResults)
        {
            reportPrintHolder.addStringToRowValues(i, holder.name);
            // The ternary mixes a number and a String, so String.valueOf gets an Object: a count
            // of 3 gives "3" and a count of 0 gives " ".
            reportPrintHolder.addStringToRowValues(i, String.valueOf((holder.itemsNumber != 0 ? holder.itemsNumber : " ")));
            reportPrintHolder.addStringToRowValues(i, String.valueOf(FormatterUtils.formatLongPrice(holder.sum)));
            // Only a percent of exactly zero is blanked; any other value goes through
            // formatDblPercent.
            reportPrintHolder.addStringToRowValues(i, (holder.percent == 0 ? " " : String.valueOf(FormatterUtils.formatDblPercent(holder.percent))));
            // Nesting depth becomes the row's padding, and rows that are not items are marked as
            // folders.
            reportPrintHolder.setPaddingToRowValues(i, holder.nesting);
            reportPrintHolder.setFolder(i, !holder.isItem);
            i++;
        }
    }

    /**
     * Appends four columns to arraysForXls, in the order name, number, sum, percent. Each column
     * is a list whose first entry is its localized heading, followed by one value per holder, so
     * each column has holderResults.size() + 1 entries.
     */
    public void setExportArray(List<List<String>> arraysForXls)
    {
        ArrayList<String> arrayForXls = new ArrayList<String>();
        //Item
        arrayForXls.add(resources.getString("tab_reports_table_name"));
        int i = HEADER_ROWS_COUNT;
        for(HolderResult holder : holderResults){
            arrayForXls.add(holder.name);
            i++;
        }
        arraysForXls.add(arrayForXls);
        //Number
        arrayForXls = new ArrayList<String>();
        arrayForXls.add(resources.getString("tab_reports_table_number"));
        i = HEADER_ROWS_COUNT;
        for(HolderResult holder : holderResults) {
            arrayForXls.add(String.valueOf((holder.itemsNumber != 0 ? holder.itemsNumber : " ")));
            i++;
        }
        arraysForXls.add(arrayForXls);
        //Sum
        arrayForXls = new ArrayList<String>();
        arrayForXls.add(resources.getString("tab_reports_table_sum"));
        i = HEADER_ROWS_COUNT;
        for(HolderResult holder : holderResults) {
            // The sum is divided by 100 as a double before formatting, so 1250 becomes 12.5.
            arrayForXls.add(String.valueOf(FormatterUtils.formatPrice(((double)holder.sum)/100)));
            i++;
        }
        arraysForXls.add(arrayForXls);
        //Percent
        arrayForXls = new ArrayList<String>();
        arrayForXls.add(resources.getString("tab_reports_table_perc"));
        i = HEADER_ROWS_COUNT;
        for(HolderResult holder : holderResults) {
            // Unlike the print and table paths, a zero percent is still formatted here rather than
            // blanked.
            arrayForXls.add(String.valueOf(FormatterUtils.formatDblPercent(holder.percent)));
            i++;
        }
        arraysForXls.add(arrayForXls);
    }

    @Override
    public void setTableView(TableView reportView)
    {
        // The table's items wrap the holder list itself, so the rows follow that list.
        reportView.setItems(FXCollections.observableList(holderResults));
        //Name
        TableColumn tc = new TableColumn(resources.getString("tab_reports_table_name"));
        // Column widths follow the table width at 45%, 10%, 20% and 20%, which adds up to 95% of
        // it.
        tc.prefWidthProperty().bind(reportView.widthProperty().multiply(0.45));
        tc.getStyleClass().addAll("left-align");
        tc.setCellValueFactory(new Callback<TableColumn.CellDataFeatures, ObservableValue>() {
            public ObservableValue call(TableColumn.CellDataFeatures cellDataFeatures) {
                HolderResult holder = (HolderResult) cellDataFeatures.getValue();
                StringBuilder nesting = new StringBuilder();
                // Three spaces per nesting level, so nesting 2 puts six spaces before the name.
                for(int i = 0; i < holder.nesting; i++)
                    nesting.append("   ");
                return new SimpleStringProperty(nesting.toString() + holder.name);
            }
        });
        tc.setCellFactory(ReportsTabController.regularCellFactory);
        reportView.getColumns().add(tc);
        //Number
        tc = new TableColumn(resources.getString("tab_reports_table_number"));
        // The three numeric columns are styled by manageTableCellsStyle, while the name column
        // uses the left-align class and regularCellFactory.
        ReportsTabController.manageTableCellsStyle(tc);
        tc.prefWidthProperty().bind(reportView.widthProperty().multiply(0.1));
        tc.setCellValueFactory(new Callback<TableColumn.CellDataFeatures, ObservableValue>() {
            public ObservableValue call(TableColumn.CellDataFeatures cellDataFeatures) {
                HolderResult holder = (HolderResult) cellDataFeatures.getValue();
                return new SimpleStringProperty(String.valueOf((holder.itemsNumber != 0 ? holder.itemsNumber : " ")));
            }
        });
        reportView.getColumns().add(tc);
        //Amount
        tc = new TableColumn(resources.getString("tab_reports_table_sum"));
        ReportsTabController.manageTableCellsStyle(tc);
        tc.prefWidthProperty().bind(reportView.widthProperty().multiply(0.2));
        tc.setCellValueFactory(new Callback<TableColumn.CellDataFeatures, ObservableValue>() {
            public ObservableValue call(TableColumn.CellDataFeatures cellDataFeatures) {
                HolderResult holder = (HolderResult) cellDataFeatures.getValue();
                return new SimpleStringProperty(String.valueOf(FormatterUtils.formatPrice(((double)holder.sum)/100)));
            }
        });
        reportView.getColumns().add(tc);
        //Percentage
        tc = new TableColumn(resources.getString("tab_reports_table_perc"));
        ReportsTabController.manageTableCellsStyle(tc);
        tc.prefWidthProperty().bind(reportView.widthProperty().multiply(0.2));
        tc.setCellValueFactory(new Callback<TableColumn.CellDataFeatures, ObservableValue>() {
            public ObservableValue call(TableColumn.CellDataFeatures cellDataFeatures) {
                HolderResult holder = (HolderResult) cellDataFeatures.getValue();
                return (holder.percent == 0.0f) ? new SimpleStringProperty(String.valueOf(" ")) : new SimpleStringProperty(String.valueOf(FormatterUtils.formatDblPercent(holder.percent)));
            }
        });
        reportView.getColumns().add(tc);
    }

}
