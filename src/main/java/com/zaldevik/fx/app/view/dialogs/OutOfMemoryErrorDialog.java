/*
 * Builds a window-modal utility stage from the memory dump popup FXML to tell the user the JVM ran
 * out of memory. It puts the memory_error_occured text on the popup's controller and gives it a
 * callback from Stub.of. Callers construct the dialog, then use showAndWait or close. Setup
 * failures go to DevExceptionHandler and the log instead of propagating.
 */
package com.zaldevik.fx.app.view.dialogs;

import com.zaldevik.bl.util.reflect.Stub;
import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.resources.R;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.utils.DevExceptionHandler;
import com.zaldevik.fx.app.utils.Utils;
import com.zaldevik.fx.app.view.dialogs.popups.MemoryDumpPopupController;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This dialog is used to inform the user that JVM has run out of memory.
 */
public class OutOfMemoryErrorDialog {

    private final static Logger log = LoggerFactory.getLogger(OutOfMemoryErrorDialog.class);

    // class variables
    private Parent root = null;
    private Stage dialog = null;

    public OutOfMemoryErrorDialog() {
        try {
            initDialog();
        }
        catch (IOException e) {
            DevExceptionHandler.handle(e);

            log.error("Could not initialize error dialog to show message to user.", e);
        }
    }

    /**
     * Initialize dialog box instance.
     * @throws IOException
     */
    private void initDialog() throws IOException {
        FXMLLoader loader = new FXMLLoader(OutOfMemoryErrorDialog.class.getResource("popups/MemoryDumpPopup.fxml"));
        // The resources are set before load so that text keys in the FXML resolve.
        loader.setResources(ResManager.getInstance().getResources());

        try {
            root = (Parent)loader.load();
        } catch (IOException ex) {
            // This catch handles load failures here, so they do not reach the constructor's catch.
            DevExceptionHandler.handle(ex);
        }

        // The controller exists only after load has run.
        MemoryDumpPopupController popupController = loader.getController();
        popupController.setErrorText(R.string("memory_error_occured"));
        popupController.setCallback(Stub.of(DialogCallback.class));

        Scene scene = new Scene(root);
        Utils.manageCss(scene, Main.getInstance(), SettingsStorage.getInstance());

        dialog = new Stage();
        dialog.setScene(scene);
        dialog.initStyle(StageStyle.UTILITY);
        dialog.setResizable(false);
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.setTitle("XXX");
    }

    /**
     * Open the dialog and wait for user to close it.
     */
    public void showAndWait() {
        dialog.showAndWait();
    }

    /** Close dialog programmatically. */
    public void close() {
        dialog.close();
    }
}
