/*
 * Builds one FileStoreMonitor for each filestore host, exposes the list as the filestoreMonitors
 * bean, and remembers which monitor belongs to the worker running this process. Both getMonitors
 * and getMonitorForThisWorker go through createMonitors. After its first run m_monitors is
 * non-null, so later calls return at once and the list is built a single time, whichever method is
 * called first. When ha2.filestore.enabled is false or reading config fails, the list is empty and
 * no local monitor is recorded.
 */
package com.elverel.cluster.filestore.status;

import com.elverel.cluster.notification.IMonitorFactory;
import com.elverel.cluster.notification.IPollableService;
import com.elverel.cluster.util.ConfigUtils;
import com.elverel.cluster.util.ILocStrings;
import com.elverel.core.configuration.IApp;
import com.elverel.tabadmin.service.state.ServiceState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class FileStoreMonitorFactory implements IMonitorFactory
{
    @Autowired
    private IApp m_app;

    @Autowired
    private ILocStrings m_strings;

    @Autowired( required = false )
    private ServiceState m_serviceState;

    /**
     * Null until createMonitors first runs. After that it is never null, because every path either
     * returns after filling it or falls through to the empty-list assignment.
     */
    private List< IPollableService > m_monitors;
    /**
     * Stays null when filestore is disabled, when config fails, or when no host equals this
     * worker's id.
     */
    private FileStoreMonitor m_monitorForThisHost;
    private static Logger s_logger = Logger.getLogger( FileStoreMonitorFactory.class );

    private synchronized void createMonitors()
    {
        // This guard makes creation one-time; both public entry points rely on it.
        if( m_monitors != null )
        {
            s_logger.debug( String.format( "Already created %d filestore monitors", m_monitors.size() ) );
            return;
        }
        s_logger.debug( "Creating filestore monitors" );
        try
        {
            if( m_app.getBool( "ha2.filestore.enabled" ) )
            {
                Collection< String > workers = ConfigUtils.getAllFilestoreHosts( m_app, m_serviceState );
                int fileStoreStatusPort = m_app.getInt( "filestore.status.port" );
                int fileStorePort = m_app.getInt( "filestore.port" );
                String thisWorker = ConfigUtils.getThisWorkerId( m_app );
                String serviceName = m_strings.getString( "service.filestore" );
                m_monitors = new ArrayList<>( workers.size() );

                for( String worker : workers )
                {
                    s_logger.debug( String.format( "Creating filestore monitor for %s:%d", worker, fileStorePort ) );
                    // Each monitor targets the filestore port for its host name and keeps the
                    // status port for its StatusClient calls.
                    FileStoreMonitor m = new FileStoreMonitor( worker, fileStorePort, serviceName, fileStoreStatusPort );
                    m_monitors.add( m );

                    // An exact string match of host against worker id: with hosts [a, b] and
                    // worker id b, the second monitor is saved.
                    if( worker.equals( thisWorker ) )
                    {
                        s_logger.debug( String.format( "%s:%d is the local worker. Saving monitor.", worker, fileStorePort ) );
                        m_monitorForThisHost = m;
                    }
                }
                s_logger.debug( String.format( "Created %d filestore monitors", m_monitors.size() ) );
                // Returning here skips the empty-list fallback below.
                return;
            }
            else
            {
                s_logger.info( "Filestore is not enabled.  Not constructing any monitors" );
            }
        }
        catch( Exception ex )
        {
            s_logger.error( "Exception reading config or constructing monitors", ex );
        }
        m_monitors = new ArrayList<>(); // if disabled or on error, use an empty list
    }

    @Override
    @Bean( name = "filestoreMonitors" )
    public synchronized Collection< IPollableService > getMonitors()
    {
        createMonitors();
        return m_monitors;
    }

    /**
     * Not synchronized itself, but createMonitors is, so concurrent first calls still build the
     * list only once.
     */
    public FileStoreMonitor getMonitorForThisWorker()
    {
        createMonitors();
        return m_monitorForThisHost;
    }
}
