/*
 * Shows a modal reconnection dialog on the JavaFX thread and keeps its text and Retry button in
 * step with reconnection progress reported from any thread. show() builds the alert inside
 * Platform.runLater and publishes it through reconnectionDialog. setReconnectionTime,
 * setReconnectionUnrecoverable and close each post work to the FX thread that acts only while that
 * reference is non-null. A countdown refresh is scheduled on executorService and kept in
 * nextTimeUpdate so that later state changes can cancel it. Retry cancels whatever was last passed
 * to setSleepCancellable, and Exit ends the process.
 */
package com.zaldevik.fx.app.initialization.dialogs;

import com.zaldevik.bl.ResourcesFacade;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.util.Cancellable;
import com.zaldevik.bl.util.reflect.Stub;
import com.zaldevik.bl.util.time.TimeProvider;
import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.ReconnectionInterface;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.Label;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class FxReconnectionInterface implements ReconnectionInterface {
    private final Stage owner;
    private final TimeProvider timeProvider;
    private final Cancellable waitingDataServiceCalls;

    private final ScheduledExecutorService executorService;
    private final ResourcesFacade resources;

    /**
     * The close-request handler tells the two buttons apart only by their ButtonData, CANCEL_CLOSE
     * for retry and OTHER for exit, so changing either value changes what that button does.
     */
    private final ButtonType retryNowButton;
    private final ButtonType exitBoxyButton;

    /**
     * Set on the FX thread inside show() and cleared by close(); the update tasks in the other
     * methods skip their work while it is null.
     */
    private final AtomicReference<Alert> reconnectionDialog;
    private final AtomicReference<Cancellable> sleepCancellable;
    /**
     * Handle to the pending countdown refresh, cancelled whenever a new time or the unrecoverable
     * state is reported.
     */
    private final AtomicReference<Future> nextTimeUpdate;

    public FxReconnectionInterface(Stage owner, TimeProvider timeProvider, Cancellable waitingDataServiceCalls,
                                   ScheduledExecutorService executorService, ResourcesFacade resources) {
        this.owner = owner;
        this.timeProvider = timeProvider;
        this.waitingDataServiceCalls = waitingDataServiceCalls;
        this.executorService = executorService;
        this.resources = resources;
        this.retryNowButton = new ButtonType(resources.string("reconnection.button.trynow"), ButtonBar.ButtonData.CANCEL_CLOSE);
        this.exitBoxyButton = new ButtonType(resources.string("reconnection.button.exit"), ButtonBar.ButtonData.OTHER);
        this.reconnectionDialog = new AtomicReference<>();
        this.sleepCancellable = new AtomicReference<>();
        this.nextTimeUpdate = new AtomicReference<>();
    }

    @Override
    public void show() {
        if (reconnectionDialog.get() != null) {
            throw new IllegalStateException("Call to #show() while showing.");
        }

        // Everything below runs on the FX thread; showAndWait blocks this task in a nested event
        // loop, and the runLater tasks posted by the other methods still run there and update the
        // same alert.
        Platform.runLater(new Runnable() {
            public void run() {
                final Alert alert = new Alert(Alert.AlertType.NONE, "", retryNowButton, exitBoxyButton);
                reconnectionDialog.set(alert);

                Thread.UncaughtExceptionHandler uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
                try {
                    // Silence uncaught exceptions while the dialog is shown
                    Thread.setDefaultUncaughtExceptionHandler(Stub.of(Thread.UncaughtExceptionHandler.class));
                    waitingDataServiceCalls.cancel();

                    alert.initModality(Modality.APPLICATION_MODAL);
                    alert.initStyle(StageStyle.UNDECORATED);
                    alert.initOwner(owner);
                    alert.getDialogPane().getScene().getStylesheets().clear();
                    alert.setTitle(resources.string("reconnection.title"));
                    alert.setContentText(resources.string("reconnection.content.default"));
                    alert.setOnCloseRequest(new EventHandler<DialogEvent>() {
                        public void handle(DialogEvent event) {
                            // Consuming every close request keeps the dialog open when either
                            // button is pressed; it only closes through close(), which swaps this
                            // handler out first.
                            event.consume();

                            switch (alert.getResult().getButtonData()) {
                                case CANCEL_CLOSE: {
                                    // Retry cancels the cancellable last passed to
                                    // setSleepCancellable; Stub.ifNull covers the case where none
                                    // has been set.
                                    Stub.ifNull(sleepCancellable.get(), Cancellable.class).cancel();
                                    break;
                                }

                                case OTHER: {
                                    System.exit(1);
                                    break;
                                }
                            }
                        }
                    });

                    // Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so each label's minimum
                    // height follows its preferred height and long localized text is not clipped
                    // vertically.
                    for (Node node : alert.getDialogPane().getChildren()) {
                        if (node instanceof Label) {
                            ((Label) node).setMinHeight(Double.NEGATIVE_INFINITY);
                        }
                    }

                    alert.getDialogPane().getScene().getWindow().sizeToScene();
                    alert.showAndWait();
                } finally {
                    // Runs once showAndWait returns after close(): it restores the previous
                    // default handler and refreshes the "order" and "menu" tabs, and a
                    // ServiceException there is only printed.
                    Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);
                    try {
                        Main.getInstance().getMainController().updateTabs("order", "menu");
                    } catch (ServiceException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void setReconnectionTime(long when) {
        setReconnectionTime(when, true);
    }

    /**
     * With the flag true, a delay of 3000 ms or less shows the reconnecting text with Retry
     * disabled; the public overload passes true, while each scheduled refresh passes false, so a
     * running countdown continues until the delay reaches zero.
     */
    private void setReconnectionTime(final long when, final boolean showReconnectingIfLessThan3Seconds) {
        // cancel(false) lets a refresh that is already running finish but stops a pending one, so
        // the new target time replaces the old countdown.
        Stub.ifNull(nextTimeUpdate.get(), Future.class).cancel(false);
        Platform.runLater(new Runnable() {
            public void run() {
                Alert alert = reconnectionDialog.get();
                if (alert != null) {
                    long now = timeProvider.currentMillis(TimeUnit.MILLISECONDS);
                    long delay = (when - now);
                    // Example: with when 5400 ms ahead, delay is 5400, the text shows 5 seconds,
                    // Retry is enabled, and the next refresh is scheduled 5400 % 1000 = 400 ms
                    // later.
                    if (delay > 0 && (!showReconnectingIfLessThan3Seconds || delay > 3000)) {
                        alert.setContentText(resources.string("reconnection.content.reconnect_in_future", TimeUnit.MILLISECONDS.toSeconds(when - timeProvider.currentMillis(TimeUnit.MILLISECONDS))));
                        alert.getDialogPane().lookupButton(retryNowButton).setDisable(false);

                        // Refresh the countdown at the next whole-second boundary
                        nextTimeUpdate.set(executorService.schedule(new Runnable() {
                            @Override
                            public void run() {
                                setReconnectionTime(when, false);
                            }
                        }, (delay % 1000), TimeUnit.MILLISECONDS));
                    } else {
                        alert.setContentText(resources.string("reconnection.content.reconnecting"));
                        alert.getDialogPane().lookupButton(retryNowButton).setDisable(true);
                    }

                    // Resizes the window to fit the changed text.
                    alert.getDialogPane().getScene().getWindow().sizeToScene();
                }
            }
        });
    }

    @Override
    public void setSleepCancellable(Cancellable cancellable) {
        sleepCancellable.set(cancellable);
    }

    @Override
    public void setReconnectionUnrecoverable() {
        // Stops the countdown so that a pending refresh cannot later overwrite the unrecoverable
        // message.
        Stub.ifNull(nextTimeUpdate.get(), Future.class).cancel(false);
        Platform.runLater(new Runnable() {
            public void run() {
                Alert alert = reconnectionDialog.get();
                if (alert != null) {
                    alert.setContentText(resources.string("reconnection.content.unrecoverable"));
                    alert.getDialogPane().lookupButton(retryNowButton).setDisable(true);
                    alert.getDialogPane().getScene().getWindow().sizeToScene();
                }
            }
        });
    }

    @Override
    public void close() {
        Platform.runLater(new Runnable() {
            public void run() {
                Alert alert = reconnectionDialog.get();
                // Clearing the reference first makes any update task that runs after this one
                // leave the dialog alone.
                reconnectionDialog.set(null);
                if (alert != null) {
                    // The stub replaces the consuming handler so that alert.close() is not
                    // blocked, and closing lets showAndWait in show() return.
                    alert.setOnCloseRequest(Stub.of(EventHandler.class));
                    alert.close();
                }
            }
        });
    }
}
