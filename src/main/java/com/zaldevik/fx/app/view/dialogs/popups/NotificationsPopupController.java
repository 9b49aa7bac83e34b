/*
 * Shows the notifications held by NotificationsController in a single-column table whose header is
 * hidden, drawing each row as a NotificationCell. Selecting a row shows its subject, creation date
 * and HTML body in a WebView with JavaScript off, and marks an active notification as read. The
 * controller registers itself as NotificationsController's listener, so loads and status changes
 * come back through notificationStatusChanged, which refreshes the table on the FX thread and
 * shows or hides the load-more button. It also serves as the callback for the new-notification
 * popup and as the delete listener of every cell.
 */
package com.zaldevik.fx.app.view.dialogs.popups;

import com.zaldevik.bl.SettingsFacade;
import com.zaldevik.bl.beans.Notification;
import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.utils.NotificationsController;
import com.zaldevik.fx.app.utils.NotificationsListener;
import com.zaldevik.fx.app.view.customviews.NotificationCell;
import com.zaldevik.fx.app.view.customviews.NotificationCellListener;
import com.zaldevik.fx.app.view.dialogs.DialogCallback;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Popup;
import javafx.util.Callback;

public class NotificationsPopupController implements Initializable, DialogCallback<Notification>, NotificationsListener, NotificationCellListener {

    /**
     * Page size: when the first load holds fewer than this many notifications, the load-more
     * button starts hidden.
     */
    private static final int NOTIFICATIONS_PER_PAGE = 10;

    @FXML private Button btn_new_notification;
    @FXML private VBox load_more_button_container;
    /**
     * Raw table whose items are Notification objects taken from NotificationsController.
     */
    @FXML private TableView tableView;
    @FXML private Button load_more_button;
    @FXML private WebView notification_content_web_view;
    @FXML private Label notification_subject_label;
    @FXML private Label notification_date_label;
    @FXML private GridPane gp_notification_content;

    /**
     * Kept so onInputFinish and onInputCancel can hide the popup this controller opened.
     */
    private Popup newNotificationPopup;

    private WebEngine webEngine;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // set notifications popup as listener of NotificationsController
        NotificationsController.getInstance().setListener(this);

        // instantiate placeholder
        tableView.setPlaceholder(new Label());

        // create table column, and add
        TableColumn tc = new TableColumn();
        // set table column width
        tc.prefWidthProperty().bind(tableView.widthProperty().multiply(0.9));
        // The cell is typed as String, but the column has no value factory, so the cell's own item
        // carries nothing; the Notification is read from the table row instead.
        tc.setCellFactory(new Callback<TableColumn, TableCell>() {
            @Override
			@SuppressWarnings({"unchecked", "rawtypes"})
            public TableCell call(TableColumn tableColumn) {

                return new TableCell<String, String>() {
                    // Each cell reuses one VBox; it is cleared and refilled on every update, so a
                    // recycled cell never holds two notification views.
                    final VBox textHolder = new VBox();

                    // Display a notification cell for non-empty rows
                    @Override
                    public void updateItem(String item, boolean empty) {
                        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                        super.updateItem(item, empty);
                        textHolder.setAlignment(Pos.CENTER);
                        textHolder.setMaxHeight(Double.MAX_VALUE);
                        if (this.getTableRow().getItem() != null) {
                            textHolder.getChildren().clear();
                            if(getGraphic() == null){
                                setGraphic(textHolder);
                            }
                            Notification n = (Notification) (Object) this.getTableRow().getItem();
                            // A new NotificationCell is created on each update, with this
                            // controller as listener, so its delete action reaches
                            // onDeleteNotification.
                            NotificationCell cell = new NotificationCell();
                            cell.setNotification(n);
                            cell.setListener(NotificationsPopupController.this);
                            textHolder.getChildren().add(cell);
                        } else {
                            // Rows without an item drop their graphic, so a recycled cell does not
                            // show a stale notification.
                            this.setGraphic(null);
                        }
                    }
                };
            }
        });
        tableView.getColumns().add(tc);

        tableView.getSelectionModel().selectedItemProperty().addListener(new ChangeListener() {
            @Override
            public void changed(ObservableValue observableValue, Object oldValue, Object newValue) {
                // The new value is null when the selection is cleared, for example by resetPopup;
                // the content pane then keeps what it showed last.
                if (newValue != null) {
                    Notification n = (Notification) newValue;
                    // Only active notifications get a read time and are pushed back to the
                    // controller; others are displayed unchanged.
                    if (n.getStatus() == Notification.STATUS_ACTIVE) {
                        n.setReadTime(System.currentTimeMillis());
                        NotificationsController.getInstance().updateNotification(n);
                    }

                    gp_notification_content.setVisible(true);
                    notification_subject_label.setText(n.getSubject());

                    Date d = new Date(n.getCreationTime());
                    // The label shows the creation time, not the scheduled notification time: day,
                    // abbreviated month followed by a dot, year, then 24-hour time, in the default
                    // locale.
                    SimpleDateFormat df = new SimpleDateFormat("dd MMM. yyyy HH:mm");
                    notification_date_label.setText(df.format(d));

                    // The body is loaded as HTML, wrapped for the dark theme when needed.
                    webEngine.loadContent(getThemedContext(n.getText()));
                }
            }
        });

