package com.zaldevik.fx.app.view.dialogs;

import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.ResManager;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An exception dialog.
 */
public class ExceptionDialog {

    private final static Logger log = LoggerFactory.getLogger(ExceptionDialog.class);

    private Parent root;
    private Stage stage;
    private Scene scene;
    private ExceptionDialogController exceptionDialogController;
    private DialogCallback<Boolean> callback = null;
    private Throwable exception = null;
    private boolean doNotShowAnymore = false;
    /**
     * Signatures the user chose to silence; checked both when queuing and when showing.
     */
    private static final Set<String> exceptionSignaturesToSkip = new HashSet<>();

    /**
     * Returns false without showing if the exception's signature was silenced.
     */
    public static boolean showAndWait(Throwable ex) {
        ExceptionDialog exceptionDialog = new ExceptionDialog(ex);
        return exceptionDialog.showAndWait();
    }


    /**
     * Binary semaphore to notify consumer thread that no dialog is open any more
     * and new dialog can be opened (see the 'consumer' thread for more details).
     */
    private static final Object dialogClosedNotification = new Object();

    /** Class to encapsulate a job queued for execution in the consumer thread. */
    private static class QueuedJob {
        // TODO add other parameters that are necessary to construct the dialog

        public Throwable exception = null;
    }

    /** The queue used to sync requests. */
    private static LinkedList<QueuedJob> jobQueue = null;

    /**
     * Thread consuming events from the queue, newest first, to open the dialogs
     * one after another in the JavaFX thread.
     *
     */
    private static final Thread consumer = new Thread(new Runnable() {

        @Override
        public void run() {

            // Runs for the life of the application as a daemon thread, showing one dialog at a
            // time.
            for( ;; ) {

                // This emptiness check is outside the lock, so a job added just after it still
                // wakes the wait below.
                if( jobQueue.isEmpty() ) {
                    // no events in the queue, wait for one
                    synchronized( jobQueue ) {
                        try {
                            jobQueue.wait();
                        }
                        catch (InterruptedException ex) {
                            log.warn(ex.getMessage(), ex);
                        }
                    }
                }

                // Rechecked because wait can return with nothing queued, spuriously or after an
                // interrupt.
                final QueuedJob job;
                synchronized( jobQueue ) {
                    if( jobQueue.isEmpty() ) {
                        // ignore fake event
                        continue;
                    }

                    // Jobs are added at the head, so the newest exception is shown first.
                    job = jobQueue.pop();
                }

                // send request to JavaFX thread to open the dialog and wait for it
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        // Blocks this JavaFX task until the user closes the dialog.
                        showAndWait(job.exception);

                        synchronized( dialogClosedNotification ) {
                            dialogClosedNotification.notify();
                        }
                    }
                });

                // Keeps the consumer from opening the next dialog until the current one is closed.
                synchronized( dialogClosedNotification ) {
                    try {
                        dialogClosedNotification.wait();
                    }
                    catch (InterruptedException ex) {
                        log.warn(ex.getMessage(), ex);
                    }
                }
            }
        }
    });

    /**
     * This method is called asynchronously.
     * It enqueues the request to create and show the dialog
     * that informs the user about the exception.
     * Stops user from doing anything else than
     * dealing with this popup dialog box.
     */
    public static void queue(Throwable ex) {
        // Silenced exceptions are dropped before anything is queued.
        if( !shouldShowException(ex) ) {
            return;
        }

        // The queue and consumer are created lazily on the first call.
        if( jobQueue == null ) {
            // initialize the event queue and start running the consumer thread
            jobQueue = new LinkedList<>();
            consumer.setDaemon(true);
            consumer.start();
        }

        // create a job for the queue from parameters
        QueuedJob queuedJob = new QueuedJob();
        queuedJob.exception = ex;

        // The same queue object is the monitor the consumer waits on.
        synchronized( jobQueue ) {
            // insert the job at the beginning of the queue
            jobQueue.addFirst(queuedJob);

            // signal the consumer
            jobQueue.notifyAll();
        }
    }

    /**
     * On FXML load failure only the stack trace is printed and stage stays null.
     */
    private ExceptionDialog(Throwable ex) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("ExceptionDialog.fxml"),
                    ResManager.getInstance().getResources());

            this.exception = ex;
            root = (Parent) fxmlLoader.load();

            exceptionDialogController =  fxmlLoader.getController();
            exceptionDialogController.setException(ex);

            scene = new Scene(root);

            stage = new Stage();
            // Requires the main stage to exist; the dialog is modal over the whole application.
            stage.initOwner(Main.getInstance().getMainStage());
            stage.setScene(scene);
            stage.initStyle(StageStyle.UTILITY);
            stage.setResizable(false);
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setTitle(ResManager.getInstance().getResources().getString("exception_dialog_title"));

            callback = new DialogCallback<Boolean>() {
                @Override
                public void onInputFinish(Boolean value) {
                    // Records the "do not show" checkbox; it takes effect after the dialog closes.
                    doNotShowAnymore = (boolean)value;
                    stage.close();
                }

                @Override
                public void onInputCancel() {
                    stage.close();
                }
            };

            exceptionDialogController.setException(ex);
            exceptionDialogController.setCallback(callback);
            exceptionDialogController.setStage(stage);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Opens the error box and stops user from doing anything
     * else until user does something with the exception dialog.
     */
    private boolean showAndWait() {
        // Rechecked because the user may silence the same signature while this job waits in the
        // queue.
        if( !shouldShowException(exception) ) {
            return false;
        }

        stage.showAndWait();

        if (doNotShowAnymore) {
            // Later exceptions with the same signature are then skipped.
            exceptionSignaturesToSkip.add(exceptionSignature(exception));
        }
        return true;
    }

    /**
     * @param ex
     * @return a signature of the exception built from its type and
     * its location in the source code
     */
    private static String exceptionSignature(Throwable ex) {
        StackTraceElement[] stackTrace = ex.getStackTrace();
        // With no stack trace the signature is "", so all such exceptions share it.
        if (stackTrace == null || stackTrace.length == 0) {
            return "";
        }

        StringBuilder signatureBuilder = new StringBuilder();

        // Append simple name of the exception class
        signatureBuilder.append(ex.getClass().getSimpleName());

        // Append separator for readability
        signatureBuilder.append("#");

        if (stackTrace[0].getClassName() != null) {
            signatureBuilder.append(stackTrace[0].getClassName());
        }

        // Append separator for readability
        signatureBuilder.append("#");

        if (stackTrace[0].getMethodName() != null) {
            signatureBuilder.append(stackTrace[0].getMethodName());
        }

        // Append separator for readability
        signatureBuilder.append("#");

        // Example signature: NullPointerException#com.x.Foo#bar#42, built from the top frame only.
        signatureBuilder.append(stackTrace[0].getLineNumber());

        return signatureBuilder.toString();
    }

    private static boolean shouldShowException(Throwable ex) {
        String exceptionSignature = exceptionSignature(ex);
        return !exceptionSignaturesToSkip.contains(exceptionSignature);
    }
}
