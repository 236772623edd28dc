package com.elverel.cluster.dataengine;

import com.elverel.cluster.notification.APollableTCPService;
import com.elverel.cluster.notification.Status;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Checks a dataengine endpoint by opening a plain TCP connection. getState reports UP when the
 * connect succeeds within the timeout, and DOWN on any IOException. Each failure increments the
 * inherited error counter and is logged through the base class. Try-with-resources closes the
 * socket right after the attempt, so no connection is held between polls.
 */
public class DataengineServiceMonitor extends APollableTCPService
{
    private static Logger s_logger = Logger.getLogger( DataengineServiceMonitor.class );
    private int m_connectionTimeout;

    public DataengineServiceMonitor( String host, int port, String serviceName, int connectionTimeout )
    {
        super( host, port, serviceName );
        m_connectionTimeout = connectionTimeout;
    }

    /**
     * The timeout is in milliseconds; Socket.connect treats zero as an infinite timeout.
     */
    protected boolean sendTCPRequest( final String host, final int port, final int connectionTimeout )
    {
        try( Socket socket = new Socket() )
        {
            InetSocketAddress addr = new InetSocketAddress( host, port );
            socket.connect( addr, connectionTimeout );
            s_logger.debug( "Successful connection to dataengine on " + host + ":" + port );
            return true;
        }
        catch( IOException exc )
        {
            m_errorCount++;
            String message = "Dataengine connection error to " + host + ":" + port;
            logError( message, s_logger, exc );
        }
        return false;
    }

    @Override
    public Status getState()
    {
        // Uses the inherited m_host and m_port that the super constructor set.
        if( sendTCPRequest( m_host, m_port, m_connectionTimeout ) )
        {
            return Status.UP;
        }
        else
        {
            return Status.DOWN;
        }
    }

}