        tableView.setItems(FXCollections.observableList(NotificationsController.getInstance().getNotifications()));

        // For example, a first load of 7 notifications hides the button, while a load of 10 leaves
        // it in place.
        if (NotificationsController.getInstance().getNotifications().size() < NOTIFICATIONS_PER_PAGE) {
            changeLoadMoreButtonVisibility(false);
        }

        // The header row is hidden from the width listener rather than at once. After the first
        // time it is made invisible, later width changes skip the block.
        tableView.widthProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observableValue, Number oldValue, Number newValue) {
                Pane header = (Pane) tableView.lookup("TableHeaderRow");
                if (header.isVisible()){
                    header.setMaxHeight(0);
                    header.setMinHeight(0);
                    header.setPrefHeight(0);
                    header.setVisible(false);
                }
            }
        });

        // The engine is set last in initialize; the selection listener that uses it only runs once
        // a row is selected.
        webEngine = notification_content_web_view.getEngine();
        // Scripts in notification bodies are not run; the HTML is only rendered.
        webEngine.setJavaScriptEnabled(false);
    }

    /**
     * With the dark theme, the text is wrapped in a body with a dark background and white text;
     * otherwise the text is loaded as it is.
     */
    private String getThemedContext(String text) {
        String html = text;
        if (SettingsStorage.getInstance().getTheme() == SettingsFacade.DARK_THEME) {
            html = "<html><body bgcolor='#2d2d2d' text='white'>" + text + "</body></html>";
        }
        return html;
    }

    @FXML private void newNotificationButtonPressed() {
        // A new popup is built on each press with this controller as its callback, replacing any
        // earlier reference.
        newNotificationPopup = PopupsFactory.getInstance().getNewNotificationPopupDialog(this);
        newNotificationPopup.show(Main.getInstance().getMainStage());
    }

    @FXML private void loadMoreNotificationsButtonClicked() {
        // The newly loaded page arrives later through notificationStatusChanged, which refreshes
        // the table and the button.
        NotificationsController.getInstance().loadMoreNotifications();
    }

    public void resetPopup() {
        tableView.getSelectionModel().clearSelection();
    }

    @Override
    public void onInputFinish(Notification notification) {
        // The new notification goes to the controller; the table refreshes when the controller
        // reports back through the listener.
        NotificationsController.getInstance().createNewNotification(notification);
        if (newNotificationPopup != null) {
            newNotificationPopup.hide();
        }
    }

    @Override
    public void onInputCancel() {
        if (newNotificationPopup != null) {
            newNotificationPopup.hide();
        }
    }

	private void updateNotificationsTableView() {
        // The refresh runs on the FX application thread, whichever thread delivers the
        // notification.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                tableView.setItems(FXCollections.observableList(NotificationsController.getInstance().getNotifications()));
                // toggle column visibility to update table view data
                ((TableColumn) tableView.getColumns().get(0)).setVisible(false);
                ((TableColumn) tableView.getColumns().get(0)).setVisible(true);
            }
        });
    }

    @Override
    public void notificationStatusChanged(int requested, int loaded) {
        // A request count of 0 leaves the button as it is. Otherwise the button shows only when
        // the load returned at least as many as requested: 10 requested and 10 loaded keeps it, 10
        // requested and 6 loaded hides it.
        if (requested > 0) {
            changeLoadMoreButtonVisibility(requested <= loaded);
        }

        updateNotificationsTableView();
    }

    @Override
    public void onDeleteNotification(Notification notification) {
        Notification n = notification;
        // Pending notifications are left alone. Any other is flagged deleted, saved, purged from
        // the controller's list, and then the table is reloaded.
        if (n.getStatus() != Notification.STATUS_PENDING) {
            n.setDeleted(true);
            NotificationsController.getInstance().updateNotification(n);
            NotificationsController.getInstance().removeDeletedNotifications();
            updateNotificationsTableView();
        }
    }

    /**
     * The button is removed from its container rather than made invisible, so it takes no space.
     * The index check stops it from being added twice.
     */
    private void changeLoadMoreButtonVisibility(boolean visible) {
        if (visible) {
            if (load_more_button_container.getChildren().indexOf(load_more_button) < 0) {
                load_more_button_container.getChildren().add(load_more_button);
            }
        } else {
            load_more_button_container.getChildren().remove(load_more_button);
        }
    }
}
