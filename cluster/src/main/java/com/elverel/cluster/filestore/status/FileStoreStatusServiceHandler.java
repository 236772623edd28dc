/*
 * Answers filestore status requests from the local node's cached status rather than polling on
 * demand, converting the status library's types into this service's endpoint types. The node state
 * is converted by matching enum constant names. The sync figures, pending transfers and process id
 * are copied field by field. With no monitor, or no cached status yet, or a cache cleared after a
 * failed poll, it returns STATUS_NOT_AVAILABLE with -1 in every numeric field.
 */
package com.elverel.cluster.filestore.status;

import com.elverel.cluster.filestore.status.endpoint.FileStoreNodeState;
import com.elverel.cluster.filestore.status.endpoint.FileStoreStatus;
import com.elverel.cluster.filestore.status.endpoint.FileStoreStatusService;
import com.elverel.cluster.filestore.status.endpoint.GlobalSyncStatus;

import org.apache.log4j.Logger;
import org.apache.thrift.TException;

/**
 * Handler for fileStoreStatusService calls
 */
public class FileStoreStatusServiceHandler implements FileStoreStatusService.Iface
{
    private static Logger s_logger = Logger.getLogger( FileStoreStatusServiceHandler.class );
    private FileStoreMonitor m_monitorForThisNode;

    public FileStoreStatusServiceHandler( FileStoreMonitor monitorForThisNode )
    {
       m_monitorForThisNode = monitorForThisNode;
    }

    @Override
    public FileStoreStatus getStatus() throws TException
    {
        if( m_monitorForThisNode != null )
        {
            // Reads only the cache that FileStorePoller or another caller of getState keeps fresh;
            // no connection is made here.
            com.elverel.tdfs.filestore.status.FileStoreStatus tdfsStatus = m_monitorForThisNode.getCachedStatus();
            if( tdfsStatus != null )
            {
                // valueOf throws IllegalArgumentException if the endpoint enum has no constant
                // with the same name as the library state.
                FileStoreNodeState state = FileStoreNodeState.valueOf( tdfsStatus.getState().toString() );
                GlobalSyncStatus syncStatus = new GlobalSyncStatus(
                        tdfsStatus.getSyncStatus().getSyncTimestamp(),
                        tdfsStatus.getSyncStatus().getTotalFolders(),
                        tdfsStatus.getSyncStatus().getFoldersSynced(),
                        tdfsStatus.getSyncStatus().getFoldersFailed() );

                return new FileStoreStatus( state, syncStatus, tdfsStatus.getTransfersPending(), tdfsStatus.getPID() );
            }
            else
            {
                s_logger.warn( "Most recent monitor status was null" );
            }

        }
        else
        {
            s_logger.warn( "Monitor for localhost is null" );

        }
        // The fallback uses -1 for the sync timestamp, the three folder counts, pending transfers
        // and the PID.
        return new FileStoreStatus( FileStoreNodeState.STATUS_NOT_AVAILABLE, new GlobalSyncStatus( -1L, -1, -1, -1 ), -1, -1 );
    }

}
