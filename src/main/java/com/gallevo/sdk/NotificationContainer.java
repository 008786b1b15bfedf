package com.gallevo.sdk;

import android.app.Notification;

/**
 * Wraps the notification object created by the client along with the notification ID.
 */
public class NotificationContainer {

    public final int notificationId;
    public final Notification notification;

    /**
     * Keeps the notification together with the ID it is posted under, so the same ID can be reused
     * to update it.
     */
    public NotificationContainer(int notificationId, Notification notification) {
        this.notificationId = notificationId;
        this.notification = notification;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public Notification getNotification() {
        return notification;
    }
}
