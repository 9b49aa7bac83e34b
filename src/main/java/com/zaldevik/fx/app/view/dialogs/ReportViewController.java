/*
 * Controller for the report view that fills a table and a block of header labels from a
 * ReportBuilder, and forwards the close button to a callback. setData must run after FXML
 * injection, and setCallback must run before the close button is pressed.
 */
package com.zaldevik.fx.app.view.dialogs;

import com.zaldevik.fx.app.api.reports.HeaderLine;
import com.zaldevik.fx.app.api.reports.ReportBuilder;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;

public class ReportViewController implements Initializable {

    @FXML
    private VBox hld_info;

    @FXML
    private TableView report;

    private DialogCallback callback;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {

    }

    public void setData(ReportBuilder reportBuilder) {

        // Columns are cleared first so a reused view does not keep the previous report's columns
        // before the builder adds its own.
        report.getColumns().clear();

        reportBuilder.setTableView(report);

        setHeager(reportBuilder);
    }

    private void setHeager(ReportBuilder reportBuilder) {

        // Fixed top-to-bottom order of the header lines.
        List<HeaderLine> keys =  new ArrayList(Arrays.asList(
                HeaderLine.NAME,
                HeaderLine.PRINTED,
                HeaderLine.REPORT_TYPE,
                HeaderLine.CURRENCY,
                HeaderLine.RANGE,
                HeaderLine.FIRST,
                HeaderLine.LAST,
                HeaderLine.COUNT)
        );

        hld_info.getChildren().clear();

        for (HeaderLine key : keys) {

            Label label = new Label(reportBuilder.getHeader().get(key));

            // The report name gets the larger text style class and every other line gets the
            // smaller one.
            if(key == HeaderLine.NAME) {
                label.getStyleClass().addAll("txt_size_22");
            } else {
                label.getStyleClass().addAll("txt_size_18");
            }

            hld_info.getChildren().add(label);
        }
    }

    public void setCallback(DialogCallback callback) {
        this.callback = callback;
    }

    @FXML
    private void closeButtonPressed() {
        // Passes null because this view collects no input value.
        callback.onInputFinish(null);
    }
}
