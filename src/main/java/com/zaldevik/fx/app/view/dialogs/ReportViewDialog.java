/*
 * Shows a report by swapping a scene into an existing stage rather than opening a new window. The
 * factory takes the scene and controller that SceneHolder returns for the FXML URL, applies the
 * current CSS, and loads the report data. Closing, through either callback path, returns the
 * application to its main screen.
 */
package com.zaldevik.fx.app.view.dialogs;

import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.SceneHolder;
import com.zaldevik.fx.app.api.reports.ReportBuilder;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.utils.Utils;

import java.net.URL;

import javafx.scene.Scene;
import javafx.stage.Stage;

public class ReportViewDialog implements BaseDialog {

    private final Stage stage;

    private final Scene scene;

    private final ReportViewController controller;

    public static ReportViewDialog instantiateReportViewDialog(Stage stage, URL resUrl, ReportBuilder reportBuilder) {

        SceneHolder.Holder h = SceneHolder.getScene(resUrl);

        ReportViewController controller = (ReportViewController) h.getController();

        Scene scene = h.getScene();

        Utils.manageCss(scene, Main.getInstance(), SettingsStorage.getInstance());

        ReportViewDialog dialog = new ReportViewDialog(stage, scene, controller);

        // Data is loaded after construction, so the controller already holds the close callback by
        // the time the report is shown.
        controller.setData(reportBuilder);

        return dialog;
    }

    public ReportViewDialog(Stage stage, Scene scene, ReportViewController controller) {
        this.stage = stage;
        this.scene = scene;
        this.controller = controller;
        // Finish and cancel both lead to close, so the controller's close button returns to the
        // main screen.
        DialogCallback callback = new DialogCallback() {
            @Override
            public void onInputFinish(Object value) {
                close();
            }

            @Override
            public void onInputCancel() {
                close();
            }
        };
        setCallback(callback);
    }

    @Override
    public void show() {
        // With a null stage show does nothing, because this dialog never creates its own window.
        if (stage != null) {
            stage.setScene(scene);
        }
    }

    @Override
    public void close() {
        Main.getInstance().displayMainScreen();
    }

    @Override
    public void setCallback(DialogCallback callback) {
        controller.setCallback(callback);
    }
}
