package com.elverel.cluster.notification;

import com.elverel.cluster.controller.ILeaderRunnable;
import com.elverel.cluster.util.ILocStrings;
import com.elverel.core.configuration.IApp;

import java.util.Collection;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * An implementation of ILeaderRunnable that reviews a collection of monitors from the
 * IMonitorFactory (Spring Autowired) and schedules polling of them.
 */
public class PollRunner implements ILeaderRunnable {

    /**
     * ExecutorService for processing the monitors - one thread per monitor.
     */
    private ScheduledExecutorService m_executor;

    /**
     * The notification sink to feed.  The sink is used by the notification sources created for each monitor.
     */
    private INotificationSink m_sink;

    /**
     * Tableau configuration
     */
    private IApp m_app;

    /**
     * Localized strings
     */
    private ILocStrings m_strings;

    /**
     * Initial delay before polling the first time
     */
    private long m_initialDelay;

    /**
     * Time between polls.
     */
    private long m_period;
    /**
     * Services to poll
     */
    private Collection<IPollableService> m_services;

    /**
     * Logger
     */
    private static Logger s_logger = Logger.getLogger(PollRunner.class);

    /**
     * Default initial delay in ms.
     */
    public static final long DEFAULT_INITIAL_DELAY = TimeUnit.SECONDS.toMillis(20);

    /**
     * Production constructor - use this when Spring is involved.
     * @param sink the notification sink to feed with polled data.  Non-null.
     * @param app the Tableau configuration.  Non-null.
     * @param services PollableServices to poll.  Can be none, one or many.
     * @param strings localization strings
     */
    @Autowired(required=false)
    public PollRunner(INotificationSink sink, IApp app, Collection<IPollableService> services, ILocStrings strings) {
       // monitoring.interval (seconds) sets the poll period, e.g. 30 becomes 30000 ms, and the
       // first poll is 20 s after run(). This is a different setting from monitoring.time_period,
       // which sizes each history window.
       this(sink, app, DEFAULT_INITIAL_DELAY, app.getLong("monitoring.interval") * 1000, services, strings);
    }

    /**
     * Parameterized constructor - use this in tests.
     * @param sink the notification sink to feed with polled data.  Non-null.
     * @param app the Tableau configuration.  Non-null.
     * @param initialDelay the delay to wait before polling the first time.  This should be at least equal to the
     *                     time needed to create this instance and allow initialization of other classes.
     * @param period the time between polls.
     * @param services PollableServices to poll.  Can be none, one or many.
     * @param strings localization strings
     */
    @Autowired(required=false)
    public PollRunner(INotificationSink sink, IApp app, long initialDelay, long period, Collection<IPollableService> services, ILocStrings strings) {
        m_sink = sink;
        m_app = app;
        m_initialDelay = initialDelay;
        m_period = period;
        m_services = services;
        m_strings = strings;
    }

    @Override
    public void run() {
        if(m_services.size() > 0) { // Let's get things rolling
            // One thread per service, so a slow or timing-out poll cannot delay the others. A null
            // collection fails here.
            m_executor = Executors.newScheduledThreadPool(m_services.size());
            for(IPollableService s : m_services) {
                // Each service gets its own source, so status history and thresholds are kept per
                // service; all of them share the one sink.
                PolledNotificationSource notifier = new PolledNotificationSource(s, m_sink, m_app, m_strings);
                m_executor.scheduleAtFixedRate(notifier, m_initialDelay, m_period, TimeUnit.MILLISECONDS);
            }
        }
        else { // Nothing to do
            s_logger.error("Zero services available.  Not scheduling any polling.");
        }
    }

    @Override
    public void close() throws Exception {
        s_logger.info("PollRunner close");
        if(m_executor != null) {
            m_executor.shutdown();
            // Cleared so a later run() builds a fresh pool instead of reusing a shut-down one.
            m_executor = null;
        }
    }
}
