package com.zaldevik.fx.app.initialization.dialogs;

import com.zaldevik.bl.ResourcesFacade;

import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.Region;
import javafx.stage.Stage;

/**
 * Helpful methods for displaying JavaFX dialog boxes.
 */
public class AlertDialogs {
    /**
     * Not final, so setOwner changes the stage for dialogs whose runnable has not run yet.
     */
    private Stage owner;
    private final ResourcesFacade resources;

    public AlertDialogs(Stage owner, ResourcesFacade resources) {
        this.owner = owner;
        this.resources = resources;
    }

    /**
     * Displays a text input dialog box.
     * @param title The window title.
     * @param text The header text.
     * @param inputMessage The text description over the field.
     * @param buttons Not used.
     * @return The entered text, or null if the dialog was cancelled.
     */
    public String showTextInputDialog(final String title, final String text, final String inputMessage, final ButtonType... buttons) {
        // Must be called off the JavaFX application thread. The dialog is built in
        // Platform.runLater, and waiting here on that thread would keep it from ever running.
        final Lock lock = new ReentrantLock();
        final Condition finished = lock.newCondition();
        final AtomicReference<String> result = new AtomicReference<>();

        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                //Creating a dialog
                TextInputDialog alert = new TextInputDialog();
                alert.initOwner(owner);
                // Removes any stylesheets added to the dialog's scene.
                alert.getDialogPane().getScene().getStylesheets().clear();
                //Setting the title
                alert.setTitle(title);
                //Setting the content of the dialog
                alert.setHeaderText(text);
                alert.setContentText(inputMessage);
                alert.getDialogPane().getScene().getWindow().sizeToScene();
                // Labels get a minimum height equal to their preferred height, so long text wraps
                // at full height instead of being cut off with an ellipsis.
                for (Node node : alert.getDialogPane().getChildren()) {
                    if (node instanceof Label) {
                        ((Label) node).setMinHeight(Region.USE_PREF_SIZE);
                    }
                }
                alert.setResizable(false);
                alert.showAndWait();
                // Written on the FX thread and read by the waiting caller, hence the
                // AtomicReference.
                result.set(alert.getResult());

                // Signalled only after the result is set, so the caller always sees the final
                // value.
                lock.lock();
                try {
                    finished.signal();
                } finally {
                    lock.unlock();
                }
            }
        });

        lock.lock();
        try {
            // An interrupt does not end this wait; the method returns only after the dialog has
            // closed.
            finished.awaitUninterruptibly();
        } finally {
            lock.unlock();
        }

        return result.get();
    }

    /**
     * Displays an message dialog box.
     * @param title The window title.
     * @param text The message description.
     */
    public void showAndWait(String title, String text) {
        // The single OK button is marked OK_DONE, and which button was pressed is discarded.
        showDialogUntilClosed(title, text,
                new ButtonType(resources.string("initialization.dialogs.button.ok"), ButtonBar.ButtonData.OK_DONE)
        );
    }

    /**
     * Creates, shows and waits for a message dialog to be closed before continuing.
     * @param title The window title.
     * @param text The message description.
     * @param buttons The buttons to display.
     * @return The pressed button.
     */
    public ButtonType showDialogUntilClosed(final String title, final String text, final ButtonType... buttons) {
        // Same blocking pattern as showTextInputDialog, with the same thread rule. The result is
        // one of the given button instances, or null if the dialog closed without one.
        final Lock lock = new ReentrantLock();
        final Condition finished = lock.newCondition();
        final AtomicReference<ButtonType> pressedButton = new AtomicReference<>();
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                Alert alert = new Alert(Alert.AlertType.NONE, text, buttons);
                alert.initOwner(owner);
                alert.getDialogPane().getScene().getStylesheets().clear();
                alert.setTitle(title);
                alert.setContentText(text);
                alert.getDialogPane().getScene().getWindow().sizeToScene();
                for (Node node : alert.getDialogPane().getChildren()) {
                    if (node instanceof Label) {
                        ((Label) node).setMinHeight(Region.USE_PREF_SIZE);
                    }
                }
                alert.setResizable(false);
                alert.showAndWait();
                pressedButton.set(alert.getResult());

                lock.lock();
                try {
                    finished.signal();
                } finally {
                    lock.unlock();
                }
            }
        });

        lock.lock();
        try {
            finished.awaitUninterruptibly();
        } finally {
            lock.unlock();
        }

        return pressedButton.get();
    }

    /**
     * Changes the owner of any dialogs from now.
     * @param owner The dialog owner {@link Stage}.
     */
    public void setOwner(Stage owner) { this.owner = owner; }
}
