package com.elverel.cluster.notification;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.elverel.cluster.util.ConfigUtils;
import com.elverel.cluster.util.ILocStrings;
import com.elverel.core.configuration.IApp;
import com.elverel.core.configuration.TimeZoneSupportService;
import com.elverel.core.configuration.WorkerSupportService;
import com.elverel.core.util.IEmailClient;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.mail.MessagingException;

import org.apache.commons.lang.NullArgumentException;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * An implementation of INotificationSink that batches received notifications for sending at a later time.
 * When the run() method of this class is invoked, it reads its queue and batches them for sending via
 * email.
 */
@Component
public class QueuedEmailNotifier implements INotificationSink {

    private TimeZoneSupportService m_timeZoneSupportService;

    /**
     * Email client
     */
    private IEmailClient m_email;

    /**
     * Notification queue
     */
    private Queue<INotification> m_notificationQueue;

    /**
     * Configuration object
     */
    private IApp m_app;

    /**
     * The splitting of notifications by host lets us get
     * the non local name.  This keeps us from sending more
     * than one message for a host, even though the messages
     * might have different internal or external hostnames.
     */
    private WorkerSupportService m_workerSupport;

    /**
     * Strings, localized.  Used for the subject and body of email.
     */
    private ILocStrings m_strings;

    /**
     * Maximum batch size
     */
    private int m_batchSize;

    /**
     * Keep track of the time at which we checked.  This is only updated
     * when a run processes notifications without failing.
     */
    private Date m_lastCheckTime;

    /**
     * Static logger
     */
    private static Logger s_logger = Logger.getLogger(QueuedEmailNotifier.class);

    /**
     * Subject, single notification
     */
    public static final String SINGLE_SUBJECT_FORMAT = "%3$s: %1$s, %2$s";
    /**
     * Format string for condensed form of a single message.  We want the full message but do not print "user_message"
     * to avoid clutter.
     */
    public static final String BODY_FORMAT_NO_MESSAGE = "\t%4$s%n\t%3$s: %1$s, %2$s";
    /**
     * Value to bubble up a custom message.
     */
    public static final String BODY_FORMAT_WITH_MESSAGE = "\t%1s%n\t%2$s";
    /**
     * Default batch size
     */
    public static final int DEFAULT_BATCH_SIZE = 20;

    /**
     * Constructor
     * @param email instance to use to send notifications.  Non-null.
     * @param app Tableau configuration
     * @param batchSize the maximum batch size to send
     * @param strings localized strings
     */
    public QueuedEmailNotifier(TimeZoneSupportService timeZoneSupportService, IEmailClient email, IApp app, int batchSize, ILocStrings strings, WorkerSupportService workerSupport) {
        // Concurrent queue, so poll threads can add while run() drains it.
        m_notificationQueue =  new ConcurrentLinkedQueue<>();
        m_timeZoneSupportService = timeZoneSupportService;
        m_email = email;
        m_app = app;
        m_strings = strings;
        m_batchSize = batchSize;
        // The first time bucket starts at construction.
        m_lastCheckTime = new Date();
        m_workerSupport = workerSupport;
    }

    /**
     * Production constructor
     * @param email instance to use to send notifications.  Non-null.
     * @param app Tableau configuration
     * @param strings localized strings
     */
    @Autowired
    public QueuedEmailNotifier(TimeZoneSupportService timeZoneSupportService, IEmailClient email, IApp app, ILocStrings strings, WorkerSupportService workerSupport) {
        this(timeZoneSupportService, email, app, DEFAULT_BATCH_SIZE, strings, workerSupport);
    }

