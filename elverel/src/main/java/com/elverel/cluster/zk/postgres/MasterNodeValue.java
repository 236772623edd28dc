package com.elverel.cluster.zk.postgres;

import com.elverel.cluster.zk.IMasterNodeValue;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;

/**
 * Value of the Postgres master node in ZooKeeper (/postgres/master): host,
 * port and state of the master. Contains static methods to read, write and
 * delete that node.
 */
public final class MasterNodeValue implements IMasterNodeValue
{
    private final String m_host;
    private final Integer m_port;
    private final NodeState m_state;
	
    public static final String ZK_POSTGRES_MASTER = "/postgres/master";
	
    private MasterNodeValue(String host, Integer port, NodeState state)
    {
        this.m_host = host;
        this.m_port = port;
        this.m_state = state;
    }
	
    /**
     * Required method to implement IMasterNodeValue
     */
    @Override
    public String getHost()
    {
        return this.m_host;
    }
	
    public Integer getPort()
    {
        return this.m_port;
    }
	
    public NodeState getState()
    {
        return this.m_state;
    }

    /**
     * toString "serializes" this MasterNodeValue as host:port/state
     */
    @Override
    public String toString()
    {
        // The text is host:port/state, for example "db1:5432/CONNECTED". valueOf reads this format
        // back, so the state text must be a name that NodeState.valueOf accepts.
        return new StringBuilder(this.m_host).append(":").append(this.m_port)
            .append("/").append(this.m_state.toString()).toString();
    }

    /**
     * Converts this MasterNodeValue to a byte array so it can be written to
     * a particular Znode
     */
    public byte[] getBytes()
    {
        // Uses the platform default charset. valueOf(byte[]) decodes with the same default, so
        // writer and reader must share it.
        return this.toString().getBytes();
    }
	
    /**
     * Creates a new MasterNodeValue instance
     */
    public static MasterNodeValue create(String host, Integer port)
    {
        // Without an explicit state, a new value is CONNECTED.
        return new MasterNodeValue(host, port, NodeState.CONNECTED);
    }
	
    public static MasterNodeValue create(String host, Integer port,
        NodeState state)
    {
        return new MasterNodeValue(host, port, state);
    }
	
    public static MasterNodeValue valueOf(String value)
    {
        // Null or empty input gives null rather than an exception.
        if(value == null || value.isEmpty())
            return null;

        // The host is everything before the first ':', so a host containing ':' would be split
        // there.
        int portIdx = value.indexOf(':');
        if (portIdx == -1)
        {
            throw new IllegalArgumentException(String.format(
                "Incorrect argument value \"%s\": the string doesn't "
                + "contain \":\"", value));
        }

        String host = value.substring(0, portIdx);
        if(host.isEmpty())
        {
            throw new IllegalArgumentException(String.format(
                "Incorrect argument value \"%s\": no host parameter", value));
        }

        // A '/' counts as the state separator only when it comes after the ':'. Without one, the
        // rest is the port and the state stays DISCONNECTED, e.g. "db1:5432".
        int stateIdx = value.indexOf('/');
        NodeState state = NodeState.DISCONNECTED;
        int port;
        if (stateIdx > portIdx)
        {
            // A non-numeric port throws NumberFormatException, and an unknown state name throws
            // IllegalArgumentException.
            port = Integer.parseInt(value.substring(portIdx + 1, stateIdx));
            state = NodeState.valueOf(value.substring(stateIdx + 1));
        }
        else
        {
            port = Integer.parseInt(value.substring(portIdx + 1));
        }

        return new MasterNodeValue(host, port, state);
    }
	
    /**
     * Converts a byte array representation of MasterNodeValue to a proper class 
     * instance
     */
    public static MasterNodeValue valueOf(byte[] value)
    {
        return valueOf(new String(value));
    }
	
    public boolean equalsHostPort(String host, int port)
    {
        // The host is matched case-insensitively; the port must match exactly.
        return m_host.equalsIgnoreCase(host) && m_port == port;
    }
	
    public void setValue(CuratorFramework observer)
        throws Exception
    {
        // An existing node is updated in place. Otherwise it is created ephemeral, so it
        // disappears when this client's session ends.
        if (observer.checkExists().forPath(ZK_POSTGRES_MASTER) != null)
        {
            observer.setData().forPath(ZK_POSTGRES_MASTER, this.getBytes());
        }
        else
        {
            observer.create().withMode(CreateMode.EPHEMERAL)
                .forPath(ZK_POSTGRES_MASTER, this.getBytes());
        }        
    }
	
    /**
     * Removes the master node from ZK
     */
    public static void deleteMasterNode(CuratorFramework observer)
        throws Exception
    {
        // A null client or an already missing node is a no-op.
        if(observer == null)
            return;
		
        try
        {
            observer.delete().forPath(ZK_POSTGRES_MASTER);
        }
        catch (KeeperException.NoNodeException ex)
        {
            return;
        }
    }
	
    /**
     * Gets the value of ZK master node as a MasterNodeValue instance,
     * or null if the node doesn't exist
     */
    public static MasterNodeValue getMasterNodeValue(CuratorFramework observer)
        throws Exception
    {
        // Only a missing node maps to null; parse errors from valueOf propagate.
        try
        {
            byte[] value = observer.getData().forPath(ZK_POSTGRES_MASTER);
            return MasterNodeValue.valueOf(value);
        }
        catch (KeeperException.NoNodeException ex)
        {
            return null;
        }
    }
}
