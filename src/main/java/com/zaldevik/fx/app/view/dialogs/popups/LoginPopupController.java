/*
 * Login dialog controller that gathers a username and password and passes them to a callback as
 * Credentials. OK and the Enter key go through okPressed, which requires both fields to be
 * non-empty and otherwise shows a localized error. Cancel and Escape clear the signed-in web user
 * before reporting cancellation. It also builds a three-part sign-up line whose middle part is a
 * hyperlink opened in the system browser.
 */
package com.zaldevik.fx.app.view.dialogs.popups;

import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.WebUserManager;
import com.zaldevik.fx.app.initialization.Credentials;
import com.zaldevik.fx.app.view.dialogs.DialogCallback;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.text.Text;
import javafx.stage.Stage;

public class LoginPopupController implements Initializable {

    @FXML
    private TextField txt_username;
    @FXML
    private PasswordField passwordField;
    @FXML
    private Text txt_error;
    @FXML
    Hyperlink part2;
    @FXML
    Text part1;
    @FXML
    Text part3;
    @FXML
    private ButtonBase btn_cancel;

    private DialogCallback<Credentials> callback;
    private ResourceBundle resourceBundle;
    private Stage passwordResetPopup = null;
    /**
     * Either outcome of the password-reset dialog only hides its stage; the value passed on finish
     * is not used.
     */
    private DialogCallback<String> passwordResetPopupCallback = new DialogCallback<String>() {
        @Override
        public void onInputFinish(String value) {
            passwordResetPopup.hide();
        }

        @Override
        public void onInputCancel() {
            passwordResetPopup.hide();
        }
    };

    @Override
    public void initialize(final URL url, final ResourceBundle resourceBundle) {
        // Clears any error text left in the layout so the dialog opens without a message.
        txt_error.setText("");
        this.resourceBundle = resourceBundle;
        buildSignUpText();

        // Deferred to the next FX pulse so that the focus request happens after the scene is
        // built, which makes Cancel the initially focused control.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                btn_cancel.requestFocus();
            }
        });

    }

    public void setCallback(DialogCallback<Credentials> callback) {
        this.callback = callback;
    }

    /**
     * The sign-up line is two grey Text parts around an underlined Hyperlink, all three filled
     * from the resource bundle kept by initialize.
     */
    private void buildSignUpText() {

        part1.setText(resourceBundle.getString("login_dialog-sign_up_text_part1"));
        part1.setStyle("-fx-fill:#a5a6a6");
        part2.setText(resourceBundle.getString("login_dialog-sign_up_text_part2"));
        part2.setStyle("-fx-focus-color: transparent;-fx-underline:true;");
        part2.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                // The page opens through the application's HostServices, so it shows in the
                // default browser and not inside the dialog.
                Main.getInstance().getHostServices().showDocument("https://www.vendor.example/signup");
            }
        });
        part3.setText(resourceBundle.getString("login_dialog-sign_up_text_part3"));
        part3.setStyle("-fx-fill:#a5a6a6");
    }

    @FXML
    private void cancelPressed() {
        // The signed-in web user is cleared before the callback is notified, so the callback
        // already sees no one signed in.
        WebUserManager.getInstance().setSignedInWebUser(null);
        callback.onInputCancel();
    }

    @FXML
    private void okPressed() {
        // Whitespace-only input counts as non-empty here; only null or zero-length text in either
        // field is rejected.
        if (txt_username.getText() != null && txt_username.getText().length() > 0 &&
                passwordField.getText() != null && passwordField.getText().length() > 0) {

            String username = txt_username.getText();
            String password = passwordField.getText();

            callback.onInputFinish(new Credentials(username, password));

        } else {
            setErrorMsg(resourceBundle.getString("login_dialog_empty_user_pass"));
        }
    }

    /**
     * escapeKey and enterKey let outside key handling drive the same paths as the Cancel and OK
     * buttons.
     */
    public void escapeKey() {
        cancelPressed();
    }

    public void enterKey() {
        okPressed();
    }

    public void setErrorMsg(String errorMsg) {
        txt_error.setText(errorMsg);
    }
}
