package com.elverel.cluster.notification;

/**
 * Interface implemented by a monitored service.
 */
public interface IPollableService {

    /**
     * Return the state of the service.
     * @return the state
     */
    Status getState();

    /**
     * The name of the provided / monitored service if available.  If the service does not expose
     * a name, it is acceptable to return the serviceClassName (without package name) instead.
     * @return the name of the service
     */
    String getServiceName();

    /**
     * Return the host for the monitored service or null if not available.
     * @return the host
     */
    String getHost();

    /**
     * Return the port for the monitored service or null if not available.
     * @return the port
     */
    Integer getPort();
}
