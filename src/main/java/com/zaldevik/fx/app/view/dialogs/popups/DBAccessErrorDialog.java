/*
 * Shows a modal error dialog about database access, loaded from DBAccessErrorDialog.fxml, through
 * one lazily created shared instance. show builds the instance on first use and blocks until the
 * user closes it, returning true only if the dialog was actually displayed. Closing records the
 * "do not show" check box, and once that box was ticked, every later show returns false without
 * displaying anything.
 */
package com.zaldevik.fx.app.view.dialogs.popups;

import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.resources.R;

import java.io.IOException;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

@SuppressWarnings("unused")
public class DBAccessErrorDialog {

    private Parent root;
    private Stage stage;
    private Scene scene;
    private boolean doNotShowAnymore = false;
    private CheckBox doNotShowCheckbox = null;

    private static DBAccessErrorDialog errorDialog = null;

    public DBAccessErrorDialog(){
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().
                    getResource("DBAccessErrorDialog.fxml"), ResManager.getInstance().getResources());
            root = fxmlLoader.load();

            scene = new Scene(root);

            stage = new Stage();
            // The stage is owned by the main stage and is application-modal, so other windows
            // block input while it is open.
            stage.initOwner(Main.getInstance().getMainStage());
            stage.setScene(scene);
            stage.initStyle(StageStyle.UTILITY);
            stage.setResizable(false);
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setTitle(ResManager.getInstance().getResources().getString("dbaccess_error_dialog_title"));

            // Controls are looked up by id in the loaded layout, so the ids in the layout must
            // match these strings.
            Button closeButton = (Button) root.lookup("#closeButton");
            Text messageTextFlow = (Text) root.lookup("#messageText");
            buildMessageText(messageTextFlow);

            // As the default button, it also closes the dialog when Enter is pressed.
            closeButton.setDefaultButton(true);
            closeButton.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    close();
                }
            });

            doNotShowCheckbox = (CheckBox) root.lookup("#doNotShowChkbox");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void buildMessageText(Text text) {
        // Builds three lines, with the third prefixed by a space.
        text.setText(String.format("%s\n%s\n%s",
                R.string("dbaccess_error_message_part1"),
                R.string("dbaccess_error_message_part2"),
                String.format(" %s", R.string("dbaccess_error_message_part3"))));
    }

    public static boolean show() {
        if (errorDialog == null) {
            errorDialog = new DBAccessErrorDialog();
        }
        return errorDialog.showAndWait();
    }

    private boolean showAndWait() {
        if (doNotShowAnymore) {
            // Do not show this message again
            return false;
        }
        // A repeated show while the dialog is already open returns false instead of opening it
        // twice.
        if (stage.isShowing()) {
            // Already showing.
            return false;
        } else {
            // Blocks until the stage is closed, normally through close().
            stage.showAndWait();
            return true;
        }
    }

    public void close() {
        // The check box state at close time decides whether later calls are suppressed.
        doNotShowAnymore = doNotShowCheckbox.isSelected();
        stage.close();
    }
}
