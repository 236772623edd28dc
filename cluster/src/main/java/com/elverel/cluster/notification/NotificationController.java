package com.elverel.cluster.notification;

import com.elverel.cluster.controller.ILeaderRunnable;
import com.elverel.core.configuration.IApp;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.NullArgumentException;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Component for managing a notification sink.  Provides for scheduling its processing
 * and provides lifecycle filtered by the cluster controller on the master node.
 */
@Component
public class NotificationController implements ILeaderRunnable {

    /**
     * ScheduledExecutorService to assist in notification processing
     */
    private ScheduledExecutorService m_executor = Executors.newSingleThreadScheduledExecutor();

    /**
     * Notification sink, receives notifications and typically processes them somehow.
     */
    private INotificationSink m_sink;

    /**
     * Delay before beginning processing
     */
    private long m_initialDelay;

    /**
     * Time between starting processing runs.
     */
    private long m_period;

    /**
     * Static logger
     */
    private static Logger s_logger = Logger.getLogger(NotificationController.class);

    /**
     * Default delay before running.
     */
    public static long DEFAULT_INITIAL_DELAY = TimeUnit.MINUTES.toMillis(2);

    /**
     * Constructor for JUnit testing.  Note that the application should use the @Autowired constructor since
     * this still takes things from Tableau.
     * @param sink the INotificationSink implementation responsible for processing notifications, non-null.
     * @param initialDelay delay before running, in ms.  Must be positive.
     * @param period time between running, in ms.  Must be positive.
     * @throws IllegalArgumentException if sink is null.
     */
    public NotificationController(INotificationSink sink, long initialDelay, long period) {
        if(sink == null) {
            throw new NullArgumentException("sink");
        }
        m_sink = sink;
        m_initialDelay = initialDelay;
        m_period = period;
    }

    /**
     * Constructor for NotificationController.
     * @param sink the INotificationSink implementation responsible for processing notifications, non-null.
     * @param app Tableau settings.  The notification period uses the "monitoring.time_period" setting (seconds).
     * The first run happens 2 minutes after the controller is started.
     */
    @Autowired
    public NotificationController(INotificationSink sink, IApp app) {
        // monitoring.time_period is in seconds; 300 becomes a 300000 ms period. The first run is 2
        // minutes after run().
        this(sink, DEFAULT_INITIAL_DELAY, app.getLong("monitoring.time_period") * 1000);
    }

    @Override
    public void run() {
        s_logger.info(String.format("Scheduling notification sink to run every %d ms", m_period));
        // A single thread means sink runs never overlap. If a run throws, later runs are
        // suppressed, so the sink must catch its own failures. A period of zero or less makes
        // scheduleAtFixedRate throw IllegalArgumentException.
        m_executor.scheduleAtFixedRate(m_sink, m_initialDelay, m_period, TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() throws Exception {
        s_logger.info("Shutting down scheduled executor");
        // Cancels the periodic task. The executor is created once per instance, so calling run()
        // after close() is rejected.
        m_executor.shutdown();
    }
}
