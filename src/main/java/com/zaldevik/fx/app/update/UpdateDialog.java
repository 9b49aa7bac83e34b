/*
 * Shows the modal window for installing an application update, with a progress bar, a status line
 * and buttons that change as the installation advances. A static entry point builds the window and
 * its controller, loads the FXML layout with that controller, and either starts the installation
 * at once or waits for the upgrade button. Once installation starts, closing the window is blocked
 * and the upgrade and cancel buttons are hidden. A listener moves each installation message onto
 * the JavaFX thread. Success starts a ten-second countdown that relaunches the new jar, while an
 * error shows cancel again and allows closing.
 */
package com.zaldevik.fx.app.update;

import com.zaldevik.bl.ResourcesFacade;
import com.zaldevik.fx.app.update.installation.Installation;
import com.zaldevik.fx.app.update.installation.InstallationMessage;
import com.zaldevik.versioning.ApplicationVersion;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

public class UpdateDialog implements Initializable {

    /**
     * Injected by the FXMLLoader during load(), so they stay null until newInstance has loaded the
     * layout.
     */
    @FXML
    private Text explanationText;
    @FXML
    private ProgressBar statusProgressBar;
    @FXML
    private Label statusLabel;
    @FXML
    private Label statusProgressPercent;

    /**
     * Set once in the constructor, before load() runs initialize(), which already reads resources
     * and version.
     */
    private final ResourcesFacade resources;
    private final Dialog<ButtonBar.ButtonData> dialog;
    private final Button finishButton;
    private final Button cancelButton;
    private final Button upgradeButton;
    private final UpdateService updateService;
    private final ApplicationVersion version;

    /**
     * Starts the download-and-install of the given version before the window is shown, so the
     * window opens straight into the progress view with no header text.
     */
    public static void upgradeToVersion(UpdateService updateService, ResourcesFacade resources, Window owner,
                                        ApplicationVersion updateVersion) {
        final UpdateDialog dialog = UpdateDialog.newInstance(resources, updateService, updateVersion, owner, false);
        dialog.startUpdate(updateVersion);
        dialog.showAndWait();
    }

