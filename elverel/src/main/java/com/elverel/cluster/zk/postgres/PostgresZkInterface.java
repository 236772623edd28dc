/*
 * Static helpers read and write the Postgres master and last-master znodes through a Curator
 * client. The master host comes from the ephemeral node parsed by MasterNodeValue. The last master
 * is a plain string in a persistent node. Missing nodes read as null.
 */
package com.elverel.cluster.zk.postgres;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;

public class PostgresZkInterface
{
    /**
     * Delay to allow ephemeral nodes to expire after their owning session's  
     * connection to ZooKeeper is lost.
     */
    public static final long NODE_EXPIRATION_TIMEOUT = 6 * 10 * 1000;
    
    public static final String ZK_POSTGRES = "/postgres";
    public static final String ZK_POSTGRES_LAST_MASTER = 
            ZK_POSTGRES + "/lastMaster";

    ////////////////////////////////////////////////////////////////////////////
    // Master
    public static String getMasterNodeString(CuratorFramework observer)
        throws Exception
    {
        MasterNodeValue value = MasterNodeValue.getMasterNodeValue(observer);
        if (value != null)
        {
            // Only the host part is returned; for node data db1:5432/CONNECTED this gives db1.
            return value.getHost();
        }

        return null;
    }

    ////////////////////////////////////////////////////////////////////////////
    // LastMaster
    public static String getLastMasterNodeString(CuratorFramework observer)
        throws Exception
    {
        try
        {
            byte[] data = observer.getData().forPath(ZK_POSTGRES_LAST_MASTER);
            // Decoded with the platform default charset, matching the default-charset encoding in
            // createOrSetNodeValue.
            return new String(data);
        }
        catch (KeeperException.NoNodeException ex)
        {
            return null;
        }
    }

    public static void setLastMasterNodeValue(CuratorFramework observer, 
        String newValue) throws Exception
    {		
        // PERSISTENT keeps this node after the writing session ends, unlike the ephemeral master
        // node.
        createOrSetNodeValue(observer, ZK_POSTGRES_LAST_MASTER, 
            CreateMode.PERSISTENT, newValue);
    }

    public static void deleteLastMasterNode(CuratorFramework observer)
        throws Exception
    {
        // A null client is ignored, as in MasterNodeValue.deleteMasterNode.
        if (observer == null)
            return;

        try
        {			
            observer.delete().forPath(ZK_POSTGRES_LAST_MASTER);
        }
        catch (KeeperException.NoNodeException ex)
        {
            return;
        }
    }

    private static void createOrSetNodeValue(CuratorFramework client, 
            String node, CreateMode createMode, String value) throws Exception
    {
        // An existing node keeps its original create mode; createMode applies only on creation.
        if (client.checkExists().forPath(node) != null)
        {
            client.setData().forPath(node, value.getBytes());
        }
        else
        {
            client.create().withMode(createMode).forPath(node, 
                value.getBytes());
        }
    }
}
