/*
 * Immutable host, port and state of the Postgres master. The value is stored as "host:port/STATE"
 * text in the ZooKeeper node at ZK_POSTGRES_MASTER. valueOf parses that text back, and the static
 * helpers read, write and delete the node through a Curator client.
 */
package com.elverel.cluster.postgres;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;

public final class MasterNodeValue {
    private final String m_host;
    private final int m_port;
    private final NodeState m_state;

    public static final String ZK_POSTGRES_MASTER = "/postgres/master";

    private MasterNodeValue(String host, int port, NodeState state) {
        m_host = host;
        m_port = port;
        m_state = state;
    }

    public String getHost() {
        return m_host;
    }

    public int getPort() {
        return m_port;
    }

    public NodeState getState() {
        return m_state;
    }

    @Override
    public String toString() {
        // Produces the text that valueOf parses, e.g. "db1:5432/AVAILABLE".
        return new StringBuilder(m_host).append(":").append(m_port).append("/").append(m_state.toString()).toString();
    }

    public byte[] getBytes() {
        // Encodes with the platform default charset, as valueOf(byte[]) decodes, so writer and
        // reader must share that default.
        return toString().getBytes();
    }

    public static MasterNodeValue create(String host, int port) {
        return new MasterNodeValue(host, port, NodeState.CONNECTED);
    }

    public static MasterNodeValue create(String host, int port, NodeState state) {
        return new MasterNodeValue(host, port, state);
    }

    /**
     * Null or empty input returns null; a missing ':' or an empty host throws. Only the first ':'
     * and the first '/' are used. "db1:5432/SYNCHRONIZED" gives SYNCHRONIZED, while "db1:5432"
     * with no slash gives DISCONNECTED. A bad port or an unknown state name throws from
     * Integer.parseInt or NodeState.valueOf.
     */
    public static MasterNodeValue valueOf(String value) {
        if ((value == null) || value.isEmpty()) {
            return null;
        }

        int portIdx = value.indexOf(':');
        if (portIdx == -1) {
            throw new IllegalArgumentException(
                    String.format("Incorrect argument value \"%s\": the string doesn't contain \":\"", value));
        }

        String host = value.substring(0, portIdx);
        if (host.isEmpty()) {
            throw new IllegalArgumentException(String.format("Incorrect argument value \"%s\": no host parameter", value));
        }

        int slashIdx = value.indexOf('/');

        NodeState state = NodeState.DISCONNECTED;
        int port;
        // A slash before the colon counts as absent. For "a/b:1", portIdx is 3 and slashIdx is 1,
        // so the else branch parses "1" as the port and the host is "a/b".
        if (slashIdx > portIdx) {
            port = Integer.parseInt(value.substring(portIdx + 1, slashIdx));
            state = NodeState.valueOf(value.substring(slashIdx + 1));
        }
        else {
            port = Integer.parseInt(value.substring(portIdx + 1));
        }

        return new MasterNodeValue(host, port, state);
    }

    public static MasterNodeValue valueOf(byte[] data) {
        return valueOf(new String(data));
    }

    /**
     * The host match ignores case, so "DB1" matches "db1" on the same port; state is not compared.
     */
    public boolean equalsHostPort(String host, int port) {
        return m_host.equalsIgnoreCase(host) && (m_port == port);
    }

    /**
     * A new node is EPHEMERAL, so it disappears when this client's session ends. An existing node
     * only has its data replaced and keeps its mode. The existence check and the write are two
     * separate calls.
     */
    public void setValue(CuratorFramework client) throws Exception {
        if (client.checkExists().forPath(ZK_POSTGRES_MASTER) != null) {
            client.setData().forPath(ZK_POSTGRES_MASTER, getBytes());
        }
        else {
            client.create().withMode(CreateMode.EPHEMERAL).forPath(ZK_POSTGRES_MASTER, getBytes());
        }
    }

    /**
     * A null client or an already missing node does nothing; other ZooKeeper errors propagate.
     */
    public static void deleteMasterNode(CuratorFramework client) throws Exception {
        if (client == null) {
            return;
        }

        try {
            client.delete().forPath(MasterNodeValue.ZK_POSTGRES_MASTER);
        }
        catch (KeeperException.NoNodeException e) {
            // Ignore
        }
    }

    /**
     * Returns null when the node does not exist, and also when it holds empty data.
     */
    public static MasterNodeValue getMasterNodeValue(CuratorFramework client) throws Exception {
        try {
            byte[] data = client.getData().forPath(MasterNodeValue.ZK_POSTGRES_MASTER);
            return MasterNodeValue.valueOf(data);
        }
        catch (KeeperException.NoNodeException e) {
            return null;
        }
    }

}
