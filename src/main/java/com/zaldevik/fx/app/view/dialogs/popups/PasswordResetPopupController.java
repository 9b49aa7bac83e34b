/*
 * Collects an email address for a password reset. The field can be prefilled and selected through
 * setInitEmail. On submit, the trimmed text is checked with Utils.isValidEmailAddress; a bad
 * address shows a red localized message under the field. enterKey and escapeKey let the hosting
 * dialog route keyboard shortcuts to submit and cancel.
 */
package com.zaldevik.fx.app.view.dialogs.popups;

import com.zaldevik.fx.app.WebHttpClientServices;
import com.zaldevik.fx.app.resources.R;
import com.zaldevik.fx.app.utils.Utils;
import com.zaldevik.fx.app.view.dialogs.DialogCallback;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

public class PasswordResetPopupController implements Initializable {
    final WebHttpClientServices webHttpClientServices = new WebHttpClientServices();
    private DialogCallback callback;
    private String initEmail;
    @FXML
    private TextField txt_email;
    @FXML
    private Label lbl_message;
    @FXML
    private Button btn_submit;
    @FXML
    private Button btn_cancel;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {

    }

    public DialogCallback getCallback() {
        return callback;
    }

    public void setCallback(DialogCallback callback) {
        this.callback = callback;
    }

    @FXML
    private void onSubmit() {
        // Hides any earlier message first, so an error from a previous attempt does not stay on
        // screen after the input is corrected.
        lbl_message.setVisible(false);
        // Trimming means leading or trailing spaces alone do not make the address fail validation.
        String email = txt_email.getText().trim();
        if (!Utils.isValidEmailAddress(email))
        {
            lbl_message.setText(R.string("password_reset_error_email"));
            lbl_message.setStyle("-fx-text-fill: red");
            lbl_message.setVisible(true);
            return;
        }
    }

    public String getInitEmail() {
        return initEmail;
    }

    public void setInitEmail(String initEmail) {
        this.initEmail = initEmail;
        // A null or empty value leaves the field as it is. Selecting the prefilled text lets the
        // first keystroke replace it. The field must already be injected, so this is called after
        // the FXML is loaded.
        if (initEmail != null && !initEmail.isEmpty()) {
            txt_email.setText(initEmail);
            txt_email.selectAll();
        }
    }

    @FXML
    private void onCancel() {
        // Assumes setCallback was called; there is no null check here.
        callback.onInputCancel();
    }

    public void enterKey() {
        onSubmit();
    }

    public void escapeKey() {
        onCancel();
    }

    private static class ResetPasswordTask implements java.lang.Runnable {
        private final String email;

        public ResetPasswordTask(String email) {
            this.email = email;
        }

        @Override
        public void run() {

        }
    }
}
