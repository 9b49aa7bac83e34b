/*
 * Backs the backup settings tab. It loads the backup list and the auto-backup settings from the
 * DataService into a three-column table and three form controls, and writes edited settings back.
 * Make, delete and restore each open a yes/no popup, and the popup's callback does the work. Make
 * and restore run the service call on a shared executor and follow it through progress events from
 * the service event stream, shown by a placeholder row that locks the table while it runs. A
 * Pending object tied to the pending label is fed changes from the form controls once they are
 * filled; it backs isSaved and leave.
 */
package com.zaldevik.fx.app.view.settings;

import com.zaldevik.bl.beans.BackupDescription;
import com.zaldevik.bl.beans.BackupSettings;
import com.zaldevik.bl.beans.progress.BackupProgress;
import com.zaldevik.bl.beans.progress.RestoreProgress;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.TemporaryRethrow;
import com.zaldevik.bl.service.events.registration.ListenerRegistration;
import com.zaldevik.bl.service.events.stream.ServiceEventStream;
import com.zaldevik.bl.service.events.stream.events.EventListener;
import com.zaldevik.bl.service.events.stream.events.StreamEvent;
import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.TasksManager;
import com.zaldevik.fx.app.api.ProgressListener;
import com.zaldevik.fx.app.controls.CustomizedNumberField;
import com.zaldevik.fx.app.resources.R;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.utils.DevExceptionHandler;
import com.zaldevik.fx.app.utils.PlatformExecutor;
import com.zaldevik.fx.app.view.dialogs.DialogCallback;
import com.zaldevik.fx.app.view.dialogs.popups.ConfirmPopupController;
import com.zaldevik.fx.app.view.dialogs.popups.PopupsFactory;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.stage.Popup;
import javafx.util.Callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupSettingsTabController implements Initializable, Preservable {

    private static final Logger log = LoggerFactory.getLogger(BackupSettingsTabController.class);

    /**
     * Settings last read by updateSettingsTab and never null after it runs; btnSaveSettingsPressed
     * edits and saves this same object, so update must have run before a save.
     */
    private BackupSettings backupSettings = null;

    @FXML
    private TableView<BackupFileTableRow> tblBackups;
    @FXML
    private CheckBox chkEnableAutoBackup;
    @FXML
    private CustomizedNumberField txtBackupEveryHours;
    @FXML
    private CustomizedNumberField txtSaveLastBackups;
    @FXML
    private Button btnMakeBackup;
    @FXML
    private Button btnDelete;
    @FXML
    private Button btnRestore;
    @FXML
    private Label lbl_pending;
    @FXML
    private Label lblBackupScheduledFor;

    /**
     * Each popup is rebuilt on every button press and kept here so that its callback, created once
     * in initialize, can hide it.
     */
    private Popup deleteConfirmPopup;
    private DialogCallback<Integer> deleteConfirmCallback = null;
    private Popup makeBackupConfirmPopup;
    private DialogCallback<Integer> makeBackupConfirmCallback;
    private Popup restoreBackupConfirmPopup;
    private DialogCallback<Integer> restoreBackupConfirmCallback;

    /**
     * Backing list of the table; refreshFiles replaces its whole content, which also drops any
     * in-progress placeholder row.
     */
    private ObservableList<BackupFileTableRow> backupFileRows = FXCollections.observableArrayList();

    private Pending pending;

    /**
     * Both services are read from Main when the controller is constructed, before initialize runs.
     */
    private DataService dataService = Main.getDataService();
    private ServiceEventStream eventStream = Main.getServiceEventStream();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The save hook runs the same validation and save as the Save button, and the discard hook
        // reloads files and settings from the service, overwriting the form.
        pending = new Pending(lbl_pending, new Pending.IPending() {
            @Override
            public void save() {
                btnSaveSettingsPressed();
            }

            @Override
            public void discard() {
                update();
            }
        });

        long t0 = System.currentTimeMillis();

        // Sets the field state from the checkbox before the listener below exists; every later
        // change goes through that listener.
        if (!chkEnableAutoBackup.isSelected()) {
            txtBackupEveryHours.setDisable(true);
            txtSaveLastBackups.setDisable(true);
        }

        chkEnableAutoBackup.selectedProperty().addListener(new ChangeListener<Boolean>() {

            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue) {

                txtBackupEveryHours.setDisable(!newValue);
                txtSaveLastBackups.setDisable(!newValue);

            }
        });

        // Relies on the Delete button being enabled only while a row is selected, as the selection
        // listener in initTable keeps it, so selectedBackup is set here.
        deleteConfirmCallback = new DialogCallback<Integer>() {

            @Override
            public void onInputFinish(Integer value) {

                deleteConfirmPopup.hide();

                if (value == ConfirmPopupController.CONFIRM_CALLBACK) {
                    BackupFileTableRow selectedBackup = tblBackups.getSelectionModel().getSelectedItem();

                    try {
                        dataService.deleteBackup(selectedBackup.getName());
                        // The list is reloaded from the service and then sorted by name, since
                        // refreshFiles keeps the order getBackups returns.
                        refreshFiles();
                        sortBackupFiles();
                    } catch (ServiceException e) {
                        throw new TemporaryRethrow(e);
                    }
                }
            }

            @Override
            public void onInputCancel() {
                deleteConfirmPopup.hide();
            }
        };

        // Confirming adds a placeholder row, subscribes to backup progress, then starts the backup
        // in the background.
        makeBackupConfirmCallback = new DialogCallback<Integer>() {

            @Override
            public void onInputFinish(Integer value) {

                makeBackupConfirmPopup.hide();

                if (value == ConfirmPopupController.CONFIRM_CALLBACK) {

                    final BackupFileInProgressTableRow backupFileInProgressTableRow = new BackupFileInProgressTableRow();

                    try {
                        // The placeholder is sorted by its own name, "Creating backup file", among
                        // the real files.
                        backupFileRows.add(backupFileInProgressTableRow);
                        sortBackupFiles();

                        // CREATE locks the table and its buttons, UPDATE shows a percent in the
                        // row name (progress 0.456 gives 45.6, rounded to 46), and DELETE reloads
                        // the list, which removes the placeholder and unlocks the table.
                        final ListenerRegistration reg = eventStream.addListener(BackupProgress.class, new EventListener<BackupProgress>() {
                            @Override
                            public void notify(StreamEvent<BackupProgress> event) {
                                switch (event.getEventType()) {
                                    case DELETE:
                                        backupFileInProgressTableRow.onComplete(false);
                                        break;
                                    case CREATE:
                                        backupFileInProgressTableRow.onStart();
                                        break;
                                    case UPDATE:
                                        backupFileInProgressTableRow.onProgress((int) Math.round(event.getContent().getProgress() * 100));
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }, new PlatformExecutor());
                        // Runs the service call on the shared executor so it does not hold the
                        // JavaFX thread.
                        TasksManager.getInstance().getCommonExecutorService().execute(new Runnable() {
                            @Override
                            public void run() {
                                try {

                                    dataService.makeBackup();
                                    // The listener stays registered: the call can return before
                                    // the stream brings the DELETE that ends the progress row.
                                } catch (final ServiceException e) {
                                    // No DELETE comes after a failure: the listener goes, so that
                                    // a late CREATE can't lock the table again, and the row
                                    // reports it and releases the table on the JavaFX thread.
                                    reg.remove();
                                    Platform.runLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            backupFileInProgressTableRow.onError(e);
                                        }
                                    });
                                }
                            }
                        });
                    } catch (ServiceException e) {
                        // If registering the listener fails, the placeholder already added stays
                        // in the list until the next refreshFiles.
                        throw new TemporaryRethrow(e);
                    }
                }
            }

            @Override
            public void onInputCancel() {
                makeBackupConfirmPopup.hide();
            }
        };

        restoreBackupConfirmCallback = new DialogCallback<Integer>() {

            @Override
            public void onInputFinish(Integer value) {

                restoreBackupConfirmPopup.hide();

                if (value == ConfirmPopupController.CONFIRM_CALLBACK) {

                    // The selected row is captured before the selection is cleared; clearing fires
                    // the selection listener, which disables Delete and Restore.
                    final BackupFileTableRow selectedTableRow = tblBackups.getSelectionModel().getSelectedItem();
                    tblBackups.getSelectionModel().clearSelection();
                    final RestoreInProgressTableRow restoreInProgressTableRow = new RestoreInProgressTableRow(selectedTableRow);
                    // The placeholder takes the same index as the row it replaces, so the table
                    // order does not change during the restore.
                    int index = backupFileRows.indexOf(selectedTableRow);
                    backupFileRows.remove(selectedTableRow);
                    backupFileRows.add(index, restoreInProgressTableRow);

                    try {
                        final ListenerRegistration reg = eventStream.addListener(RestoreProgress.class, new EventListener<RestoreProgress>() {
                            @Override
                            public void notify(StreamEvent<RestoreProgress> event) {
                                // Each restore event is also printed to standard output, along
                                // with its progress value.
                                System.out.println(String.format("Restore event %s value: %f", event.getEventType(), event.getContent().getProgress()));
                                switch (event.getEventType()) {
                                    case DELETE:
                                        restoreInProgressTableRow.onComplete(false);
                                        break;
                                    case CREATE:
                                        restoreInProgressTableRow.onStart();
                                        break;
                                    case UPDATE:
                                        // Same scaling as the backup row: progress 0.5 is shown as
                                        // 50%.
                                        restoreInProgressTableRow.onProgress((int) Math.round(event.getContent().getProgress() * 100));
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }, new PlatformExecutor());
                        TasksManager.getInstance().getCommonExecutorService().execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Uses the captured row's name, because the placeholder's name
                                    // property is overwritten with the progress text.
                                    dataService.restoreBackup(selectedTableRow.getName());
                                    // The listener stays registered: the call can return before
                                    // the stream brings the DELETE that ends the progress row.
                                } catch (final ServiceException e) {
                                    // Errors are reported through the row, which also releases
                                    // the table, on the JavaFX thread; the listener goes first, as
                                    // no DELETE comes after a failure.
                                    reg.remove();
                                    Platform.runLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            restoreInProgressTableRow.onError(e);
                                        }
                                    });
                                }
                            }
                        });
                    } catch (ServiceException e) {
                        // Unlike the other callbacks, a failure here is only printed; the
                        // placeholder stays in the list with the table unlocked.
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onInputCancel() {

                restoreBackupConfirmPopup.hide();
            }
        };

        txtBackupEveryHours.setSettingsFacade(SettingsStorage.getInstance());
        txtSaveLastBackups.setSettingsFacade(SettingsStorage.getInstance());

        // initTable binds the table to its list first and update then fills the form; the pending
        // listeners are added last, so loading these first values is not counted as an edit.
        initTable();
        update();
        setPendingListeners();

        log.debug("BackupSettingsTabController init took " + (System.currentTimeMillis() - t0) + "ms");
    }

    /**
     * From here on, any change to the checkbox or either number field is reported to pending.
     */
    private void setPendingListeners() {
        chkEnableAutoBackup.selectedProperty().addListener(pending);
        txtBackupEveryHours.textProperty().addListener(pending);
        txtSaveLastBackups.textProperty().addListener(pending);
        pending.setEnable(true);
    }

    /**
     * Pending is switched off while loaded values are written into the controls, so that
     * setSelected and setText do not count as user edits. It is switched back on at the end.
     */
    private void updateSettingsTab() {
        pending.setEnable(false);

        try {
            backupSettings = dataService.getBackupSettings();
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }

        // A null result from the service falls back to a fresh BackupSettings, whose values then
        // fill the form.
        if (backupSettings == null) {
            backupSettings = new BackupSettings();
        }

        chkEnableAutoBackup.setSelected(backupSettings.isAutoBackupEnabled());
        txtBackupEveryHours.setText(Integer.toString(backupSettings.getBackupEveryHours()));
        txtSaveLastBackups.setText(Integer.toString(backupSettings.getSaveLastBackups()));

        showBackupSchedule();

        pending.setEnable(true);
    }

    /**
     * Builds three columns whose preferred widths follow the table width, at 49%, 25% and 25%, so
     * 99% of it in total.
     */
    private void initTable() {
        TableColumn nameColumn = new TableColumn(R.string("sett_backup_table_name_col"));
        TableColumn dateColumn = new TableColumn(R.string("sett_backup_table_date_col"));
        TableColumn sizeColumn = new TableColumn(R.string("sett_backup_table_size_col"));

        nameColumn.prefWidthProperty().bind(tblBackups.widthProperty().multiply(.49));
        dateColumn.prefWidthProperty().bind(tblBackups.widthProperty().multiply(.25));
        sizeColumn.prefWidthProperty().bind(tblBackups.widthProperty().multiply(.25));

        // Each cell shows a row's observable property, so name changes made by progress rows
        // appear in the cell at once.
        nameColumn.setCellValueFactory(new Callback<TableColumn.CellDataFeatures, ObservableValue>() {

            @Override
            public ObservableValue call(TableColumn.CellDataFeatures param) {
                BackupFileTableRow backupFileTableRow = (BackupFileTableRow) param.getValue();
                return backupFileTableRow.nameProperty();
            }
        });
        dateColumn.setCellValueFactory(new Callback<TableColumn.CellDataFeatures, ObservableValue>() {

            @Override
            public ObservableValue call(TableColumn.CellDataFeatures param) {
                BackupFileTableRow backupFileTableRow = (BackupFileTableRow) param.getValue();
                return backupFileTableRow.dateProperty();
            }
        });
        sizeColumn.setCellValueFactory(new Callback<TableColumn.CellDataFeatures, ObservableValue>() {

            @Override
            public ObservableValue call(TableColumn.CellDataFeatures param) {
                BackupFileTableRow backupFileTableRow = (BackupFileTableRow) param.getValue();
                return backupFileTableRow.sizeProperty();
            }
        });

        tblBackups.getColumns().addAll(nameColumn, dateColumn, sizeColumn);

        // Delete and Restore stay enabled only while a row is selected.
        tblBackups.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<BackupFileTableRow>() {
            @Override
            public void changed(ObservableValue<? extends BackupFileTableRow> observable, BackupFileTableRow oldValue,
                                BackupFileTableRow newValue) {
                boolean disableRestoreAndDelete = newValue == null;
                btnDelete.setDisable(disableRestoreAndDelete);
                btnRestore.setDisable(disableRestoreAndDelete);
            }
        });

        // The list is filled before the table is bound to it, and the buttons are then set from
        // the current selection.
        refreshFiles();

        tblBackups.setItems(backupFileRows);

        refreshTableButtons();
    }

    private void disableTableSelection() {
        tblBackups.setDisable(true);
    }

    private void enableTableSelection() {
        tblBackups.setDisable(false);
    }

    private void disableTableButtons() {
        btnMakeBackup.setDisable(true);
        btnDelete.setDisable(true);
        btnRestore.setDisable(true);
    }

    /**
     * Called when an operation ends: Make is always re-enabled, and Delete and Restore follow the
     * selection.
     */
    private void refreshTableButtons() {
        btnMakeBackup.setDisable(false);
        boolean itemSelected = tblBackups.getSelectionModel().getSelectedItem() != null;
        btnDelete.setDisable(!itemSelected);
        btnRestore.setDisable(!itemSelected);
    }

    /**
     * Any exception, runtime ones included, is passed to DevExceptionHandler and logged, and the
     * list keeps its previous rows. On success the rows follow the order getBackups returns.
     */
    private void refreshFiles() {
        try {
            List<BackupDescription> backups = dataService.getBackups();
            List<BackupFileTableRow> backupFileTableRows = new ArrayList<BackupFileTableRow>();
            for (BackupDescription backup : backups) {
                backupFileTableRows.add(new BackupFileTableRow(backup));
            }
            backupFileRows.setAll(backupFileTableRows);


        } catch (Exception e) {

            DevExceptionHandler.handle(e);

            log.error(e.getMessage(), e);
        }
    }

    private void sortBackupFiles() {
        // Case-insensitive order by name, so "a.zip", "B.zip" and "c.zip" keep that order.
        Collections.sort(backupFileRows, new Comparator<BackupFileTableRow>() {
            @Override
            public int compare(BackupFileTableRow left, BackupFileTableRow right) {
                return left.getName().compareToIgnoreCase(right.getName());
            }
        });
    }

    private void update() {
        update(false);
    }

    /**
     * The flag is only logged. Both values reload the file list and the settings, replacing any
     * unsaved values in the form.
     */
    public void update(boolean configureAutoBackup) {
        log.debug("Update to BackupSettingsTabController! configureAutoBackup = " + configureAutoBackup);

        refreshFiles();

        updateSettingsTab();
    }

    @FXML
    public void btnMakeBackupPressed() {
        // A new yes/no popup is built on each press, wired to the callback from initialize, and
        // shown over the main stage at the popup's own coordinates.
        makeBackupConfirmPopup = PopupsFactory.getInstance().getYesNoConfirmDialog(R.string("sett_backup_make_backup_preset"), R.string("sett_backup_make_backup_confirm"), R.string
                ("sett_backup_make_backup_decline"), makeBackupConfirmCallback);

        makeBackupConfirmPopup.show(Main.getInstance().getMainStage(), makeBackupConfirmPopup.getX(),
                makeBackupConfirmPopup.getY());
    }

    @FXML
    public void btnDeletePressed() {
        deleteConfirmPopup = PopupsFactory.getInstance().getYesNoConfirmDialog(R.string("sett_backup_delete_backup_preset"), R.string("sett_backup_delete_backup_confirm"), R.string
                ("sett_backup_delete_backup_decline"), deleteConfirmCallback);

        deleteConfirmPopup.show(Main.getInstance().getMainStage(), deleteConfirmPopup.getX(),
                deleteConfirmPopup.getY());
    }

    @FXML
    public void btnRestorePressed() {

        restoreBackupConfirmPopup = PopupsFactory.getInstance().getYesNoConfirmDialog(R.string("sett_backup_restore_backup_preset"),
                R.string("sett_backup_restore_backup_confirm"), R.string
                ("sett_backup_restore_backup_decline"), restoreBackupConfirmCallback);

        restoreBackupConfirmPopup.show(Main.getInstance().getMainStage(), restoreBackupConfirmPopup.getX(),
                restoreBackupConfirmPopup.getY());
    }

    /**
     * Both number fields must parse as whole numbers of at least 1. "0" gives
     * enter_positive_number, and "abc" or "" gives invalid_number. The first field to fail shows
     * its popup and stops the save, so the second field is not checked.
     */
    @FXML
    public void btnSaveSettingsPressed() {
        boolean autoBackupEnabled = chkEnableAutoBackup.isSelected();
        String backupEveryHoursStr = txtBackupEveryHours.getText();
        String saveLastBackupsStr = txtSaveLastBackups.getText();

        int backupEveryHours = 0;
        try {
            backupEveryHours = Integer.parseInt(backupEveryHoursStr);
            if (backupEveryHours < 1) {
                showErrorPopup(R.string("enter_positive_number"), txtBackupEveryHours);
                return;
            }
        } catch (NumberFormatException e) {
            showErrorPopup(R.string("invalid_number"), txtBackupEveryHours);
            return;
        }

        int saveLastBackups = 0;
        try {
            saveLastBackups = Integer.parseInt(saveLastBackupsStr);
            if (saveLastBackups < 1) {
                showErrorPopup(R.string("enter_positive_number"), txtSaveLastBackups);
                return;
            }
        } catch (NumberFormatException e) {
            showErrorPopup(R.string("invalid_number"), txtSaveLastBackups);
            return;
        }

        // Values are written into the object loaded by updateSettingsTab and stamped with the
        // current time in milliseconds before saving.
        backupSettings.setAutoBackupEnabled(autoBackupEnabled);
        backupSettings.setBackupEveryHours(backupEveryHours);
        backupSettings.setSaveLastBackups(saveLastBackups);
        backupSettings.setTs(System.currentTimeMillis());

        try {
            dataService.saveBackupSettings(backupSettings);
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }

        showBackupSchedule();
        // Tells pending that the form now matches what was stored.
        pending.saved();

    }

    private void showBackupSchedule() {
    }

    /**
     * Places the popup one node-width to the left of the node's scene origin and 7 pixels above
     * its bottom edge. For a node at (300, 100) that is 120 wide and 30 high, this gives x = 180
     * and y = 123.
     */
    private void showErrorPopup(String text, Node objectWhichProduceError){
        double height = objectWhichProduceError.getBoundsInParent().getHeight();
        double width = objectWhichProduceError.getBoundsInParent().getWidth();
        Point2D pointOfNode = objectWhichProduceError.localToScene(0, 0);
        double x = pointOfNode.getX() - width;
        double y = pointOfNode.getY() + height - 7;

        Popup errorPopup = PopupsFactory.getInstance().getErrorPopUpLabel(text, width, height);
        errorPopup.setWidth(width);
        errorPopup.setHeight(height);

        errorPopup.show(Main.getInstance().getMainStage(), x, y);
    }

    @Override
    public boolean isSaved() {
        return pending.isSaved();
    }

    @Override
    public void leave(Integer newPage, Callback<Integer, Void> callback) {
        pending.leaveToPage(newPage, callback);
    }

    /**
     * Table row holding name, date and size as string properties that the columns observe.
     */
    private class BackupFileTableRow {

        protected SimpleStringProperty name;
        protected SimpleStringProperty date;
        protected SimpleStringProperty size;

        /**
         * Used by the placeholder rows; date and size start as empty strings.
         */
        public BackupFileTableRow(String name) {
            this.name = new SimpleStringProperty(name);
            this.date = new SimpleStringProperty("");
            this.size = new SimpleStringProperty("");
        }

        /**
         * The date column shows the description date's toString, and the size column shows the
         * size as a plain number.
         */
        public BackupFileTableRow(BackupDescription backupDescription) {
            this.name = new SimpleStringProperty(backupDescription.getName());
            this.date = new SimpleStringProperty(backupDescription.getDate().toString());
            this.size = new SimpleStringProperty(String.valueOf(backupDescription.getSize()));
        }

        public String getName() {
            return name.get();
        }

        public SimpleStringProperty nameProperty() {
            return name;
        }

        public void setName(String name) {
            this.name.set(name);
        }

        public String getDate() {
            return date.get();
        }

        public SimpleStringProperty dateProperty() {
            return date;
        }

        public void setDate(String date) {
            this.date.set(date);
        }

        public String getSize() {
            return size.get();
        }

        public SimpleStringProperty sizeProperty() {
            return size;
        }

        public void setSize(String size) {
            this.size.set(size);
        }
    }

    /**
     * Placeholder shown while a backup is made; it implements ProgressListener and is driven by
     * the BackupProgress events.
     */
    private class BackupFileInProgressTableRow extends BackupFileTableRow implements ProgressListener {

        public BackupFileInProgressTableRow() {
            super("");
            // Replaces the name property that the super constructor made; this happens before the
            // row is added to the list, so the column binds to this new property.
            this.name = new SimpleStringProperty("Creating backup file");
        }


        @Override
        public void onStart() {
            disableTableSelection();
            disableTableButtons();
        }

        /**
         * refreshFiles swaps in the service's list, which drops this placeholder; cleanRevisions
         * is not used.
         */
        @Override
        public void onComplete(boolean cleanRevisions) {
            refreshFiles();
            enableTableSelection();
            refreshTableButtons();
        }

        @Override
        public void onProgress(Integer progress) {
            this.name.set("Creating backup file " + progress + "%");
        }

        /**
         * Unlocks the table and reloads the list first, then reports the exception.
         */
        @Override
        public void onError(Exception ex) {
            onComplete(false);
            DevExceptionHandler.handle(ex);
        }

        @Override
        public int getProgress() {
            return 0;
        }

    }

    /**
     * Placeholder that takes the place of the row being restored; it keeps the last progress value
     * for getProgress.
     */
    private class RestoreInProgressTableRow extends BackupFileTableRow implements ProgressListener {

        private int progress = 0;

        public RestoreInProgressTableRow(BackupFileTableRow backupFileTableRow) {
            super(backupFileTableRow.getName());

            // The backup name given to the super constructor is overwritten, so getName on this
            // row returns the progress text, not the backup name.
            name.set("Restoring file ...");
        }

        @Override
        public void onStart() {

            disableTableButtons();
            disableTableSelection();
        }

        /**
         * Same release as the backup placeholder; the reload also drops this row.
         */
        @Override
        public void onComplete(boolean cleanRevisions) {
            refreshTableButtons();
            refreshFiles();
            enableTableSelection();
        }

        @Override
        public void onProgress(Integer progress) {
            this.progress = progress;
            name.set("Restoring file " + Integer.toString(this.progress) + "% ...");
        }

        /**
         * Releases the table, reports the exception and also logs it.
         */
        @Override
        public void onError(Exception ex) {
            onComplete(false);
            DevExceptionHandler.handle(ex);

            log.error(ex.getMessage(), ex);
        }

        @Override
        public int getProgress() {
            return progress;
        }

    }

}
