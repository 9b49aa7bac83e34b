/*
 * Common contract of a report: a header map and print holder for printing, column arrays for
 * export, and columns for a TableView.
 */
package com.zaldevik.fx.app.api.reports;

import com.zaldevik.fx.app.api.printing.BaseReportHolder;

import java.util.List;
import java.util.Map;

import javafx.scene.control.TableView;

public interface ReportBuilder
{
    //for printing
    Map<HeaderLine, String> getHeader();

    BaseReportHolder getPrintHolder();

    //for export
    void setExportArray(List<List<String>> arraysForXls);

    //for TableView
    void setTableView(TableView reportView);
}
