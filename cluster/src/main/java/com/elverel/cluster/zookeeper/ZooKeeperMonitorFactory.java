/*
 * A Spring configuration that turns the comma-separated coordination service connection string
 * into one ZooKeeperMonitor per valid host:port entry, exposed as the zkMonitors bean. Malformed
 * entries are logged and skipped, so the returned collection can be smaller than the number of
 * entries.
 */
package com.elverel.cluster.zookeeper;

import com.elverel.cluster.notification.IMonitorFactory;
import com.elverel.cluster.notification.IPollableService;
import com.elverel.cluster.util.ILocStrings;
import com.elverel.core.configuration.IApp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ZooKeeperMonitorFactory implements IMonitorFactory
{
    private static Logger s_logger = Logger.getLogger(ZooKeeperMonitorFactory.class);

    @Autowired
    private IApp m_app;

    @Autowired
    private ILocStrings m_strings;

    @Override
    @Bean(name = "zkMonitors")
    public Collection<IPollableService> getMonitors()
    {
        s_logger.debug("Creating ZooKeeper process monitors");

        String zkConnString = m_app.getString("coordinationservice.hosts");
        String[] hostPortPairs = zkConnString.split(",");
        List<IPollableService> services = new ArrayList<IPollableService>(hostPortPairs.length);
        for (String pair: hostPortPairs)
        {
            //  Ignore any chroot
            pair = pair.replaceAll("/.*", "");

            String[] components = pair.split(":");
            // Exactly one colon is required, so a bare host or an entry with extra colons is
            // rejected. An empty connection string splits into one empty entry, which is also
            // rejected here.
            if (2 == components.length)
            {
                String host = components[0];
                try
                {
                    int port = Integer.parseInt(components[1]);
                    // Ports outside 0 to 65535 are logged as a warning and skipped rather than
                    // raising an exception.
                    if (0 <= port && 65535 >= port) {
                        // Every monitor gets the same localized service name.
                        services.add(new ZooKeeperMonitor(host, port, m_strings.getString("service.zookeeper")));
                    } else {
                        s_logger.warn(String.format("Connection string element %s specifies a port %d outside the valid range", pair, port));
                    }
                }
                catch (NumberFormatException ex)
                {
                    s_logger.warn(String.format("Connection string element %s does not have a valid port", pair));
                }
            }
            else
            {
                s_logger.warn("Unknown connection string element " + pair);
            }
        }

        s_logger.debug(String.format("Created %d ZooKeeper monitors", services.size()));
        return services;
    }
}
