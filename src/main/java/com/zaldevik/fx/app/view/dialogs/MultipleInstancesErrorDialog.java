/*
 * Shows a modal warning that another copy of the application is running. One instance is created
 * on first use and kept, so the FXML loads only once. show returns false without opening anything
 * if the window is already visible, and true after it has been shown and closed. The close button
 * stops the application through Main.stop rather than only closing the window.
 */
package com.zaldevik.fx.app.view.dialogs;

import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.ResManager;

import java.io.IOException;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * An error dialog to display when user runs more than one instance of the application.
 *
 */
public class MultipleInstancesErrorDialog {
    private Parent root;
    private Stage stage;
    private Scene scene;

    /**
     * Shared by every call to show, so repeated calls reuse the same stage.
     */
    private static MultipleInstancesErrorDialog multipleInstancesErrorDialog = null;

    public static boolean show() {
        if (multipleInstancesErrorDialog == null) {
            multipleInstancesErrorDialog = new MultipleInstancesErrorDialog();
        }
        return multipleInstancesErrorDialog.showAndWait();
    }

    /**
     * Creates the error box.
     */
    private MultipleInstancesErrorDialog() {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("MultipleInstancesErrorDialog.fxml"),
                    ResManager.getInstance().getResources());
            root = (Parent) fxmlLoader.load();

            scene = new Scene(root);

            stage = new Stage();
            // It is owned by the main stage, and APPLICATION_MODAL blocks input to every other
            // window while it is open.
            stage.initOwner(Main.getInstance().getMainStage());
            stage.setScene(scene);
            stage.initStyle(StageStyle.UTILITY);
            stage.setResizable(false);
            stage.initModality(Modality.APPLICATION_MODAL);

            stage.setTitle(ResManager.getInstance().getResources().getString("second_instance_error_dialog_title"));

            final Button closeButton = (Button) root.lookup("#closeButton");
            closeButton.setDefaultButton(true);
            closeButton.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    close();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the error box and stops user from doing anything
     * else until user closes the error dialog.
     */
    private boolean showAndWait() {
        // Calling showAndWait on a stage that is already showing is illegal in JavaFX, so a second
        // request just returns false.
        if (stage.isShowing()) {
            // stage is already showing
            return false;
        }

        stage.showAndWait();
        return true;
    }

    public void close() {
        try {
            // Shuts the application down instead of closing the stage; any exception from stop is
            // ignored here.
            Main.getInstance().stop();
        } catch (Exception e) {
        }
    }
}
