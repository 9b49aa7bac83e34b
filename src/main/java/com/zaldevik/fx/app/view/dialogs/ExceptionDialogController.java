/*
 * Controller for the exception dialog's FXML. setException shows the throwable's toString in the
 * label and its full stack trace in the text area. The details button toggles the trace panel and
 * grows or shrinks the window to match. The close and send buttons both report the "do not show"
 * checkbox through the DialogCallback. setStage and setCallback must be called before the user
 * clicks, because the handlers use both.
 */
package com.zaldevik.fx.app.view.dialogs;

import com.zaldevik.fx.app.resources.R;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

public class ExceptionDialogController implements Initializable {
    /**
     * Together with the extra 10 in onDetailsButton, opening the details adds 180 to the stage
     * height.
     */
    private static final double EXCEPTION_WRAPPER_PREF_HEIGHT = 170;

    private Stage stage;
    private Throwable throwable;
    private DialogCallback<Boolean> callback;

    private boolean detailsToggled = false;

    @FXML
    public GridPane container;
    @FXML
    public Label messageLabel;
    @FXML
    public Button detailsButton;
    @FXML
    public Button closeButton;
    @FXML
    public TextArea exceptionDetailsTextArea;
    @FXML
    public HBox exceptionDetailsWrapperHBox;
    @FXML
    public ImageView exclamationImageView;
    @FXML
    public CheckBox doNotShowChkbox;


    @Override
    public void initialize(URL location, ResourceBundle resources) {

    }

    /** Set current stage. */
    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public void setException(Throwable throwable) {
        this.throwable = throwable;
        messageLabel.setText(throwable.toString());

        StringWriter stringWriter = new StringWriter();
        // printStackTrace writes the whole trace into the StringWriter, including any "Caused by"
        // chain.
        throwable.printStackTrace(new PrintWriter(stringWriter));

        exceptionDetailsTextArea.setText(stringWriter.toString());
    }

    /** Callback for user finished input event. */
    public void setCallback(DialogCallback<Boolean> callback) {
        this.callback = callback;
    }

    /** Close button event. */
    @FXML
    private void onCloseButton(ActionEvent event) {
        callback.onInputFinish(doNotShowChkbox.isSelected());
    }

    /** Show or hide exception details. */
    @FXML
    private void onDetailsButton(ActionEvent event) {
        // Each show adds exactly what each hide removes, so toggling twice restores the original
        // height (for example 300 becomes 480, then 300 again).
        detailsToggled = !detailsToggled;
        exceptionDetailsWrapperHBox.setVisible(detailsToggled);

        if (detailsToggled) {
            stage.setHeight(stage.getHeight() + EXCEPTION_WRAPPER_PREF_HEIGHT + 10);
            // The button text switches between the btn_details_close and btn_details strings.
            detailsButton.setText(R.string("btn_details_close"));
        }
        else {
            stage.setHeight(stage.getHeight() - EXCEPTION_WRAPPER_PREF_HEIGHT - 10);
            detailsButton.setText(R.string("btn_details"));
        }
    }

    @FXML
    private void onSendButton(ActionEvent event) {
        // Does the same as close: passes the checkbox state to the callback.
        callback.onInputFinish(doNotShowChkbox.isSelected());
    }
}
