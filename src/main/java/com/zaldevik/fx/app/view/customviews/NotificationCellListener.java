/*
 * Receives the notification whose cell's delete button was clicked.
 */
package com.zaldevik.fx.app.view.customviews;

import com.zaldevik.bl.beans.Notification;

public interface NotificationCellListener {

	void onDeleteNotification(Notification n);
}
