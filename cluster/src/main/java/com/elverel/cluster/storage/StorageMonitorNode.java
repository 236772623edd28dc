package com.elverel.cluster.storage;

import com.elverel.domain.admin.ResourceType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.apache.log4j.Logger;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;

/**
 * This class represents a znode in the storage monitor path that will be used to store storage state. The znode path is
 * in the format: /storageMonitor/host. This znode is used to persist data on each zookeeper node to store the latest
 * state of each node.  A single worker node contains a list of {@link StorageResource} inside.
 *
 */
public class StorageMonitorNode
{
    private final String m_nodePath;
    private final String m_workerName;

    private static Logger s_logger = Logger.getLogger(StorageMonitorNode.class);

    private StorageMonitorNode(String path, String workerName)
    {
        m_nodePath = path;
        m_workerName = workerName;
    }

    /**
     * Path is /storageMonitor/<workerName>, e.g. worker "node1" gives "/storageMonitor/node1".
     */
    public StorageMonitorNode(String workerName)
    {
        this(String.format("%s/%s", "/storageMonitor", workerName), workerName);
    }

    /**
     * Nests under the worker's node, as "/storageMonitor/node1/<type id>". ZooKeeper allows no
     * children under an ephemeral node, so the worker node must not have come from
     * createEphemeral.
     */
    public StorageMonitorNode(String workerName, ResourceType type)
    {
        this(String.format("%s/%s/%s", "/storageMonitor", workerName, type.getStrId()),
             workerName);
    }

    /**
     * Create a persistent storage znode. This node will contain the storage state of the worker name.
     */
    public void createPersistent(CuratorFramework client) throws Exception
    {
        // An empty serialized list is written so a fresh node reads back as an empty list in
        // getState.
        List<StorageResource> state = new ArrayList<StorageResource>();

        try (ByteArrayOutputStream bytesOut = new ByteArrayOutputStream(); ObjectOutputStream objectOut = new ObjectOutputStream(bytesOut))
        {
            objectOut.writeObject(state);

            // Missing parents are created first. Curator throws NodeExistsException if this path
            // already exists.
            client.create().creatingParentsIfNeeded().withMode(CreateMode.PERSISTENT).forPath(m_nodePath, bytesOut.toByteArray());
        }
    }

    /**
     * Create an ephemeral storage state znode. Once the process goes down, the zookeeper node will remove from the
     * cluster.
     */
    public void createEphemeral(CuratorFramework client) throws Exception
    {
        List<StorageResource> state = new ArrayList<StorageResource>();

        try (ByteArrayOutputStream bytesOut = new ByteArrayOutputStream(); ObjectOutputStream objectOut = new ObjectOutputStream(bytesOut))
        {
            objectOut.writeObject(state);

            client.create().creatingParentsIfNeeded().withMode(CreateMode.EPHEMERAL).forPath(m_nodePath, bytesOut.toByteArray());
        }
    }

    /**
     * Delete the storage znode and its children. If the node does not exist this is a no-op with a debug message.
     */
    public void delete(CuratorFramework client) throws Exception
    {
        try
        {
            // Also removes any per-type child nodes below this one.
            client.delete().deletingChildrenIfNeeded().forPath(m_nodePath);
        }
        catch (KeeperException.NoNodeException noNodeException)
        {
            s_logger.debug(String.format("Attempting to delete the nonexistent path '%s'. Skipping...", m_nodePath));
        }
    }

    /**
     * Return true if the znode already exists.
     */
    public boolean checkExists(CuratorFramework client) throws Exception
    {
        return client.checkExists().forPath(m_nodePath) != null;
    }

    /**
     * Get the latest state stored in this zookeeper node.
     */
    public List<StorageResource> getState(CuratorFramework client) throws Exception
    {
        try
        {
            byte[] data = client.getData().forPath(m_nodePath);
            if (data == null)
            {
                return null;
            }

            try (ByteArrayInputStream bytesIn = new ByteArrayInputStream(data);
                 ObjectInputStream objectIn = new ObjectInputStream(bytesIn)
                 {
                     // Only classes accepted by isStateClass are resolved. Any other class in the
                     // stream throws InvalidClassException before it is loaded.
                     @Override
                     protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
                     {
                         if (!isStateClass(desc.getName()))
                         {
                             throw new InvalidClassException(desc.getName(), "Unexpected class in storage state");
                         }
                         return super.resolveClass(desc);
                     }

                     // Dynamic proxies are refused outright.
                     @Override
                     protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException
                     {
                         throw new InvalidClassException("Unexpected proxy class in storage state");
                     }
                 })
            {
                @SuppressWarnings("unchecked")
                List<StorageResource> obj = (List<StorageResource>) objectIn.readObject();
                return obj;
            }
        }
        catch (KeeperException.NoNodeException noNodeException)
        {
            // A missing node reads as null, the same as a node with no data.
            return null;
        }
    }

  /**
     * Update the state with the latest storage resource list
     * @param resources - the storage resource list to update
     */
    public void setState(CuratorFramework client, List<StorageResource> resources) throws Exception
    {
        try (ByteArrayOutputStream bytesOut = new ByteArrayOutputStream(); ObjectOutputStream objectOut = new ObjectOutputStream(bytesOut))
        {
            objectOut.writeObject(resources);

            // No version is passed, so the last writer wins. Unlike getState, a missing node
            // throws NoNodeException here.
            client.setData().forPath(m_nodePath, bytesOut.toByteArray());
        }
    }

    public String getName()
    {
        return m_workerName;
    }

    public String getNodePath()
    {
        return m_nodePath;
    }

    @Override
    public String toString()
    {
        return String.format("[%s: worker name='%s', node path='%s']", getClass().getSimpleName(), m_workerName, m_nodePath);
    }

    public static StorageMonitorNode fromPath(String path)
    {
        // The name is the last path segment, and a path without '/' is used whole. For a typed
        // path this gives the type id, not the worker.
        String nodeName = path.substring(path.lastIndexOf('/') + 1);
        return new StorageMonitorNode(path, nodeName);
    }

    /**
     * Accepts arrays of primitives or allowed classes, top-level java.lang classes, java.util, the
     * storage classes, and ResourceType with its nested and constant-body classes. E.g.
     * "[Ljava.lang.Long;" reduces to "java.lang.Long" and passes, while "java.lang.reflect.Method"
     * fails.
     */
    private static boolean isStateClass(String name)
    {
        String className = name;
        while (className.startsWith("["))
        {
            className = className.substring(1);
        }
        // A lone letter is a primitive element code, as in "[J" for long[].
        if (className.length() == 1)
        {
            return true;
        }
        if (className.startsWith("L") && className.endsWith(";"))
        {
            className = className.substring(1, className.length() - 1);
        }
        return (className.startsWith("java.lang.") && className.indexOf('.', "java.lang.".length()) < 0) ||
               className.startsWith("java.util.") ||
               className.equals(StorageResource.class.getName()) ||
               className.equals(StorageResource.Id.class.getName()) ||
               className.equals(ResourceType.class.getName()) ||
               className.startsWith(ResourceType.class.getName() + "$");
    }
}
