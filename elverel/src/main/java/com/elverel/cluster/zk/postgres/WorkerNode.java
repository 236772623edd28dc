package com.elverel.cluster.zk.postgres;

import com.google.common.primitives.Longs;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.curator.framework.recipes.cache.NodeCache;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.ACL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Postgres worker in ZooKeeper. There is an ephemeral node /postgres/name:port holding the state
 * name as text. There is also a persistent node /postgres/timestamps/name:port holding an 8-byte
 * long from Longs.toByteArray.
 */
public class WorkerNode
{
    private final String m_nodePath;
    private final String m_name;
    private final int m_port;
    private final String m_timestampPath;

    /**
     * The node state the last time this class wrote anything to ZK. Null if this is unknown. Used to suppress
     * writes that are redundant (the newly written state equalls the state already written to ZK).
     */
    private NodeState m_lastStateWritten = null;

    private static Logger s_logger = LoggerFactory.getLogger(WorkerNode.class);

    public static final String ZK_TIMESTAMPS = "/postgres/timestamps";
    public static final int DEFAULT_STATUS_CHANGE_TIMEOUT_MS = 160000;

    private WorkerNode(String path, String name, int port)
    {
        m_nodePath = path;
        m_name = name;
        m_port = port;
        // For "db1" and 5432 this is "/postgres/timestamps/db1:5432".
        m_timestampPath = String.format("%s/%s:%d", ZK_TIMESTAMPS, m_name, m_port);
    }

    public WorkerNode(String workerName, int workerPort)
    {
        this(String.format("%s/%s:%d", PostgresZkInterface.ZK_POSTGRES, workerName, workerPort),
                workerName, workerPort);
    }

    public void create(CuratorFramework client, List<ACL> acls) throws Exception
    {
        // The node starts as CONNECTED, but m_lastStateWritten stays unchanged, so the first
        // setState still writes. Creating it when it already exists throws. Null ACLs give the
        // client's default ACLs.
        client.create().creatingParentsIfNeeded().withMode(CreateMode.EPHEMERAL).withACL(acls)
                .forPath(m_nodePath, NodeState.CONNECTED.toString().getBytes());

        /*
         * Check if m_timestampPath exists before creating it.  This node is persistent and is
         * kept even when the worker node is deleted; new or not, the given ACLs are then set on it.
         */
        if(client.checkExists().forPath(m_timestampPath) == null)
        {
            // A new timestamp starts at 0, the same value getTimestamp returns for a missing node.
            createTimestamp(client, 0);
        }
        if(acls != null)
        {
            try
            {
                // acls are applied here, to the new or existing timestamp node.
                client.setACL().withACL(acls).forPath(m_timestampPath);
            }
            catch(Exception ex)
            {
                // Failures are logged and otherwise ignored
                s_logger.warn("Exception setting ACLs on " + m_timestampPath, ex);
            }
        }
    }

    public void createTimestamp(CuratorFramework client, long timestamp) throws Exception
    {
        client.create().creatingParentsIfNeeded().withMode(CreateMode.PERSISTENT)
                .forPath(m_timestampPath, Longs.toByteArray(timestamp));
    }

    public void delete(CuratorFramework client) throws Exception
    {
        delete(client, false);
    }

    public void delete(CuratorFramework client, boolean deleteTimestamp) throws Exception
    {
        try
        {
            client.delete().forPath(m_nodePath);
        }
        catch (KeeperException.NoNodeException ex)
        {
            // No-op -- node already deleted
        }

        // Cleared so the next setState always writes, even if it repeats the last state.
        m_lastStateWritten = null;

        if (deleteTimestamp) {
            try {
                client.delete().forPath(m_timestampPath);
            }
            catch (KeeperException.NoNodeException ex) {
                // No-op -- node already deleted
            }
        }
    }

    public boolean checkExists(CuratorFramework client) throws Exception
    {
        return client.checkExists().forPath(m_nodePath) != null;
    }

    public NodeState getState(CuratorFramework client) throws Exception
    {
        try
        {
            byte[] data = client.getData().forPath(m_nodePath);
            if (data != null)
            {
                // Unknown state text throws IllegalArgumentException, which is not caught here.
                return NodeState.valueOf(new String(data));
            }
        }
        catch (KeeperException.NoNodeException | KeeperException.NoAuthException ex)
        {
            // Missing or unreadable node is treated as disconnected
        }
        return NodeState.DISCONNECTED;
    }

    public void setState(CuratorFramework client, NodeState state) throws Exception
    {
        // Skips the write when the state equals the last one this instance wrote, even if another
        // client has changed the node since.
        if (state != m_lastStateWritten)
        {
            client.setData().forPath(m_nodePath, state.toString().getBytes());
            m_lastStateWritten = state;
        }
    }

    public void setState(CuratorFramework client, NodeState state, long timestamp) throws Exception
    {
        if (state != m_lastStateWritten)
        {
            client.setData().forPath(m_nodePath, state.toString().getBytes());
            m_lastStateWritten = state;
        }
        // The timestamp is written on every call, even when the state write is skipped. setData
        // fails if the timestamp node is missing.
        client.setData().forPath(m_timestampPath, Longs.toByteArray(timestamp));
    }

