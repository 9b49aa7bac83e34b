/*
 * Collects an email, name and phone for a memory dump request and hands them to the caller through
 * a DialogCallback. initialize pre-fills the email from stored settings. The send button passes
 * the data on only when the email is present; otherwise it shows an inline error. The caller uses
 * setErrorText and showProgress to report on the send, and must call setCallback before either
 * button is pressed, because both handlers use the callback directly.
 */
package com.zaldevik.fx.app.view.dialogs.popups;

import com.zaldevik.fx.app.resources.R;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.utils.Utils;
import com.zaldevik.fx.app.view.dialogs.DialogCallback;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.animation.Interpolator;
import javafx.animation.RotateTransition;
import javafx.animation.Timeline;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Paint;
import javafx.scene.text.Text;
import javafx.util.Duration;

public class MemoryDumpPopupController implements Initializable {
    private DialogCallback<MemoryDumpUserData> callback = null;
    @FXML
    private Text txt_error;
    @FXML
    private Text error_tex_large;
    @FXML
    private TextField txt_email;
    @FXML
    private TextField txt_phone;
    @FXML
    private TextField txt_name;
    @FXML
    private HBox progress;
    @FXML
    private ImageView loading_spinner;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The red fill is set in code, so both error texts start red whatever the layout sets.
        txt_error.setFill(Paint.valueOf("red"));
        error_tex_large.setFill(Paint.valueOf("red"));
        // The email starts as the stored web user login, so the user often only adds name and
        // phone.
        txt_email.setText(SettingsStorage.getInstance().getWebUserLogin());
    }

    @FXML
    public void btnSendPressed() {
        // Only the email is required; name and phone pass through as entered, empty or not.
        if (Utils.isNullOrEmpty(txt_email.getText())) {
            txt_error.setText(R.string("memory_dump_email_error"));
            txt_error.setVisible(true);
        } else {
            txt_error.setVisible(false);
            MemoryDumpUserData data = new MemoryDumpUserData(txt_email.getText(),
                txt_name.getText(), txt_phone.getText());
            // The popup does not close itself here; the callback owner decides what happens next.
            callback.onInputFinish(data);

        }
    }

    @FXML
    public void btnCancelPressed() {
        callback.onInputCancel();
    }

    public DialogCallback<MemoryDumpUserData> getCallback() {
        return callback;
    }

    public void setCallback(DialogCallback<MemoryDumpUserData> callback) {
        this.callback = callback;
    }

    /**
     * Plain holder for the three entered values that goes through DialogCallback.onInputFinish.
     */
    public static class MemoryDumpUserData {
        private String email = null;
        private String name = null;
        private String phone = null;

        public MemoryDumpUserData(String email, String name, String phone) {
            this.email = email;
            this.name = name;
            this.phone = phone;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }
    }

    /**
     * This large error text is separate from the small email error, and showProgress hides it
     * again.
     */
    public void setErrorText(String errorText) {
        error_tex_large.setText(errorText);
        error_tex_large.setVisible(true);
    }

    /**
     * A new RotateTransition is built and started on every call and is not stored in a field.
     */
    public void showProgress() {
        error_tex_large.setVisible(false);
        progress.setVisible(true);

        RotateTransition rotateTransition =
            new RotateTransition(Duration.millis(1000), loading_spinner);
        // The spinner turns 0 to 359 degrees once per 1000 ms at constant speed and repeats
        // without end.
        rotateTransition.setCycleCount(Timeline.INDEFINITE);
        rotateTransition.setFromAngle(0.0);
        rotateTransition.setToAngle(359.0f);
        rotateTransition.setInterpolator(Interpolator.LINEAR);

        rotateTransition.play();

    }
}
