/*
 * Shows a blocking error window whose title and message are filled into ErrorDialog.fxml, and
 * builds Guava FutureCallbacks that choose a message by exception type. The static show helpers
 * construct a dialog, optionally attach a callback, then block in showAndWait until it closes. The
 * constructor does all the setup through initDialog; setCallback depends on that, because it
 * replaces the handler on the okButton that initDialog found. If loading fails, the IOException is
 * passed to DevExceptionHandler and logged instead of thrown.
 */
package com.zaldevik.fx.app.view.dialogs;

import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.utils.DevExceptionHandler;
import com.zaldevik.fx.app.utils.Utils;
import com.google.common.util.concurrent.FutureCallback;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class to handle an error dialog.
 *
 */
public class ErrorDialog {

    public static class CallbackBuilder {
        private final String title;
        /**
         * Keyed by exception class; calling message again with the same class replaces the earlier
         * text.
         */
        private final Map<Class, String> messages;


        private CallbackBuilder(String title) {
            this.title = title;
            this.messages = new HashMap<>();
        }

        public CallbackBuilder message(Class cls, String message) {
            messages.put(cls, message);
            return this;
        }

        public FutureCallback build() {
            // The handler shares this map rather than a copy, so later message calls on the same
            // builder still change what it reports.
            return new CallbackHandler(title, messages);
        }
    }

    private static class CallbackHandler implements FutureCallback {
        private final String title;
        private final Map<Class, String> messages;


        private CallbackHandler(String title, Map<Class, String> messages) {
            this.title = title;
            this.messages = messages;
        }


        /**
         * A successful future needs no dialog, so success is ignored.
         */
        @Override
        public void onSuccess(@Nullable Object result) {
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onFailure(Throwable t) {
            // Unwraps nested ExecutionExceptions recursively, so an ExecutionException wrapping an
            // IOException is matched as the IOException.
            if (t instanceof ExecutionException && t.getCause() != null) {
                this.onFailure(t.getCause());
            } else {
                // Walks up from the concrete class, so the most specific registered type wins. For
                // example, a FileNotFoundException with only IOException registered is checked
                // first as FileNotFoundException, then matches on IOException. If nothing matches
                // up to Object, no dialog appears.
                Class cls = t.getClass();
                do {
                    if (messages.containsKey(cls)) {
                        // Arguments go message first, then title, matching show(String message,
                        // String title).
                        show(messages.get(cls), title);
                        // These callbacks report failed prints; the print error dialog then offers
                        // the printing settings.
                        PrintErrorDialog.show();
                        return;
                    }
                    cls = cls.getSuperclass();
                } while (cls != null);
            }
        }
    }

    public static CallbackBuilder callback(String title) {
        return new CallbackBuilder(title);
    }

    private final static Logger log = LoggerFactory.getLogger(ErrorDialog.class);

    // class variables
    private Parent root = null;
    private Stage dialog = null;
    private String title = null;
    private String message = null;
    /**
     * Static, so the icon is loaded once by the first dialog and reused by every later one.
     */
    private static Image image = null;
    private ErrorDialogCallback callback;
    /**
     * Set in initDialog and rewired by setCallback.
     */
    Button okButton;

    public static void show(String message) {
        ErrorDialog errorDialog = new ErrorDialog(ResManager.getInstance().getResources().getString("error_dialog_default_title"), message);
        errorDialog.showAndWait();
    }

    public static void show(String message, ErrorDialogCallback listener) {
        ErrorDialog errorDialog = new ErrorDialog(ResManager.getInstance().getResources().getString("error_dialog_default_title"), message);
        errorDialog.setCallback(listener);
        errorDialog.showAndWait();
    }

    public static void show(String message, String title) {
        ErrorDialog errorDialog = new ErrorDialog(title, message);
        errorDialog.showAndWait();
    }


    /**
     * Init error dialog with specified title and message.
     *
     * @param title Dialog title.
     * @param message Dialog message.
     */
    public ErrorDialog(String title, String message) {
        this.title = title;
        this.message = message;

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
     *
     * @throws IOException
     */
    private void initDialog() throws IOException {

        if (image == null) {
            // This File path is resolved against the process working directory, not the classpath.
            File imageFile = new File("src/com/zaldevik/fx/app/resources/icons/cancel_red.png");
            image = new Image(imageFile.toURI().toString());
        }

        // The FXML is resolved relative to this class's package, and the resource bundle fills its
        // text keys.
        root = (Parent)FXMLLoader.load(getClass().getResource("ErrorDialog.fxml"), ResManager.getInstance().getResources());
        Scene scene = new Scene(root);
        Utils.manageCss(scene, Main.getInstance(), SettingsStorage.getInstance());

        dialog = new Stage();
        dialog.setScene(scene);
        dialog.initStyle(StageStyle.UTILITY);
        dialog.setResizable(false);
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.setTitle(title);

        // setup image
        ImageView imageView = (ImageView)root.lookup("#exclamationImage");
        imageView.setImage(image);

        // setup button
        okButton = (Button)root.lookup("#okButton");
        // As the default button, it also fires when Enter is pressed.
        okButton.setDefaultButton(true);
        okButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                close();
            }
        });

        Label msgLabel = (Label)root.lookup("#messageLabel");
        msgLabel.setText(message);
    }

    /**
     * Open the dialog and wait for user to close it.
     */
    public void showAndWait() {
        // Blocks the caller until the stage closes.
        dialog.showAndWait();
    }

    /** Close dialog programmatically. */
    public void close() {
        dialog.close();
    }

    public void setCallback(final ErrorDialogCallback callback) {
        this.callback = callback;

        // setup button
        okButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                callback.onOkClick();
            }
        });
    }
}