    /**
     * Does nothing when the service has no downloaded update; otherwise it shows the header and
     * waits for the user to press upgrade.
     */
    public static void showForLatest(UpdateService updateService, ResourcesFacade resources, Window owner) {
        ApplicationVersion updateVersion = updateService.getAvailableUpdate();
        if (updateVersion == null) return;
        final UpdateDialog dialog = UpdateDialog.newInstance(resources, updateService, updateVersion, owner, true);
        // The handler runs the installation for the latest downloaded version, not the one in the
        // header.
        dialog.setOnUpgradeButtonClicked(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                dialog.startUpdate();
            }
        });
        dialog.showAndWait();
    }

    private static UpdateDialog newInstance(final ResourcesFacade resources,
                                            final UpdateService updateService, final ApplicationVersion updateVersion,
                                            Window owner, boolean withHeaderText) {
        final Dialog<ButtonBar.ButtonData> dialog = new Dialog<>();
        // The starting label matches the first countdown value set by the success timer, which
        // rewrites this text each second.
        ButtonType finishButtonType = new ButtonType(resources.string("update_dialog.restart_in", 10), ButtonBar.ButtonData.FINISH);
        ButtonType upgradeButtonType = new ButtonType(resources.string("update_dialog.start_upgrade"), ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelButtonType = new ButtonType(resources.string("update_dialog.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().setAll(finishButtonType, upgradeButtonType, cancelButtonType);
        dialog.setResizable(false);

        DialogPane dialogPane = dialog.getDialogPane();

        final Button finishButton = (Button) dialogPane.lookupButton(finishButtonType);
        final Button upgradeButton = (Button) dialogPane.lookupButton(upgradeButtonType);
        final Button cancelButton = (Button) dialogPane.lookupButton(cancelButtonType);

        // Binding managed to visible makes a hidden button give up its space in the button bar
        // instead of leaving a gap.
        finishButton.managedProperty().bind(finishButton.visibleProperty());
        upgradeButton.managedProperty().bind(upgradeButton.visibleProperty());
        cancelButton.managedProperty().bind(cancelButton.visibleProperty());

        // Finish stays hidden until an installation reports SUCCESS.
        finishButton.setVisible(false);

        // The controller exists before load() so FXMLLoader injects the @FXML fields into this
        // instance and calls its initialize().
        final UpdateDialog controller = new UpdateDialog(resources,dialog, finishButton, cancelButton, upgradeButton, updateService, updateVersion);

        FXMLLoader fxmlLoader = new FXMLLoader(UpdateDialog.class.getResource("UpdateDialog.fxml"));
        fxmlLoader.setResources(resources.getResources());
        fxmlLoader.setController(controller);

        Node content;
        try {
            content = fxmlLoader.load();
        } catch (IOException e) {
            throw new IllegalStateException("unable to load UpdateDialog.fxml", e);
        }

        dialog.setTitle(resources.string("update_dialog.title"));
        if(withHeaderText) {
            dialog.setHeaderText(resources.string("update_dialog.header_text", updateVersion.getFullVersionString()));
        }
        dialog.getDialogPane().setContent(content);
        dialog.initStyle(StageStyle.UTILITY);
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.initOwner(owner);
        // Clears the stylesheets of the dialog's scene.
        dialog.getDialogPane().getScene().getStylesheets().clear();

        // Starts a separate JVM from the running java.home on the new workspace's zaldevik.jar,
        // with the workspace as working directory, then exits this JavaFX application; if the
        // process cannot start, it throws instead of exiting.
        finishButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                File workspace = updateService.getWorkspace(updateVersion);
                File boxyJar = new File(workspace, "zaldevik.jar");
                try {
                    new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                            "-jar", boxyJar.getAbsolutePath(), "--run")
                            .directory(workspace)
                            .start();
                    Platform.exit();
                } catch (IOException e) {
                    throw new IllegalStateException("Failed to run new jar");
                }
            }
        });
        return controller;
    }

    private UpdateDialog(ResourcesFacade resources, Dialog<ButtonBar.ButtonData> dialog, Button finishButton,
                         Button cancelButton, Button upgradeButton, UpdateService updateService, ApplicationVersion version) {
        this.resources = resources;
        this.dialog = dialog;
        this.finishButton = finishButton;
        this.cancelButton = cancelButton;
        this.upgradeButton = upgradeButton;
        this.updateService = updateService;
        this.version = version;
    }

    /**
     * The ResourceBundle parameter shadows the field, so the description comes from this.resources
     * rather than the bundle. The bar starts disabled at zero until the first message arrives.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        statusProgressBar.setDisable(true);
        statusProgressBar.setProgress(0);

        explanationText.setText(this.resources.string("update_dialog.description", version.getFullVersionString()));
    }

    /**
     * Installs the latest downloaded update. The close request is consumed so the window cannot be
     * dismissed mid-install until an ERROR message swaps the handler.
     */
    private void startUpdate() {
        EventHandler<WindowEvent> preventDialogClose = new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
                event.consume();
            }
        };

        dialog.getDialogPane().getScene().getWindow().setOnCloseRequest(preventDialogClose);

        upgradeButton.setVisible(false);
        cancelButton.setVisible(false);
        explanationText.setText(resources.string("update_dialog.wait_upgrading"));

        final Installation.Listener listener = installationListener();

        Installation installation = updateService.installUpdate();
        installation.addListener(listener);
        // Replays the message published before the listener was added, so the view catches up at
        // once; the listener ignores null, which covers an installation with no message yet.
        listener.messageReceived(installation.getLastMessage());
    }

    /**
     * Same sequence as startUpdate(), except the service first downloads the version if it is not
     * held locally.
     */
    private void startUpdate(ApplicationVersion version) {
        EventHandler<WindowEvent> preventDialogClose = new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
                event.consume();
            }
        };

        dialog.getDialogPane().getScene().getWindow().setOnCloseRequest(preventDialogClose);

        upgradeButton.setVisible(false);
        cancelButton.setVisible(false);
        explanationText.setText(resources.string("update_dialog.wait_upgrading"));

        final Installation.Listener listener = installationListener();


        Installation installation = updateService.downloadAndInstall(version);
        installation.addListener(listener);
        listener.messageReceived(installation.getLastMessage());
    }

    /**
     * A filter runs before the button's own handling. Consuming the ACTION event stops the dialog
     * from treating the OK_DONE button as a close, so the window stays open to show progress.
     */
    public void setOnUpgradeButtonClicked(final EventHandler<ActionEvent> handler) {
        upgradeButton.addEventFilter(ActionEvent.ACTION, new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                handler.handle(event);
                event.consume();
            }
        });
    }

    public void showAndWait() {
        dialog.showAndWait();
    }

    /**
     * Progress arrives on a 0 to 100 scale: 37.5 sets the bar to 0.375 and the label to "37".
     */
    private void updateMessage(InstallationMessage message) {
        statusProgressBar.setProgress(message.getProgress() / 100);
        statusProgressPercent.setText(String.valueOf((int) message.getProgress()));
        statusLabel.setText(message.getMessage());
    }

    /**
     * Messages may arrive on the installation's thread, so all control updates are posted with
     * Platform.runLater.
     */
    private Installation.Listener installationListener() {
        return new Installation.Listener() {
            @Override
            public void messageReceived(final InstallationMessage message) {
                if(message == null) return;

                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        UpdateDialog.this.updateMessage(message);

                        switch (message.getStatus()) {
                            case SUCCESS:
                                explanationText.setFill(Color.GREEN);
                                statusLabel.setStyle("-fx-text-fill: green");
                                statusProgressBar.setStyle("-fx-accent: green");
                                statusProgressPercent.setVisible(false);
                                finishButton.setVisible(true);

                                // The daemon timer fires at once and then every second. Ticks 1 to
                                // 10 show 10 down to 1, and the eleventh sees 0, cancels the timer
                                // and fires finish, so the relaunch comes about ten seconds after
                                // success.
                                final AtomicInteger countDown = new AtomicInteger(10);
                                final Timer restartTimer = new Timer("restartTimer", true);
                                restartTimer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        Platform.runLater(new Runnable() {
                                            @Override
                                            public void run() {
                                                int i = countDown.getAndDecrement();
                                                if (i == 0) {
                                                    restartTimer.cancel();
                                                    finishButton.fire();
                                                } else {
                                                    finishButton.setText(resources.string("update_dialog.restart_in", i));
                                                }
                                            }
                                        });
                                    }
                                }, 0, 1000);
                                break;
                            // The progress and status text were already applied by updateMessage.
                            case DOWNLOADING:
                                break;
                            case ERROR:
                                explanationText.setText(resources.string("update_dialog.upgrade_failed"));
                                explanationText.setFill(Color.RED);
                                statusLabel.setStyle("-fx-text-fill: red");
                                statusProgressBar.setStyle("-fx-accent: red");
                                statusProgressPercent.setVisible(false);
                                cancelButton.setVisible(true);
                                // Replaces the blocking handler with one that consumes nothing, so
                                // the user can close the window after a failure.
                                dialog.getDialogPane().getScene().getWindow().setOnCloseRequest(new EventHandler<WindowEvent>() {
                                    @Override
                                    public void handle(WindowEvent event) {
                                        // Do nothing and allow the close request to pass through
                                    }
                                });
                                break;
                            default:
                                // we don't know what to do
                        }
                    }
                });
            }
        };
    }
}
