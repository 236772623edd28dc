/*
 * Base for storage monitors. start() launches a thread that makes a single pass of run(): it asks
 * the subclass for fresh usage through checkResourceUsage(), stores that list as the monitored
 * resources, then publishes it through StorageMonitorNode.setState with the Curator client. Errors
 * while publishing are logged with the subclass's resource type and the node name instead of
 * ending the thread abnormally.
 */
package com.elverel.cluster.storage;

import com.elverel.domain.admin.ResourceType;

import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.apache.log4j.Logger;

public abstract class AbstractStorageMonitor implements IStorageMonitor, Runnable
{
    private static Logger s_logger = Logger.getLogger( StorageMonitorNode.class );

    private Thread m_monitorThread;

    private List<StorageResource> m_monitoredResources;
    private CuratorFramework m_client;
    private StorageMonitorNode m_node;

    protected AbstractStorageMonitor(List<StorageResource> resources, CuratorFramework client, StorageMonitorNode node)
    {
        m_monitoredResources = resources;
        m_client = client;
        m_node = node;
    }

    @Override
    public void start() throws Exception
    {
        // Each call creates a new thread, which runs one check-and-publish pass and then ends, so
        // repeated monitoring needs repeated start() calls.
        m_monitorThread = new Thread( this );
        m_monitorThread.start();
    }

    @Override
    public List<StorageResource> getMonitoredResources()
    {
        synchronized (this)
        {
            return m_monitoredResources;
        }
    }

    @Override
    public void setMonitoredResources( List<StorageResource> resources )
    {
        synchronized (this)
        {
            m_monitoredResources = resources;
        }
    }

    @Override
    public void run()
    {
        List<StorageResource> currentState = checkResourceUsage();
        setMonitoredResources( currentState );

        try
        {
            setMonitorState( currentState );
        }
        catch (Exception e)
        {
            s_logger.error( String.format( "Error while updating %s usage information for worker %s",
                                           getMonitoredType(),
                                           m_node.getName() ), e );
        }
    }

    protected void setMonitorState( List<StorageResource> currentState ) throws Exception
    {
        // Publishes the stored list, which run() set to currentState just before this call, so
        // both hold the same data.
        m_node.setState( m_client, getMonitoredResources() );
    }

    protected abstract List<StorageResource> checkResourceUsage();

    protected abstract ResourceType getMonitoredType();
}