    public long getTimestamp(CuratorFramework client) throws Exception
    {
        try
        {
            byte[] data = client.getData().forPath(m_timestampPath);
            if (data == null)
            {
                return 0;
            }
            // Longs.fromByteArray needs at least 8 bytes and reads them big-endian.
            return Longs.fromByteArray(data);
        }
        catch (KeeperException.NoNodeException ex)
        {
            return 0;
        }
    }

    public String getName()
    {
        return m_name;
    }

    public int getPort()
    {
        return m_port;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Object Overrides

    @Override
    public String toString()
    {
        return String.format("%s:%d", m_name, m_port);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof WorkerNode))
        {
            return false;
        }
        WorkerNode other = (WorkerNode) obj;
        return getName().equalsIgnoreCase(other.getName()) && getPort() == other.getPort();
    }

    @Override
    public int hashCode()
    {
        int result = 17;
        // Lower-cased, as equals matches names case-insensitively.
        result = 31 * result + getName().toLowerCase(Locale.ROOT).hashCode();
        result = 31 * result + getPort();
        return result;
    }

    public static WorkerNode fromPath(String path)
    {
        // The port follows the last ':', so the name may itself contain ':'. A non-numeric port
        // throws NumberFormatException. With no ':', null is returned.
        String hostAndPort = path.substring(path.lastIndexOf('/') + 1);
        int portIdx = hostAndPort.lastIndexOf(':');
        if (portIdx < 0)
        {
            return null;
        }
        String nodeName = hostAndPort.substring(0, portIdx);
        int port = Integer.parseInt(hostAndPort.substring(portIdx + 1));
        return new WorkerNode(path, nodeName, port);
    }

    public static Set<WorkerNode> getAll(CuratorFramework client) throws Exception
    {
        Set<WorkerNode> all = new HashSet<>();
        List<String> workers = client.getChildren().forPath(PostgresZkInterface.ZK_POSTGRES);

        if (workers == null || workers.isEmpty())
        {
            return all;
        }

        for (String path : workers)
        {
            // Children such as master, lastMaster and timestamps have no ':', so fromPath returns
            // null for them and they are skipped.
            WorkerNode worker = WorkerNode.fromPath(String.format("%s/%s", PostgresZkInterface.ZK_POSTGRES, path));
            if (worker != null)
            {
                all.add(worker);
            }
        }
        return all;
    }

    /**
     * Create a watcher for this node State, and run a runnable on a specified state.
     * It will be automatically removed when the specified state is reached,
     * when the client is no longer started, or when the timeout is exceeded.
     * @param client The Zookeeper client
     * @param runnable The runnable that will be run when the specified state is reached
     * @param status The state this node is expected to reach
     * @param timeout The timeout before removing this listener
     * @param timeUnit The time unit of the timeout parameter
     */
    public void triggerWhenStatusChanges(CuratorFramework client,
                                         Runnable runnable,
                                         NodeState status,
                                         long timeout,
                                         TimeUnit timeUnit)
        throws Exception
    {
        // NodeCache calls the listener on each change of m_nodePath; the listener then reads the
        // current state itself.
        NodeCache nodeCache = new NodeCache(client, m_nodePath);

        // The event that will trigger on Node Status Change will be called here
        nodeCache.getListenable().addListener(() -> {

            // If the client is no longer active, remove the listener
            if(client.getState() != CuratorFrameworkState.STARTED)
            {
                // Once the client is not STARTED, the listener is dropped without running the
                // runnable.
                removeListener(nodeCache);
                return;
            }

            // If the current state of the node is the expected state, run the runnable, and remove the listener
            if(getState(client) == status)
            {
                s_logger.debug(String.format("Node %s:%d changed to expected trigger state: %s", m_name, m_port, status));
                // Removed before running so later changes cannot run the runnable again.
                removeListener(nodeCache);
                runnable.run();
            }
        });

        // Start listening to the Node Status Change
        nodeCache.start();

        // Set the timeout, where the listener will be canceled if the expected state is not reached
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
        scheduler.schedule(() -> {
            try
            {
                s_logger.info("Scheduled listener removal executing");
                removeListener(nodeCache);
            }
            catch (IOException e)
            {
                return;
            }
            finally
            {
                scheduler.shutdown();
            }
        }, timeout, timeUnit);
    }

    public void triggerWhenStatusChanges(CuratorFramework client,
                                         Runnable runnable,
                                         NodeState status) throws Exception
    {

        // 160000 ms, i.e. 160 seconds.
        triggerWhenStatusChanges(client, runnable, status, DEFAULT_STATUS_CHANGE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    private void removeListener(NodeCache nodeCache) throws IOException {
        // The cached data is null once the node is gone, so log the watched path instead
        s_logger.info(String.format("Removing listener for node %s", m_nodePath));
        // Listeners are cleared first so no callback runs while the cache is closing.
        nodeCache.getListenable().clear();
        nodeCache.close();
    }
}