    @Override
    public void run() {
        // This method should NOT throw.
        try {
            s_logger.info("Start to process notification queue");

            Map<String, List<INotification>> notifications = new HashMap<>();

            int count = 0;
            // At most m_batchSize (20 by default) notifications per run; the rest stay queued for
            // later runs.
            while(count < m_batchSize) {
                INotification n = m_notificationQueue.poll();
                if(n == null) {
                    break;
                }
                count++;

                // Grouping by non-local name gives one section per host even when notifications
                // carry different internal or external names for it.
                String hostName = m_workerSupport.getNonLocalName(n.getHost());
                if (Strings.isNullOrEmpty(hostName)) {
                    // Only this notification is dropped; the others of this run are still sent.
                    s_logger.error(String.format("Failed to get non local name for host %s", n.getHost()));
                    continue;
                }

                if (notifications.containsKey(hostName)) {
                    notifications.get(hostName).add(n);
                } else {
                    List<INotification> newList = new ArrayList<>();
                    newList.add(n);
                    notifications.put(hostName, newList);
                }
            }
            // An empty queue, or one of dropped notifications only, leaves m_lastCheckTime
            // unchanged, so the next bucket reaches back to the last run that handled notifications.
            if(notifications.isEmpty()) { // Got nothing to send
                return;
            }

            // End of this batch's time bucket; it becomes the start of the next one.
            Date checkTime = new Date();

            String subject = makeSubject(notifications.keySet());
            s_logger.debug("Notification subject: " + subject);

            // Notifications drained above are consumed whether or not mail is enabled or sent.
            if(m_app.getBool("svcmonitor.notification.smtp.enabled")) {
                try {
                    List<String> toAddresses = ConfigUtils.getToAddresses(m_app);

                    if (toAddresses.isEmpty()) {
                        s_logger.debug("No target_addresses are set.  Ignoring notification for " + subject);
                    } else {
                        s_logger.info(String.format("Processing %d notifications for %d hosts", count, notifications.size()));
                        String body = makeBody(notifications, checkTime);
                        m_email.send(toAddresses,
                                m_app.getString("svcmonitor.notification.smtp.from_address"),
                                subject,
                                body);
                    }
                }
                catch(MessagingException ex) {
                    s_logger.error("Mail error to send email notification for " + subject, ex);
                }
                catch(Exception ex) {
                    s_logger.error("Exception sending email notification for " + subject + ".  Check required configuration is present.", ex);
                }
            }
            else {
                s_logger.debug("Email notifications are turned off.  Ignoring notification for " + subject);
            }

            // Reached even when mail is off, no addresses are set or sending failed, because those
            // cases are caught inside.
            m_lastCheckTime = checkTime;
        }
        catch(Exception e) {
            s_logger.error("Failed processing notifications.", e);
        }
    }

    private String makeSubject(Set<String> hosts) {

        String productName = m_strings.getString("product.name");

        // Always true when called from run(), since a batch with count > 0 has at least one host.
        if (!hosts.isEmpty()) {
            // Host names are joined with commas, e.g. "a,b".
            return String.format("%s : %s", productName, m_strings.getString("subject.multiple", Joiner.on(",").join(hosts)));
        } else {
            return productName;
        }
    }

    /**
     * Format the notifications into a single string for the email body.  This bubbles up the message parameter, if set, for
     * a notification.  If it is not set, it uses the status.  In both cases, it formats and includes the time.
     * @param notifications the notifications, grouped by host
     * @param checkTime the time at the start of this run
     * @return a single body string
     */
    private String makeBody(Map<String, List<INotification>> notifications, Date checkTime) {

        StringBuilder body = new StringBuilder();

        TimeZone timezone = m_timeZoneSupportService.getGUITimeZone();

        int count = 0;
        // Each line gets the full date and time in the GUI time zone.
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
        dateFormat.setTimeZone(timezone);
        // HashMap order, so host sections have no fixed order.
        for(String hostName: notifications.keySet()) {
            body.append(hostName).append(System.lineSeparator());
            for(INotification n : notifications.get(hostName)) {
                String message = n.getMessage();
                String line = null;
                if(Strings.isNullOrEmpty(message)) { // Was given NULL or empty -> use default
                    // Uses the grouping host name rather than n.getHost(). Layout: tab and time,
                    // newline, then tab and "status: what, host/port".
                    line = String.format(BODY_FORMAT_NO_MESSAGE,
                                         n.getWhat(),
                                         SimpleNotification.formatHostPort(hostName, n.getPort()),
                                         n.getStatus(),
                                         dateFormat.format(new Date(n.getWhen())));
                }
                else { // Use the custom message
                    line = String.format(BODY_FORMAT_WITH_MESSAGE, dateFormat.format(new Date(n.getWhen())), message);
                }
                body.append(line).append(System.lineSeparator()).append(System.lineSeparator());
                count++;
            }
        }

        // Only batches of two or more get a time-only range from the previous check to this one.
        if(count > 1) { // Single notifications can be long and/or multi-line.  In other cases, bubble up the time bucket.
            dateFormat = DateFormat.getTimeInstance(DateFormat.FULL);
            dateFormat.setTimeZone(timezone);
            StringBuilder timebucket = new StringBuilder();
            timebucket.append(m_strings.getString("timebucket", dateFormat.format(m_lastCheckTime), dateFormat.format(checkTime)));
            timebucket.append(System.lineSeparator()).append(System.lineSeparator());
            body.insert(0, timebucket);
        }

        return body.toString();
    }

    /**
     * Method to support testing.
     */
    protected long getTime() {
        return System.currentTimeMillis();
    }

    @Override
    public void receive(INotification notification) {
        // Rejected here so nulls never reach the queue. This may be called from several poll
        // threads at once.
        if(notification == null) {
            throw new NullArgumentException("notification");
        }
        s_logger.info(String.format("Received notification: %s", notification));
        m_notificationQueue.add(notification);
    }
}
