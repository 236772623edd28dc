/*
 * Turns child events from a Curator path cache into up/down notifications for PostgreSQL worker
 * nodes. childEvent parses each event path into a WorkerNode and hands it to the add, update or
 * remove handler. Each handler compares the reported NodeState with the last state held in
 * m_currentNodes, and every notification goes through enqueueNotification to the sink. A node
 * reaching AVAILABLE or SYNCHRONIZED arms a flag that onFailover consumes, so each failover report
 * needs such a transition before it. The ZooKeeper client is opened in the constructor and is read
 * only when a node is removed.
 */
package com.elverel.cluster.postgres;

import com.elverel.cluster.controller.ZKConnectionBuilder;
import com.elverel.cluster.notification.INotification;
import com.elverel.cluster.notification.INotificationSink;
import com.elverel.cluster.notification.SimpleNotification;
import com.elverel.cluster.util.ILocStrings;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.NullArgumentException;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;
import org.apache.log4j.Logger;

/**
 * Listener for state changes in the PostgreSQL worker nodes.
 * Sends up/down notifications as nodes are added, updated, removed or fail over.
 */
public class PostgresStateChangeListener implements PathChildrenCacheListener {
    private static Logger s_logger = Logger.getLogger(PostgresStateChangeListener.class);

    private INotificationSink m_sink;
    private ILocStrings m_strings;

    private final ZKConnectionBuilder m_zkConnBuilder;
    private CuratorFramework m_client;

    /**
     * Last known state per node, which update and remove events are compared against. An entry is
     * added on CHILD_ADDED, replaced only when the state changes, and removed only when a node
     * above CONNECTED is removed.
     */
    private Map<WorkerNode, NodeState> m_currentNodes = new ConcurrentHashMap<WorkerNode, NodeState>();

    public String POSTGRES_ACTIVE_SERVICE_NAME;
    public String POSTGRES_PASSIVE_SERVICE_NAME;
    public String POSTGRES_STATUS_UP;
    public String POSTGRES_STATUS_DOWN;
    public String POSTGRES_NO_NODES_AVAILABLE;

    /**
     * Set by the add and update handlers when a node becomes AVAILABLE or SYNCHRONIZED, and
     * cleared by onFailover. onFailover sends nothing unless this flag is set.
     */
    private AtomicBoolean m_failoverSucceeded = new AtomicBoolean(false);

    public PostgresStateChangeListener(INotificationSink sink, ILocStrings strings, ZKConnectionBuilder zkConnBuilder) {
        if (sink == null) {
            throw new NullArgumentException("sink");
        }
        if (strings == null) {
            throw new NullArgumentException("strings");
        }

        m_zkConnBuilder = zkConnBuilder;
        m_client = m_zkConnBuilder.openConnection();

        m_sink = sink;
        m_strings = strings;

        // The localized texts are read once here, and every notification after that reuses them.
        POSTGRES_ACTIVE_SERVICE_NAME = m_strings.getString("postgres.active");
        POSTGRES_PASSIVE_SERVICE_NAME = m_strings.getString("postgres.passive");
        POSTGRES_STATUS_UP = m_strings.getString("status.up");
        POSTGRES_STATUS_DOWN = m_strings.getString("status.down");
        POSTGRES_NO_NODES_AVAILABLE = m_strings.getString("postgres.nonodesavailable");
    }

    @Override
    public void childEvent(CuratorFramework client, PathChildrenCacheEvent event) throws Exception {
        String path = null;
        byte[] nodeData = null;
        // Curator connection events carry no child data, so they leave path null and are dropped
        // here along with null events.
        if ((event != null) && (event.getData() != null)) {
            nodeData = event.getData().getData();
            path = event.getData().getPath();
        }
        if (path == null) {
            return;
        }

        // Get node info
        WorkerNode node = WorkerNode.fromPath(path);
        // Paths that fromPath returns null for are skipped, so no handler ever sees a null node.
        if (node == null) {
            return;
        }

        // Event type
        switch (event.getType()) {
        case CHILD_ADDED:
            onNodeAdded(node, nodeData);
            break;
        case CHILD_REMOVED:
            onNodeRemoved(node);
            break;
        case CHILD_UPDATED:
            onNodeUpdated(node, nodeData);
            break;
        default:
            break;
        }
    }

    private void onNodeAdded(WorkerNode node, byte[] nodeData) {
        // The znode bytes are decoded with the platform charset and must spell a NodeState
        // constant exactly. Otherwise valueOf throws IllegalArgumentException, which propagates
        // out of childEvent.
        NodeState state = NodeState.valueOf(new String(nodeData));
        // AVAILABLE is reported under the active service name and SYNCHRONIZED under the passive
        // one.
        boolean isActive = state == NodeState.AVAILABLE;

        s_logger.debug(String.format("Node %s is added as %s. isActive: %s", node, state, isActive));

        // Send active notification
        if (state == NodeState.AVAILABLE || state == NodeState.SYNCHRONIZED) {
            enqueueNotification(node.getName(), node.getPort(), isActive, true, null);
            m_failoverSucceeded.set(true);
        }

        // Track current node
        m_currentNodes.put(node, state);
    }

