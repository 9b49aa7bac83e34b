/*
 * Backs a popup where the user reports printing problems. initialize pre-fills the email field
 * from stored settings. collectTechnicalInformation puts the send button into a disabled state
 * with a spinning icon while a task runs on the shared executor. btnSendPressed packs the three
 * text fields into a UserData and hands it to the callback. The spinner view and its rotation
 * belong to each instance and are reused on every collection cycle, and setCallback is expected
 * before the user can press send because btnSendPressed uses the callback directly.
 */
package com.zaldevik.fx.app.view.dialogs.popups;

import com.zaldevik.bl.service.DataService;
import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.TasksManager;
import com.zaldevik.fx.app.resources.R;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.view.dialogs.DialogCallback;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.animation.Interpolator;
import javafx.animation.RotateTransition;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.util.Duration;

public class PrintingProblemsReportPopupController implements Initializable {

    @FXML
    private Button btn_send;
    @FXML
    private TextField txt_email;
    @FXML
    private TextArea txt_technical;
    @FXML
    private TextArea txt_description;

    /**
     * Immutable snapshot of the form at the moment send is pressed; the constructor is private, so
     * only this controller can build one.
     */
    public static class UserData {

        private final String email;
        private final String description;
        private final String technicalInformation;

        private UserData(String email, String description, String technicalInformation) {
            this.email = email;
            this.description = description;
            this.technicalInformation = technicalInformation;
        }

        public String getEmail() {
            return email;
        }

        public String getDescription() {
            return description;
        }

        public String getTechnicalInformation() {
            return technicalInformation;
        }
    }

    private static final Class<PrintingProblemsReportPopupController> CLASS = PrintingProblemsReportPopupController.class;
    private static final String RESOURCES_ROOT = "/com/zaldevik/fx/app/resources/icons";
    /**
     * Loaded once from the classpath icon folder and shared by every instance of the controller.
     */
    private static final Image IMAGE_SPINNER = new Image(CLASS.getResourceAsStream(RESOURCES_ROOT + "/loading_spinner.png"));
    /**
     * Each controller needs its own ImageView because a JavaFX node can sit under only one parent
     * at a time, while the Image itself can be shared.
     */
    private final ImageView IMAGE_VIEW_SPINNER = new ImageView(IMAGE_SPINNER);

    /**
     * Builds a one-second, endlessly repeating turn from 0 to 359 degrees; the linear interpolator
     * keeps the speed constant instead of easing in and out at each cycle boundary.
     */
    private static RotateTransition newRotateTransition(ImageView target) {
        RotateTransition result = new RotateTransition(Duration.millis(1000.0), target);
        result.setCycleCount(RotateTransition.INDEFINITE);
        result.setFromAngle(0.0);
        result.setToAngle(359.0);
        result.setInterpolator(Interpolator.LINEAR);
        return result;
    }

    /**
     * Declared after IMAGE_VIEW_SPINNER on purpose: instance fields initialise in order, so the
     * target view already exists when this runs.
     */
    private final RotateTransition ROTATE_TRANSITION = newRotateTransition(IMAGE_VIEW_SPINNER);

    private DialogCallback<UserData> callback = null;
    private DataService dataService = Main.getDataService();

    public void setCallback(DialogCallback<UserData> callback) {
        this.callback = callback;
    }

    /**
     * The busy state is applied on the calling FX thread; the submitted task only posts the
     * restore back through Platform.runLater, because scene nodes may be touched only on the FX
     * thread.
     */
    public void collectTechnicalInformation() {
        txt_technical.setText("");
        btn_send.setDisable(true);
        // removeAll drops every copy of the class, so the later addAll in the restore step leaves
        // exactly one.
        btn_send.getStyleClass().removeAll(new String[]{"icon_bill"});
        btn_send.setGraphic(IMAGE_VIEW_SPINNER);
        btn_send.setText(R.string("collecting_information"));
        ROTATE_TRANSITION.play();

        TasksManager.getInstance().getCommonExecutorService().submit(new Runnable() {
           @Override
            public void run() {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        txt_technical.setText("");
                        ROTATE_TRANSITION.stop();
                        btn_send.setText(R.string("btn_send"));
                        btn_send.setGraphic(null);
                        btn_send.getStyleClass().addAll(new String[]{"icon_bill"});
                        btn_send.setDisable(false);
                    }
                });
            }
        });
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Pre-fills the contact address with the stored web login; the user can still edit it
        // before sending.
        txt_email.setText(SettingsStorage.getInstance().getWebUserLogin());
    }

    @FXML
    public void btnSendPressed() {
        // Reads whatever the fields hold at press time, so edits made after technical information
        // was collected are included.
        UserData data = new UserData(txt_email.getText(), txt_description.getText(), txt_technical.getText());
        callback.onInputFinish(data);
    }
}
