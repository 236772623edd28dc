package com.elverel.cluster.notification;

/**
 * An interface receiving notifications.  Has lifecycle - it is a Runnable.
 */
public interface INotificationSink extends Runnable {
    /**
     * Receive a notification.  Implementations need to consider thread-safety as the
     * notification interface needs to support multiple producers.
     * @param notification the notification, non-null.
     * @throws IllegalArgumentException if notification is null.
     */
    void receive(INotification notification);
}
