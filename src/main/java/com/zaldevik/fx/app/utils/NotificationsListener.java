package com.zaldevik.fx.app.utils;

public interface NotificationsListener {
    /**
     * Called when notifications were loaded or updated.
     *  @param fromIndex start index in list, which items changed (because of loadMoreNotifications action).
     * @param newItemsCount items, starting from fromIndex, which must be added to the visible container, or updated on current position.
     */
    void notificationStatusChanged(int fromIndex, int newItemsCount);
}
