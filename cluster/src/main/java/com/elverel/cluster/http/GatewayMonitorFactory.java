/*
 * Builds one HTTP monitor per configured gateway host and exposes the list as the Spring bean
 * "gatewayMonitors". It reads the host list from configuration, builds a worker URL for each host,
 * and wraps each URL in an HttpServiceMonitor named with the localized gateway string. A host
 * whose URL fails to parse, or that the monitor rejects, is logged and skipped.
 */
package com.elverel.cluster.http;

import com.elverel.cluster.notification.IMonitorFactory;
import com.elverel.cluster.notification.IPollableService;
import com.elverel.cluster.util.ConfigUtils;
import com.elverel.cluster.util.ILocStrings;
import com.elverel.core.configuration.IApp;
import com.elverel.tabadmin.service.state.ServiceState;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Creates an HttpServiceMonitor for each gateway host.
 */
@Configuration
public class GatewayMonitorFactory implements IMonitorFactory {

    /**
     * Static logger
     */
    private static Logger s_logger = Logger.getLogger(GatewayMonitorFactory.class);

    /**
     * App object containing configuration
     */
    @Autowired
    private IApp m_app;

    /**
     * Localized strings
     */
    @Autowired
    private ILocStrings m_strings;

    /**
     * Optional dependency, so this may be null when handed to ConfigUtils.
     */
    @Autowired(required = false)
    private ServiceState m_serviceState;

    @Override
    @Bean(name="gatewayMonitors")
    public Collection<IPollableService> getMonitors() {

        s_logger.debug("Creating HTTP gateway monitors");

        // If the lookup below throws, gateways stays this empty list and control reaches the error
        // branch instead of the loop.
        Collection<String> gateways = new ArrayList<>();
        try {
            gateways = ConfigUtils.getAllGatewayHosts(m_app, m_serviceState);
        }
        catch(Exception ex) {
            s_logger.error("Exception getting gateway hosts", ex);
        }
        List<IPollableService> services = new ArrayList<>(gateways.size());

        if(gateways.size() > 0) {
            for(String gateway : gateways) {
                String url = ConfigUtils.getWorkerURL(m_app, gateway);
                try {
                    s_logger.info("Creating HTTP monitor for gateway on " + url);
                    // The monitor constructor throws IllegalArgumentException for any non-http
                    // protocol, such as an https worker URL. The catch below handles that.
                    IPollableService service = new HttpServiceMonitor(
                            new URL(url),
                            m_strings.getString("service.gateway"));
                        services.add(service);
                }
                catch (MalformedURLException | IllegalArgumentException ex) {
                    s_logger.error("Bad config for worker URL " + url, ex);
                }
            }
        }
        else {
            s_logger.error("Worker gateway URLs not found in config.  Cannot create gateway monitors.");
        }
        // Never null; empty when no hosts were found or every URL was rejected.
        return services;
    }
}
