package com.elverel.cluster.notification;

import com.elverel.cluster.util.ILocStrings;
import com.elverel.core.configuration.IApp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.NullArgumentException;
import org.apache.log4j.Logger;

/**
 * A class that uses a pollable service to determine the status of a host, storing a small number of status
 * values and sending out notifications if needed.  This class supports threshold-based notification
 * on top of monitors that report a simple UP/DOWN status.
 */
public class PolledNotificationSource implements Runnable {

    /**
     * Downstream repository of notifications
     */
    private INotificationSink m_sink;

    private ILocStrings m_strings;

    /**
     * The current status
     */
    private Status m_currentStatus;

    /**
     * Service to check on
     */
    private final IPollableService m_serviceMonitor;

    /**
     * History of status
     */
    private final Map<Long, Status> m_statusMap;

    /**
     * Number of ms to keep the history
     */
    private final long m_timePeriod;

    /**
     * The fraction of time in the time period that the
     * service should be up to be considered up.  The service
     * is called up only if its up fraction exceeds this value.
     */
    private final double m_upTime;

    /**
     * Static logger
     */
    private static Logger s_logger = Logger.getLogger(PolledNotificationSource.class);

    public PolledNotificationSource(IPollableService serviceMonitor, INotificationSink sink, IApp app, ILocStrings strings) {
        // Converts seconds to ms and percent to a fraction: time_period 300 and up_percentage 90
        // give 300000 ms and 0.9.
        this(serviceMonitor, sink,
                app.getLong("monitoring.time_period") * 1000,
                app.getDouble("monitoring.up_percentage") / 100.0,
                strings);
    }

    /**
     * Constructor allowing configurable parameters.
     * @param serviceMonitor the service to poll.
     * @param timePeriod how much time to keep in the history, in ms.
     * @param upPercent fraction of the time period for which the service must be up.  Value must be between 0 and 1, inclusive.
     * @param sink instance to use to send notifications.  Non-null.
     * @param strings localized strings.  Non-null.
     * @throws IllegalArgumentException if serviceMonitor, sink or strings is null, or if upPercent is less than zero or more than 1.
     */
    public PolledNotificationSource(IPollableService serviceMonitor, INotificationSink sink, long timePeriod, double upPercent, ILocStrings strings) {

        if(serviceMonitor == null) {
            throw new NullArgumentException("serviceMonitor");
        }
        if(sink == null) {
            throw new NullArgumentException("sink");
        }
        if(strings == null) {
            throw new NullArgumentException("strings");
        }
        // Bounds are inclusive. With the strict comparison in computeNextState, 1 can never report
        // UP, and 0 reports UP whenever any sample is UP.
        if(upPercent < 0 || upPercent > 1) {
            throw new IllegalArgumentException("upPercent must be between 0 and 1, inclusive.");
        }

        m_serviceMonitor = serviceMonitor;
        m_sink = sink;
        m_strings = strings;
        m_timePeriod = timePeriod;
        m_upTime = upPercent;
        m_statusMap = new ConcurrentHashMap<>();
    }

    @Override
    public void run() {
        try {
            // Retrieve the current state of the service
            Status currentState = m_serviceMonitor.getState();

            // Place into the map and remove entries which are older than the specified time period
            final Long curTime = getTime();
            // Timestamps are keys, so two polls in the same millisecond keep only the later
            // status. ConcurrentHashMap rejects a null status, which throws here and skips this
            // run via the catch below; it also allows the removals while iterating keySet.
            m_statusMap.put(curTime, currentState);
            for (Long timestamp: m_statusMap.keySet()) {
                // The sample just added has age 0 and stays unless the period is negative; a
                // sample exactly m_timePeriod old is kept.
                if (curTime - timestamp > m_timePeriod) {
                    m_statusMap.remove(timestamp);
                }
            }
            // Save the status, compute next state and see if it has changed
            final Status oldStatus = m_currentStatus;
            Status newStatus = computeNextState();
            if (newStatus != null) {
                // m_currentStatus starts null, so the first computed status always produces a
                // notification.
                if (!newStatus.equals(oldStatus)) {
                    // State has changed, notify immediately
                    INotification n = new SimpleNotification(m_serviceMonitor.getServiceName(),
                            m_serviceMonitor.getHost(), m_serviceMonitor.getPort(), curTime, newStatus.getLocalizedText(m_strings), null);
                    // The message is null, so the sink builds the line from the localized status.
                    m_sink.receive(n);
                }
                m_currentStatus = newStatus;
            }
        }
        catch (Exception e) {
            s_logger.error("Exception in the monitoring thread: ", e);
        }
    }

    /**
     * Compute the status for the time window, taking the
     * up percentage into consideration.
     * @return the new status
     */
    private Status computeNextState() {

        int upStatusCount = 0;
        int numStates = m_statusMap.size();

        for (Status s: m_statusMap.values ()) {
            if (s.equals(Status.UP)) {
                upStatusCount++;
            }
        }

        // Example: 9 UP out of 10 samples is 0.9; with m_upTime at 0.9 this is DOWN because the
        // comparison is strict.
        double upPercent = 1.0 * upStatusCount / numStates;

        if(upPercent > m_upTime) {
            return Status.UP;
        }
        else {
            return Status.DOWN;
        }
    }

    /**
     * Return the current time in ms.  This is in a method to support testing.
     */
    long getTime()
    {
        return System.currentTimeMillis();
    }
}
