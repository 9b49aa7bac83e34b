/*
 * Shows a modal printer-error window that is built once from an FXML layout and reused by every
 * later call to the static show method. The single instance is created lazily on the first call,
 * and its stage, owned by the main window, stays alive between showings. Closing the window from
 * either button copies the opt-out checkbox into a flag. Once that flag is set, later calls return
 * false without showing anything. The printer-setup button also closes the window and opens the
 * printing settings tab.
 */
package com.zaldevik.fx.app.view.dialogs;

import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.utils.DevExceptionHandler;

import java.io.IOException;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class PrintErrorDialog {

    private Parent root;
    private Stage stage;
    private Scene scene;
    private boolean doNotShowAnymore = false;

    private CheckBox doNotShowCheckbox = null;

    /**
     * Created on first use and kept for the whole run, so the stage and the opt-out flag persist
     * across calls.
     */
    private static PrintErrorDialog printErrorDialog = null;

    /**
     * Returns true only when the dialog was actually displayed and then dismissed, and false when
     * the user opted out or it is already open.
     */
    public static boolean show() {

        if (printErrorDialog == null) {
            printErrorDialog = new PrintErrorDialog();
        }

        return printErrorDialog.showAndWait();
    }

    private PrintErrorDialog() {

        try {
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("PrintErrorDialog.fxml"), ResManager.getInstance().getResources());

            root = (Parent) fxmlLoader.load();
            scene = new Scene(root);

            stage = new Stage();
            stage.initOwner(Main.getInstance().getMainStage());
            stage.setScene(scene);
            stage.initStyle(StageStyle.UTILITY);
            stage.setResizable(false);
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setTitle(ResManager.getInstance().getResources().getString("printer_error_dialog_title"));


            // Buttons and the checkbox are found by fx:id in the loaded tree rather than injected,
            // so these ids must match the FXML.
            Button closeButton = (Button) root.lookup("#closeButton");
            Button setupPrintersButton = (Button) root.lookup("#setupPrintersButton");

            // Enter triggers Close, which also records the checkbox state.
            closeButton.setDefaultButton(true);

            closeButton.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent actionEvent) {
                    close();
                }
            });

            setupPrintersButton.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent actionEvent) {
                    switchToPrintersSettings();
                }
            });

            doNotShowCheckbox = (CheckBox) root.lookup("#doNotShowChkbox");

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private boolean showAndWait() {

        if (doNotShowAnymore) {
            return false;
        }

        // Guards against re-entry, since JavaFX does not allow showAndWait on a stage that is
        // already showing.
        if (stage.isShowing() == true) {
            return false;
        }
        stage.showAndWait();
        return true;
    }

    public void switchToPrintersSettings() {
        try {
            close();
            Main.getInstance().getMainController().displaySettingsTabPrintingSubTab();
        } catch (Exception e) {
            // If the settings tab cannot be opened, the opt-out just recorded by close is cleared,
            // so the error dialog can appear again.
            doNotShowAnymore = false;
            DevExceptionHandler.handle(e);
        }
    }

    public void close() {
        // The checkbox state read at each close becomes the opt-out checked by showAndWait.
        doNotShowAnymore = doNotShowCheckbox.isSelected();
        stage.close();
    }
}
