/*
 * Displays one notification's title, date and text, and reports clicks on its delete button to a
 * listener. The cell loads NotificationCell.fxml as its own root, finds its labels and button by
 * id, and turns on speed caching for them. setNotification stores the notification and registers a
 * status-change listener. It then queues a first fill on the FX thread, so the title's status icon
 * class follows the notification's status.
 */
package com.zaldevik.fx.app.view.customviews;

import com.zaldevik.bl.beans.Notification;
import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.view.BoxyGridPane;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.CacheHint;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;

public class NotificationCell extends BoxyGridPane {
	
	private Label titleLabel, dateLabel, contentLabel;
	private Button deleteButton;

	private NotificationCellListener listener;
	/**
	 * The notification last passed to setNotification, sent to the listener on delete.
	 */
	private Notification n;

	public NotificationCell() {
	    URL url = getClass().getResource("NotificationCell.fxml");
	    FXMLLoader fxmlLoader = new FXMLLoader(url);
	    fxmlLoader.setResources(ResManager.getInstance().getResources());
	    fxmlLoader.setRoot(this);
	    try {
			fxmlLoader.load();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	    // Lookups work only after load, and the ids must match the FXML. A missing id gives null,
	    // which makes configureCache throw a NullPointerException.
	    titleLabel = (Label) lookup("#label_title");
	    dateLabel = (Label) lookup("#label_date");
	    contentLabel = (Label) lookup("#label_content");
	    deleteButton = (Button) lookup("#delete_button");
	    
	    configureCache(this);
	    configureCache(titleLabel);
	    configureCache(dateLabel);
	    configureCache(contentLabel);
	    configureCache(deleteButton);
	    
	    deleteButton.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				// Clicks are ignored until a listener is set. Before setNotification, the listener
				// receives null.
				if (listener != null) {
					listener.onDeleteNotification(n);
				}
			}
	    	
	    });
	}
	
	private static void configureCache(Node n) {
		n.setCache(true);
		n.setCacheHint(CacheHint.SPEED);
	}
	
	public void setNotification(final Notification n) {
		this.n = n;
		
		// Whatever thread fires the status change, the icon update is posted to the FX thread with
		// Platform.runLater.
		n.addStatusChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						configureStatus(n);
					}
				});
			}
		});
		// The labels change only when this queued runnable runs, not when setNotification returns.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				configureStatus(n);
				setTitle(n.getSubject());
				setContent(n.getText());
				setDate(n.getNotificationDate());
			}
		});
	}
	
	public void setTitle(String title) {
		titleLabel.setText(title);
	}
	
	/**
	 * Formats the epoch-millisecond timestamp with the default locale and time zone. For example,
	 * the fifth of March shows as "05 Mar." in an English locale.
	 */
	public void setDate(long timestamp) {
		Date d = new Date(timestamp);
		SimpleDateFormat df = new SimpleDateFormat("dd MMM.");
		dateLabel.setText(df.format(d));
	}
	
	public void setContent(String content) {
		contentLabel.setText(content);
	}
	
	/**
	 * Removes every icon class first, so only one status icon is ever applied.
	 */
	private void resetClasses() {
		titleLabel.getStyleClass().removeAll("icon_notification_green");
		titleLabel.getStyleClass().removeAll("icon_notification_red");
		titleLabel.getStyleClass().removeAll("icon_notification_gray");	
		titleLabel.getStyleClass().removeAll("icon_notification_clock");
	}
	
	private void configureStatus(Notification n) {
		resetClasses();
		// A status other than these three leaves the title with no icon class, because
		// resetClasses has already run.
		switch(n.getStatus()) {
			case Notification.STATUS_PENDING:
				titleLabel.getStyleClass().add("icon_notification_clock");
				break;
			case Notification.STATUS_ACTIVE:
				titleLabel.getStyleClass().add("icon_notification_green");
				break;
			case Notification.STATUS_READ:
				titleLabel.getStyleClass().add("icon_notification_gray");
				break;
		}
	}

	public void setListener(NotificationCellListener listener) {
		this.listener = listener;
	}
}
