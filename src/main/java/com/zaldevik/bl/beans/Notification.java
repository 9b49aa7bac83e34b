package com.zaldevik.bl.beans;

import java.util.Date;

/**
 * Represents a notification
 */
@com.fasterxml.jackson.annotation.JsonIgnoreProperties(ignoreUnknown = true)
public class Notification extends com.zaldevik.bl.beans.abstractions.DatabaseObject implements Comparable<Notification> {
    /**
     * Id prefix of the object
     */
    public static final String ID_PREFIX = "Notifications";

    /**
     * Status that means "future notifications"
     */
    public static final int STATUS_PENDING = 0;
    /**
     * Status that means "actual notifications"
     */
    public static final int STATUS_ACTIVE = 1;
    /**
     * Status that means "archive notifications"
     */
    public static final int STATUS_READ = 2;

    @com.fasterxml.jackson.annotation.JsonProperty("creationTime")
    private long creationTime;
    @com.fasterxml.jackson.annotation.JsonProperty("readTime")
    private long readTime;
    @com.fasterxml.jackson.annotation.JsonProperty("notificationDate")
    private long notificationDate;
    @com.fasterxml.jackson.annotation.JsonProperty("subject")
    private String subject = "";
    @com.fasterxml.jackson.annotation.JsonProperty("text")
    private String text = "";
    @com.fasterxml.jackson.annotation.JsonProperty("deleted")
    private boolean deleted = false;

    /**
     * Not annotated, and it has no getter, so it is kept out of JSON.
     */
    private java.beans.PropertyChangeSupport pcs;

    public Notification() {
        super (ID_PREFIX);

        this.creationTime = System.currentTimeMillis();
        this.pcs = new java.beans.PropertyChangeSupport(this);
    }

    /**
     * Gets the creation time
     * @return creation time
     */
    public long getCreationTime() {
        return creationTime;
    }

    /**
     * Gets the date of the show of the notification
     * @return notification date
     */
    public long getNotificationDate() {
        return notificationDate;
    }

    /**
     * Sets the date of the show of the notification
     * @param notificationDate notification date to set
     */
    public void setNotificationDate(final long notificationDate) {
        // The status is read before and after the change, so listeners are told only when the
        // status really changes.
        final int lastStatus = getStatus();
        this.notificationDate = notificationDate;
        notifyStatusChange(lastStatus);
    }

    /**
     * Gets the read time
     * @return read time
     */
    public long getReadTime() {
        return readTime;
    }

    /**
     * Marks the date of the reading of the notification
     * @param readTime read time to set
     */
    public void setReadTime(final long readTime) {
        final int lastStatus = getStatus();
        this.readTime = readTime;
        notifyStatusChange(lastStatus);
    }

    /**
     * Gets the text of the notification
     * @return text of the notification
     */
    public String getText() {
        return text;
    }

    /**
     * Sets the text of the notification
     * @param text notification text to set
     */
    public void setText(final String text) {
        this.text = text;
    }

    /**
     * Gets the status of the notification based on the current dates
     * @return status of the notification
     */
    public int getStatus() {
        // A set read time means read whatever the date is. Otherwise the status is pending until
        // notificationDate is in the past.
        if (readTime == 0) {
            if (new Date(notificationDate).before(new Date()))
                return STATUS_ACTIVE;
            return STATUS_PENDING;
        }
        return STATUS_READ;
    }

    /**
     * Fires "status" with the old and new values, for example 0 to 1, and stays silent when they
     * are equal.
     */
    void notifyStatusChange(final int lastStatus) {
        final int newStatus = getStatus();
        if (lastStatus != newStatus)
            pcs.firePropertyChange("status", lastStatus, newStatus);
    }

    /**
     * Gets the subject of the notification
     * @return subject of this notification
     */
    public String getSubject() {
        return subject;
    }

    /**
     * Sets the subject of the notification
     * @param subject subject to set
     */
    public void setSubject(final String subject) {
        this.subject = subject;
    }

    /**
     * Adds a listener for status changes
     * @param listener listener to add
     */
    public void addStatusChangeListener(final java.beans.PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    @Override
    public int compareTo(Notification o) {
        // Newest first. On equal creation times an active notification comes before one that is
        // not; two actives, or two non-actives, compare as 0.
        int result = Long.compare(o.getCreationTime(), this.getCreationTime());
        if (result==0){
            if (o.getStatus()==Notification.STATUS_ACTIVE && this.getStatus()!=Notification.STATUS_ACTIVE) result = -1;
            if (this.getStatus()==Notification.STATUS_ACTIVE && o.getStatus()!=Notification.STATUS_ACTIVE) result = 1;
        }
        return result;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(final boolean deleted) {
        this.deleted = deleted;
    }
}