    private void onNodeUpdated(WorkerNode node, byte[] nodeData) {
        NodeState oldState = null;
        // Updates for nodes never seen in an add event are ignored, because there is no old state
        // to compare with.
        if (m_currentNodes.containsKey(node)) {
            oldState = m_currentNodes.get(node);
            // Ignore nodes whose previous state is unknown
            if (oldState == null) {
                return;
            }
            NodeState newState = NodeState.valueOf(new String(nodeData));

            // Only send notification when state changes
            if (oldState != newState) {
                s_logger.debug(String.format("Node %s is updated to %s from %s", node, newState, oldState));

                // Send active notification for Available or Synchronized
                if (newState == NodeState.AVAILABLE || newState == NodeState.SYNCHRONIZED) {
                    // A move between AVAILABLE and SYNCHRONIZED sends only this up notification
                    // for the new role. The down check below still applies on its own.
                    boolean isActive = (newState == NodeState.AVAILABLE);
                    enqueueNotification(node.getName(), node.getPort(), isActive, true, null);
                    m_failoverSucceeded.set(true);
                }

                // Send down notification when the node drops from above CONNECTED to CONNECTED or below
                if ((oldState.compareTo(NodeState.CONNECTED) > 0) && (newState.compareTo(NodeState.CONNECTED) <= 0)) {
                    // The down notification carries the role the node is losing, so an old state
                    // of AVAILABLE reports the active service.
                    boolean isActive = oldState == NodeState.AVAILABLE;
                    enqueueNotification(node.getName(), node.getPort(), isActive, false, null);
                }

                // Update current node
                m_currentNodes.put(node, newState);
            }
        }
    }

    private void onNodeRemoved(WorkerNode node) throws Exception {
        if (m_currentNodes.containsKey(node)) {
            // Only send down if it is a node that was up.
            if (m_currentNodes.get(node).compareTo(NodeState.CONNECTED) > 0) {
                // This is a synchronous ZooKeeper read on the event thread, and any failure, such
                // as a missing znode, propagates out of childEvent.
                byte[] data = m_client.getData().forPath("/postgres/lastMaster");
                String lastMaster = new String(data);

                // Mark the notification as active only if the last known master is this node
                boolean isActive = false;
                // Only the host name is compared with the stored master, not the port.
                if (lastMaster != null && lastMaster.equals(node.getName())) {
                    isActive = true;
                }

                s_logger.debug(String.format("Node %s is removed as DOWN. isActive: %s", node, isActive));

                // Send down notification
                enqueueNotification(node.getName(), node.getPort(), isActive, false, null);

                // Cleanup
                m_currentNodes.remove(node);
            }
        }
    }

    /**
     * Reports a master change for the old master's host and port. Null arguments become an empty
     * name and port 0, and an empty old name sends nothing. For example, with both masters present
     * the text is "<active> <down>. " followed by the localized failover text for the new
     * host:port.
     */
    public void onFailover(MasterNodeValue oldMaster, WorkerNode nextMaster) {
        if (!m_failoverSucceeded.get()) {
            return;
        }

        // The flag is cleared before the inputs are checked, so a call with no old master still
        // uses up the armed flag.
        m_failoverSucceeded.set(false);

        String oldMasterName = oldMaster != null ? oldMaster.getHost() : "";
        int oldMasterPort = oldMaster != null ? oldMaster.getPort() : 0;
        String newMasterName = nextMaster != null ? nextMaster.getName() : "";
        int newMasterPort = nextMaster != null ? nextMaster.getPort() : 0;

        String prefix = String.format("%s %s.", POSTGRES_ACTIVE_SERVICE_NAME, POSTGRES_STATUS_DOWN);
        if (oldMasterName != null && !oldMasterName.isEmpty()) {
            if (newMasterName != null && !newMasterName.isEmpty()) {
                s_logger.info(String.format("Failover from old master %s:%d to new master %s:%d", oldMasterName,
                        oldMasterPort, newMasterName, newMasterPort));
                // Build failover text
                String failoverMsg = m_strings.getString("postgres.failover",
                        SimpleNotification.formatHostPort(newMasterName, newMasterPort));
                enqueueNotification(oldMasterName, oldMasterPort, true, false,
                        String.format("%s %s", prefix, failoverMsg));
            } else {
                s_logger.info(String.format("Old master %s:%d down. No nodes to failover!", oldMasterName, oldMasterPort));
                enqueueNotification(oldMasterName, oldMasterPort, true, false,
                        String.format("%s %s", prefix, POSTGRES_NO_NODES_AVAILABLE));
            }
        }
    }

    /**
     * Picks the service name from isActive and the status from isUp, and stamps the note with the
     * current time in epoch milliseconds. Per-node events pass a null message, and only onFailover
     * supplies text.
     */
    private void enqueueNotification(String nodeName, Integer nodePort, boolean isActive, boolean isUp, String message) {
        INotification note = new SimpleNotification(isActive ? POSTGRES_ACTIVE_SERVICE_NAME : POSTGRES_PASSIVE_SERVICE_NAME,
                nodeName, nodePort, new Date().getTime(), isUp ? POSTGRES_STATUS_UP : POSTGRES_STATUS_DOWN, message);
        m_sink.receive(note);
    }
}
