/*
 * Builds one TCP-connect monitor for each configured dataengine host and exposes the list as the
 * Spring bean named dataengineMonitors. ConfigUtils resolves host and port pairs from the app
 * configuration and the optional ServiceState. Each pair becomes a DataengineServiceMonitor that
 * shares the configured connection timeout and the localized service name. A failure while
 * resolving hosts, or an empty host list, is logged and yields an empty collection instead of
 * failing bean creation.
 */
package com.elverel.cluster.dataengine;

import com.elverel.cluster.notification.IMonitorFactory;
import com.elverel.cluster.notification.IPollableService;
import com.elverel.cluster.util.ConfigUtils;
import com.elverel.cluster.util.ILocStrings;
import com.elverel.core.configuration.IApp;
import com.elverel.core.util.Pair;
import com.elverel.tabadmin.service.state.ServiceState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Monitor factory for dataengine
 */
@Configuration
public class DataengineMonitorFactory implements IMonitorFactory
{
    private static Logger s_logger = Logger.getLogger( DataengineMonitorFactory.class );

    @Autowired
    private IApp m_app;

    @Autowired
    private ILocStrings m_strings;

    /**
     * Optional: stays null when no ServiceState bean exists, and is passed to ConfigUtils as it
     * is.
     */
    @Autowired(required = false)
    private ServiceState m_serviceState;

    @Override
    @Bean(name = "dataengineMonitors")
    public Collection< IPollableService > getMonitors()
    {
        s_logger.debug( "Creating dataengine monitors" );
        // Read before the host lookup and outside its try block. The value is in milliseconds, as
        // the log line states, and is handed to each monitor for Socket.connect.
        int connectionTimeout = m_app.getInt( "monitoring.dataengine.connection_timeout" );
        List< Pair< String, Integer > > dataengineHostsAndPorts;
        try
        {
            dataengineHostsAndPorts = ConfigUtils.getAllDataengineHosts(m_app, m_serviceState);
        }
        catch( Exception ex )
        {
            s_logger.error( "Exception getting dataengine config", ex );
            // On a lookup failure no dataengine is monitored; callers get an empty list, not an
            // exception.
            return new ArrayList< IPollableService >();
        }
        // Sized to the host count. With three configured pairs the result holds exactly three
        // monitors, in config order.
        List< IPollableService > services = new ArrayList<>( dataengineHostsAndPorts.size() );
        if( dataengineHostsAndPorts.size() > 0 )
        {
            for( Pair< String, Integer > hostPort : dataengineHostsAndPorts )
            {
                s_logger.info( "Creating dataengine monitor for " + hostPort.first
                        + ", connection timeout is: " + connectionTimeout + " milliseconds." );
                // The pair's first value is the host and its second is the port.
                IPollableService service = new DataengineServiceMonitor( hostPort.first, hostPort.second,
                        m_strings.getString( "service.dataengine" ), connectionTimeout );
                services.add( service );
            }
        }
        else
        {
            s_logger.error( "Dataengine hosts not found in config.  Cannot create monitors." );
        }

        return services;
    }
}
