package com.elverel.cluster.notification;

import java.util.Collection;

/**
 * An interface that declares a method to return a collection of pollable services.
 *
 */
public interface IMonitorFactory {

    /**
     * Return a collection of IPollableService implementations for the returns service monitor(s).
     * @return a collection of monitors.  Zero or more.
     */
    Collection<IPollableService> getMonitors();
}
