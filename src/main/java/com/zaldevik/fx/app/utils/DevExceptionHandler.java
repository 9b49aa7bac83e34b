/*
 * Logs failures and surfaces them to the user. Throwables that IgnoredExceptions recognizes are
 * only logged as warnings. All others are logged as errors, then the additional report files are
 * flushed and an exception dialog is queued or shown. handle queues the dialog only when the
 * initialization settings enable exception dialogs, while handleWait and sendReportSilently do so
 * without that check. safeRun routes any throwable from a task into handle, so callers need not
 * catch.
 */
package com.zaldevik.fx.app.utils;

import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.api.exceptions.VertidianException;
import com.zaldevik.fx.app.view.dialogs.ExceptionDialog;
import com.zaldevik.fx.app.view.dialogs.OutOfMemoryErrorDialog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DevExceptionHandler {
    private static final Logger log = LoggerFactory.getLogger(DevExceptionHandler.class);
    private static final DevExceptionHandler sInstance = new DevExceptionHandler();

    public static DevExceptionHandler getInstance() {
        return sInstance;
    }

    public static void handle(Throwable ex) {
        if (IgnoredExceptions.isIgnored(ex)) {
            log.warn(ex.getMessage(), ex);
        } else {
            log.error(ex.getMessage(), ex);
            // An out-of-memory error first gets its own blocking dialog, then the generic handling
            // continues.
            if (ex instanceof OutOfMemoryError) {
                new OutOfMemoryErrorDialog().showAndWait();
            }
            AdditionalReportFilesController.flush();
            if (Main.getInstance().getInitializationSettings().isShowExceptionDialogs()) {
                ExceptionDialog.queue(ex);
            }
        }
    }

    /**
     * Unlike handle, shows the dialog and waits for it to close, regardless of the dialog setting.
     */
    public static void handleWait(Throwable ex, boolean force) {
        if (IgnoredExceptions.isIgnored(ex)) {
            log.warn(ex.getMessage(), ex);
        } else {
            log.error(ex.getMessage(), ex);
            AdditionalReportFilesController.flush();
            ExceptionDialog.showAndWait(ex);
        }
    }

    public static void safeRun(ExceptionRunnable exceptionRunnable) {
        try {
            exceptionRunnable.run();
        } catch (Throwable e) {
            handle(e);
        }
    }

    private static class SilentBugSplatReportException extends VertidianException {
        public SilentBugSplatReportException(String message) {
            super(message);
        }
    }

    public interface ExceptionRunnable {
        void run() throws Exception;
    }

    /**
     * Wraps message in a private exception type, flushes the report files and queues the
     * exception, without checking the dialog setting.
     */
    public static void sendReportSilently(String message) {
        Exception ex = new SilentBugSplatReportException(message);
        log.error("Sending exception report silently!", ex);
        AdditionalReportFilesController.flush();
        ExceptionDialog.queue(ex);
    }

    private DevExceptionHandler() {
    }
}
