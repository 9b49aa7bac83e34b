/*
 * Creates popup dialogs owned by one stage; the report view uses an FXML location that is resolved
 * once, when the class loads, and shared by every factory.
 */
package com.zaldevik.fx.app.view.dialogs;

import com.zaldevik.fx.app.api.reports.ReportBuilder;

import java.net.URL;

import javafx.stage.Stage;

/**
 * Factory for popup dialog windows.
 *
 */
public class DialogFactory {

    public static final URL REPORTS_PATH;

    static {
        // Looked up on the classpath, so this is null if the FXML is not packaged.
        REPORTS_PATH = DialogFactory.class.getResource("/com/zaldevik/fx/app/view/dialogs/ReportView.fxml");
    }

    private final Stage stage;

    public DialogFactory(Stage stage) {
        this.stage = stage;
    }

    public BaseDialog getReportViewDialog(ReportBuilder reportBuilder) {
        return ReportViewDialog.instantiateReportViewDialog(stage, REPORTS_PATH, reportBuilder);
    }
}
