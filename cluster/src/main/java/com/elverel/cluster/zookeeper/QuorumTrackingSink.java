/*
 * Passes every notification through to a wrapped sink and tracks which service locations, keyed by
 * formatted host and port, last reported up or down. Each location sits in exactly one of the two
 * sets. An extra quorum-status notification is sent once the number of distinct locations seen
 * equals the expected service count. From then on, one is sent after each notification for as long
 * as that equality holds.
 */
package com.elverel.cluster.zookeeper;

import com.elverel.cluster.notification.INotification;
import com.elverel.cluster.notification.INotificationSink;
import com.elverel.cluster.notification.IPollableService;
import com.elverel.cluster.notification.SimpleNotification;
import com.elverel.cluster.notification.Status;
import com.elverel.cluster.util.ILocStrings;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class QuorumTrackingSink implements INotificationSink
{
    private INotificationSink m_sink;
    private ILocStrings m_strings;
    private Set<String> m_servicesUp = new HashSet<String>();
    private Set<String> m_servicesDown = new HashSet<String>();
    private int m_serviceCount;

    private static Logger s_logger = Logger.getLogger(QuorumTrackingSink.class);

    @Autowired
    public QuorumTrackingSink(INotificationSink sink, Collection<IPollableService> services, ILocStrings strings) {
        // The expected count is taken from the size of the injected service collection.
        this(sink, services.size(), strings);
    }

    public QuorumTrackingSink(INotificationSink sink, int count, ILocStrings strings) {
        m_sink = sink;
        m_serviceCount = count;
        m_strings = strings;
    }

    @Override
    public void run() {}

    @Override
    public void receive(INotification notification)
    {
        //  Forward the notification whatever it is
        m_sink.receive(notification);

        //  Now figure out whether we need to send a quorum status notification
        String where = SimpleNotification.formatHostPort(notification);
        // Status is matched by comparing localized text, so any status other than the localized UP
        // text counts as down.
        if (Status.UP.getLocalizedText(m_strings).equals(notification.getStatus()))
        {
            m_servicesDown.remove(where);
            m_servicesUp.add(where);
        }
        else
        {
            m_servicesUp.remove(where);
            m_servicesDown.add(where);
        }

        // If more distinct locations report than the expected count, this sum overshoots, and no
        // quorum message is sent.
        int currentCount = m_servicesUp.size() + m_servicesDown.size();
        if (currentCount == m_serviceCount)
        {
            // Strict majority: 3 services need 2 up, 4 need 3, and 5 need 3.
            int needed = (m_serviceCount / 2) + 1;
            boolean quorumOK = (m_servicesUp.size() >= needed);

            s_logger.debug(String.format("Quorum OK? %s. %d out of %d services up.  Need at least %d", quorumOK, m_servicesUp.size(), m_serviceCount, needed));

            // The new notification is built from the incoming one with a localized message
            // carrying the up count and the total.
            INotification newNote = new SimpleNotification(notification, (quorumOK
                    ? m_strings.getString("quorum.ok", m_servicesUp.size(), m_serviceCount)
                    : m_strings.getString("quorum.compromised", m_servicesUp.size(), m_serviceCount)));

            m_sink.receive(newNote);
        }
        else
        {
            s_logger.debug(String.format("Only have records for %d services.  Need all %d before we can monitor quorum", currentCount, m_serviceCount));
        }
    }
}
