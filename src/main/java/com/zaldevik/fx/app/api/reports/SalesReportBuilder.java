/*
 * Turns the rows of a ReportData into three outputs: rows for a print holder, column arrays for
 * spreadsheet export, and a three-column JavaFX table. Each output walks holderResults in the same
 * list order and shows the same three values: name, item count and sum. A zero item count shows as
 * a single space everywhere. Print and export divide sum by 100 before formatPrice, while the
 * table passes the raw sum to formatLongPrice.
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

public class SalesReportBuilder extends BaseReportBuilder
{
    final int HEADER_ROWS_COUNT = 0;
    /**
     * Taken from the ReportData in the constructor and shared by all three outputs; the table view
     * is given this same list wrapped by FXCollections.observableList.
     */
    private List<HolderResult> holderResults;

    public SalesReportBuilder(ReportData reportData, Map<HeaderLine, String> header, BaseReportHolder.ReportTypes reportType)
    {
        super(header, reportType);
        this.holderResults = reportData.getHolderResults();
    }

    @Override
    public void setPrintHolder(BaseReportHolder reportPrintHolder)
    {
        // Row index into the print holder, starting at 0 with one row per holder.
        int i = 0;
        for (HolderResult holder : holderResults)
        {
            reportPrintHolder.addStringToRowValues(i, holder.name);
            // Indentation for print goes through the holder's padding, while the table builds it
            // from spaces.
            reportPrintHolder.setPaddingToRowValues(i, holder.nesting);

            // A zero count becomes " ", so a row with itemsNumber 0 prints blank instead of "0".
            reportPrintHolder.addStringToRowValues(i, String.valueOf(holder.itemsNumber != 0 ? holder.itemsNumber : " "));
            // Sum is divided by 100.0 before formatting, e.g. 1250 becomes 12.5.
            reportPrintHolder.addStringToRowValues(i, String.valueOf(FormatterUtils.formatPrice(holder.sum / 100.0)));

            // Rows that are not items are marked as folders in the print output.
            reportPrintHolder.setFolder(i, !holder.isItem);

            i++;
        }
    }

    @Override
    public void setExportArray(List<List<String>> arraysForXls)
    {
        // Export is column-major: each inner list is one column, starting with its localized
        // header and followed by one entry per holder. The name column carries no nesting
        // indentation.
        ArrayList<String> arrayForXls;
        arrayForXls = new ArrayList<>();
        arrayForXls.add(resources.getString("tab_reports_table_name"));
        int i = 0;
        for (HolderResult holder : holderResults)
        {
            arrayForXls.add(holder.name);
            i++;
        }
        arraysForXls.add(arrayForXls);

        arrayForXls = new ArrayList<>();
        arrayForXls.add(resources.getString("tab_reports_table_number"));
        i = 0;
        for (HolderResult holder : holderResults)
        {
            arrayForXls.add(String.valueOf(holder.itemsNumber != 0 ? holder.itemsNumber : " "));
            i++;
        }
        arraysForXls.add(arrayForXls);

        arrayForXls = new ArrayList<>();
        arrayForXls.add(resources.getString("tab_reports_table_sum"));
        i = 0;
        for (HolderResult holder : holderResults)
        {
            arrayForXls.add(String.valueOf(FormatterUtils.formatPrice(holder.sum / 100.0)));
            i ++;
        }
        arraysForXls.add(arrayForXls);
    }

    /**
     * Looked up once per builder instance and used for the column headers in both export and
     * table.
     */
    ResourceBundle resources = ResManager.getInstance().getResources();

    @Override
    public void setTableView(TableView reportView)
    {
        // The cell value factories below cast each row to HolderResult, which holds only because
        // the items are this list.
        reportView.setItems(FXCollections.observableList(holderResults));

        TableColumn tc;
        tc = new TableColumn(resources.getString("tab_reports_table_name"));
        // Column widths are bound to 0.65, 0.1 and 0.2 of the table width, 0.95 in total, so they
        // follow resizing.
        tc.prefWidthProperty().bind(reportView.widthProperty().multiply(0.65));
        tc.getStyleClass().addAll("left-align");
        tc.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<List<String>, String>, ObservableValue<String>>() {
            public ObservableValue<String> call(TableColumn.CellDataFeatures<List<String>, String> p) {
                // The generic type says List<String>, but the row object is a HolderResult; the
                // raw TableColumn lets this cast compile.
                HolderResult holder = (HolderResult) p.getValue();
                StringBuilder nesting = new StringBuilder();
                // Three spaces per nesting level, e.g. nesting 2 gives six leading spaces.
                for (int i = 0; i < holder.nesting; i++)
                {
                    nesting.append("   ");
                }
                return new SimpleStringProperty(nesting.toString() + holder.name);
            }
        });
        tc.setCellFactory(ReportsTabController.regularCellFactory);
        reportView.getColumns().add(tc);

        tc = new TableColumn(resources.getString("tab_reports_table_number"));
        ReportsTabController.manageTableCellsStyle(tc);
        tc.prefWidthProperty().bind(reportView.widthProperty().multiply(0.1));
        tc.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<List<String>, String>, ObservableValue<String>>() {
            public ObservableValue<String> call(TableColumn.CellDataFeatures<List<String>, String> p) {
                HolderResult holder = (HolderResult) p.getValue();
                return new SimpleStringProperty(String.valueOf(holder.itemsNumber != 0 ? holder.itemsNumber : " "));
            }
        });
        reportView.getColumns().add(tc);

        tc = new TableColumn(resources.getString("tab_reports_table_sum"));
        ReportsTabController.manageTableCellsStyle(tc);
        tc.prefWidthProperty().bind(reportView.widthProperty().multiply(0.2));
        tc.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<List<String>, String>, ObservableValue<String>>() {
            public ObservableValue<String> call(TableColumn.CellDataFeatures<List<String>, String> p)
            {
                HolderResult holder = (HolderResult) p.getValue();
                // Unlike print and export, the raw sum goes to formatLongPrice with no division by
                // 100 here.
                return new SimpleStringProperty(FormatterUtils.formatLongPrice(holder.sum));
            }
        });
        reportView.getColumns().add(tc);
    }
}
