/*
 * Drives a FileStoreMonitor on a private single-thread scheduler. It calls getState at a fixed
 * rate only to refresh the monitor's cached status and discards the returned value. run starts the
 * schedule and close shuts the scheduler down; with a null monitor, run only logs a warning. The
 * period comes from monitoring.interval, converted from seconds to milliseconds.
 */
package com.elverel.cluster.filestore.status;

import com.elverel.core.configuration.IApp;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A FileStorePoller polls the status of a FileStoreMonitor at a fixed rate.
 */
public class FileStorePoller implements Runnable, AutoCloseable
{
    private ScheduledExecutorService m_executor;
    private FileStoreMonitor m_monitor;
    private long m_initialDelay;
    private long m_period;

    private static Logger s_logger = Logger.getLogger( FileStorePoller.class );

    /**
     * Delay before the first poll, in milliseconds
     */
    public static final long DEFAULT_INITIAL_DELAY = 20 * 1000;

    @Autowired( required = false )
    public FileStorePoller( FileStoreMonitor monitor, IApp app )
    {
        // monitoring.interval is in seconds: a value of 30 gives a 30000 ms period, after a first
        // delay of 20000 ms.
        this( monitor, DEFAULT_INITIAL_DELAY, app.getLong( "monitoring.interval" ) * 1000 );
    }

    @Autowired( required = false )
    public FileStorePoller( FileStoreMonitor monitor, long initialDelay, long period )
    {
        m_monitor = monitor;
        m_initialDelay = initialDelay;
        m_period = period;
    }

    @Override
    public void close( ) throws Exception
    {
        s_logger.info( "FileStorePoller close" );
        if( m_executor != null )
        {
            // For a scheduled executor, shutdown stops further fixed-rate runs, while a poll
            // already running is allowed to finish.
            m_executor.shutdown( );
            m_executor = null;
        }
    }

    @Override
    public void run()
    {
        if( m_monitor != null )
        {
            // Created only here, so close has nothing to shut down if run was never called.
            m_executor = Executors.newSingleThreadScheduledExecutor( );
            m_executor.scheduleAtFixedRate( new Runnable()
            {
                @Override
                public void run( )
                {
                    // just call getState().  FileStoreMonitor will cache the status
                    m_monitor.getState();
                }
            }, m_initialDelay, m_period, TimeUnit.MILLISECONDS );
        }
        else
        {
            s_logger.warn( "Monitor is null.  Not scheduling any polling." );
        }
    }
}
