/*
 * Polls the filestore status service on a node through a StatusClient connection, maps the
 * reported node state to UP or DOWN, and keeps the last full FileStoreStatus for other readers.
 * The connection is opened lazily and reused across polls while the node stays UP. A non-UP state
 * or any exception closes and discards it, so the next poll reconnects. Connection use is
 * serialized on m_connectionLock, while the cache uses the object's own monitor. A caller of
 * getCachedStatus therefore never waits behind a slow status call.
 */
package com.elverel.cluster.filestore.status;

import com.elverel.cluster.notification.APollableTCPService;
import com.elverel.cluster.notification.Status;
import com.elverel.tdfs.filestore.status.FileStoreNodeState;
import com.elverel.tdfs.filestore.status.FileStoreStatus;
import com.elverel.tdfs.filestore.status.StatusClient;

import org.apache.commons.lang.NotImplementedException;
import org.apache.log4j.Logger;

public class FileStoreMonitor extends APollableTCPService
{

    /**
     * Null before the first poll and after a failed one; otherwise the result of the most recent
     * successful status call.
     */
    private FileStoreStatus m_cachedStatus;

    private int m_fileStoreStatusPort;
    /**
     * Opened lazily by getConnection and reset to null by cleanUpConnection; guarded by
     * m_connectionLock.
     */
    private StatusClient.IClientStatusConnection m_conn;
    /**
     * A separate lock from the object monitor that the synchronized cache accessors use.
     */
    private Object m_connectionLock = new Object();

    private static Logger s_logger = Logger.getLogger( FileStoreMonitor.class );


    /**
     * Construct a FileStoreMonitor.  Focus is on the node's fileStorePort to see that that
     * port is open. However construction also sets the filestore status port which will
     * be used to communicate with the FileStore status service on the host.
     * @param nodeName
     * @param fileStorePort
     * @param serviceName
     * @param fileStoreStatusPort
     */
    public FileStoreMonitor( final String nodeName, final int fileStorePort, final String serviceName,
                             final int fileStoreStatusPort )
    {
        super( nodeName, fileStorePort, serviceName );
        m_fileStoreStatusPort = fileStoreStatusPort;
    }

    private synchronized void setCachedStatus( FileStoreStatus f )
    {
        m_cachedStatus = f;
    }

    public synchronized FileStoreStatus getCachedStatus()
    {
        return m_cachedStatus;

    }

    @Override
    public Status getState()
    {
        FileStoreStatus f;
        try
        {
            // Holding the lock across both the lazy connect and the request stops two concurrent
            // polls from opening two connections or sharing one mid-request.
            synchronized( m_connectionLock )
            {
                StatusClient.IClientStatusConnection conn = getConnection();
                f = conn.getFileStoreStatus();
            }
            // Set outside the connection lock, and set even when the state maps to DOWN, so
            // readers still see the detailed node state.
            setCachedStatus( f );

            FileStoreNodeState state = f.getState();
            s_logger.debug( String.format( "Got status %s from statusclient %s:%d", state.toString(), m_host,
                                           m_fileStoreStatusPort ) );
            // For example, DECOMMISSIONING_READ_ONLY maps to UP and the connection is kept, while
            // STATUS_NOT_AVAILABLE maps to DOWN and the connection is dropped below.
            Status rval = mapFileStoreStatus( state );

            // drop the connection so the next poll reconnects
            if( rval != Status.UP )
            {
                cleanUpConnection();
            }
            return rval;
        }
        catch( Exception ex )
        {
            // Cleared rather than left stale, so FileStoreStatusServiceHandler answers
            // STATUS_NOT_AVAILABLE until a poll succeeds again.
            setCachedStatus( null );
            cleanUpConnection();

            m_errorCount++;
            logError( "Exception from status service", s_logger, ex );
            return Status.DOWN;
        }
    }

    /**
     * Map a FileStoreNodeState enum to a status.UP or status.DOWN
     */
    public static Status mapFileStoreStatus( FileStoreNodeState state )
    {
        // A state with no case here throws NotImplementedException. Inside getState that is caught
        // like any other failure and reported as DOWN.
        switch( state )
        {
        case ACTIVE:
        case ACTIVE_SYNCING:
        case DECOMMISSION_FAILED_READ_ONLY:
        case DECOMMISSIONED_READ_ONLY:
        case DECOMMISSIONING_READ_ONLY:
            return Status.UP;
        case DOWN:
        case STATUS_NOT_AVAILABLE:
            return Status.DOWN;
        default:
            throw new NotImplementedException( "Missing case statement for enum value " + state );
        }

    }

    private void cleanUpConnection()
    {
        synchronized( m_connectionLock )
        {
            if( m_conn != null )
            {
                try
                {
                    // A failed close is ignored; the reference is cleared either way, so the next
                    // poll opens a fresh connection.
                    m_conn.close();
                }
                catch( Exception ex )
                {
                    // swallow
                }
                m_conn = null;
            }
        }
    }

    /**
     * Not synchronized itself, so the caller must hold m_connectionLock, as getState does.
     */
    protected StatusClient.IClientStatusConnection getConnection()
    {
        if( m_conn == null )
        {
            s_logger.debug( String.format( "Trying a new connection to filestore status service at %s:%d", m_host,
                                           m_fileStoreStatusPort ) );
            // If connect throws, m_conn stays null and the next call tries again.
            m_conn = StatusClient.connect( m_host, m_fileStoreStatusPort );
        }
        return m_conn;
    }

}
