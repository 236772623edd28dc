package com.elverel.cluster.notification;

/**
 * Notification interface
 *
 */
public interface INotification {

    /**
     * Return the the thing being notified about - a service
     * name.
     * @return the simple service name
     */
    String getWhat();

    /**
     * Return the host involved in the state change.
     * @return the host
     */
    String getHost();

    /**
     * Return the port used by the application
     */
    Integer getPort();

    /**
     * Return the time of the event
     * @return the time
     */
    long getWhen();

    /**
     * Return the status of the event
     * @return the status
     */
    String getStatus();

    /**
     * Return a descriptive message for the notification.  Implementers can get creative here.
     * A simple example is to reuse the status field.
     * @return a message with detail about the notification, or the status if not much is known.
     */
    String getMessage();
}
