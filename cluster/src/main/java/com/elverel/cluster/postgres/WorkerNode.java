package com.elverel.cluster.postgres;

import com.google.common.base.Strings;
import com.google.common.primitives.Longs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.curator.framework.recipes.cache.NodeCache;
import org.apache.curator.framework.recipes.cache.NodeCacheListener;
import org.apache.log4j.Logger;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.ACL;

/**
 * Represents a Postgres worker node and provides high level interactions for ephemeral node
 * operations.
 */
public class WorkerNode {

    public static final String ZK_TIMESTAMPS = "/postgres/timestamps";
    private final String m_nodePath;
    private final String m_name;
    private final int m_port;
    private final String m_timestampPath;
    private NodeState m_lastStateWritten = null;

    private static Logger s_logger = Logger.getLogger(WorkerNode.class);

    private WorkerNode(String nodePath, String name, int port) {
        m_nodePath = nodePath;
        m_name = name;
        m_port = port;
        // Timestamps live under a separate persistent path so they survive the loss of the
        // ephemeral node. For example, "db1" and 5432 give "/postgres/timestamps/db1:5432".
        m_timestampPath = String.format("%s/%s:%d", ZK_TIMESTAMPS, m_name, m_port);
    }

    /**
     * Creates new worker node. Note that the state is not created by constructor, so
     * {@link #create(CuratorFramework, List)} should be called first
     *
     * @param name Name or IP address of the worker
     * @param port Postgres port
     */
    public WorkerNode(String name, int port) {
        // Gives "/postgres/<name>:<port>". fromPath splits at the last ':' to recover the name and
        // port, so this layout must stay in step with it.
        this(String.format("%s/%s:%d", "/postgres", name, port), name, port);
    }

    /**
     * Creates an ephemeral node. After creation, the state of this worker is CONNECTED.
     *
     * @param curatorFramework ZooKeeper client
     * @param acls ACLs (can be null)
     * @throws Exception
     */
    public void create(CuratorFramework curatorFramework, List<ACL> acls) throws Exception {
        // The ephemeral node goes away when this client's session ends. ZooKeeper rejects the
        // create if the node already exists, and the timestamp step is then skipped. Null ACLs
        // give the client's default ACLs.
        curatorFramework.create().creatingParentsIfNeeded().withMode(CreateMode.EPHEMERAL).withACL(acls)
                .forPath(m_nodePath, NodeState.CONNECTED.toString().getBytes());
        // An existing timestamp is kept across reconnects and is only created once, at 0. The
        // given ACLs are then set on it, new or not. ACL failures on it are logged and do not fail
        // create, since the ephemeral node is already written.
        if (curatorFramework.checkExists().forPath(m_timestampPath) == null)
            createTimestamp(curatorFramework, 0);
        if (acls != null) {
            try {
                curatorFramework.setACL().withACL(acls).forPath(m_timestampPath);
            } catch (Exception ex) {
                s_logger.warn("Exception setting ACLs on " + m_timestampPath, ex);
            }
        }
    }

    public void createTimestamp(CuratorFramework client, long timestamp) throws Exception {
        // Stored as the 8-byte big-endian form of the long. getTimestamp decodes it with
        // Longs.fromByteArray, so both sides must keep this encoding.
        client.create().creatingParentsIfNeeded().withMode(CreateMode.PERSISTENT)
                .forPath(m_timestampPath, Longs.toByteArray(timestamp));
    }

    /**
     * Deletes ephemeral node
     *
     * @param curatorFramework ZooKeeper client
     * @throws Exception
     */
    public void delete(CuratorFramework curatorFramework) throws Exception {
        try {
            curatorFramework.delete().forPath(m_nodePath);
        } catch (KeeperException.NoNodeException ex) {
            // ignore
        }
        // Clears the write cache, so the next setState writes even a state equal to the one before
        // deletion.
        m_lastStateWritten = null;
    }

    /**
     * Checks whether this worker's node exists (implies that the worker is connected)
     *
     * @param curatorFramework ZooKeeper client
     * @return true if the node exists, false otherwise
     * @throws Exception
     */
    public boolean checkExists(CuratorFramework curatorFramework) throws Exception {
        return curatorFramework.checkExists().forPath(m_nodePath) != null;
    }

    /**
     * Gets current state of the worker
     *
     * @param curatorFramework ZooKeeper client
     * @return state of the worker
     * @throws Exception
     */
    public NodeState getState(CuratorFramework curatorFramework) throws Exception {
        try {
            byte[] rawData = curatorFramework.getData().forPath(m_nodePath);
            if (rawData != null)
                return NodeState.valueOf(new String(rawData));
        } catch (KeeperException.NoNodeException ignored) {
            // ignore
        } catch (KeeperException.NoAuthException ignored) {
            // treated as disconnected
        }
        return NodeState.DISCONNECTED;
    }

    /**
     * Sets new state of this worker. New state is written (and new state is sent to all listeners)
     * only if the new state is different from the state that was written previously.
     *
     * @param curatorFramework ZooKeeper client
     * @param state new state to be set
     * @throws Exception
     */
    public void setState(CuratorFramework curatorFramework, NodeState state) throws Exception {
        // Only writes made through this instance are remembered. create writes CONNECTED without
        // updating the cache, and changes by other clients are not seen. If setData throws, the
        // cache is left unchanged, so the write is retried next call.
        if (state != m_lastStateWritten) {
            curatorFramework.setData().forPath(m_nodePath, state.toString().getBytes());
            m_lastStateWritten = state;
        }
    }

    /**
     * Sets new state of this worker and updates timestamp. New state is written (and new state
     * is sent to all listeners) only if the new state is different from the state that was written
     * previously. Timestamp should be the UTC time in milliseconds.
     *
     * @param curatorFramework ZooKeeper client
     * @param state new state to be set
     * @param timestamp timestamp to be set in UTC milliseconds
     * @throws Exception
     */
    public void setState(CuratorFramework curatorFramework, NodeState state, long timestamp)
            throws Exception {
        if (state != m_lastStateWritten) {
            curatorFramework.setData().forPath(m_nodePath, state.toString().getBytes());
            m_lastStateWritten = state;
        }
        // The timestamp is written on every call, even when the state write was skipped. This
        // throws if the timestamp node does not exist.
        curatorFramework.setData().forPath(m_timestampPath, Longs.toByteArray(timestamp));
    }

    /**
     * Reads timestamp of this worker node (the timestamp is part of the state)
     *
     * @param curatorFramework ZooKeeper client
     * @return timestamp in milliseconds, 0 if there is none
     * @throws Exception
     */
    public long getTimestamp(CuratorFramework curatorFramework) throws Exception {
        try {
            byte[] rawData = curatorFramework.getData().forPath(m_timestampPath);
            if (rawData == null) {
                return 0;
            }
            return Longs.fromByteArray(rawData);
        } catch (KeeperException.NoNodeException ignored) {
            // a missing timestamp node counts as timestamp 0
        }
        return 0;
    }

    public String getName() {
        return m_name;
    }

    public int getPort() {
        return m_port;
    }

    @Override
    public String toString() {
        return String.format("%s:%d", m_name, m_port);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof WorkerNode))
            return false;
        WorkerNode otherNode = (WorkerNode)o;
        return getName().equalsIgnoreCase(otherNode.getName()) && getPort() == otherNode.getPort();
    }

    @Override
    public int hashCode() {
        int result = 17;
        // Lower-cased, as equals matches names case-insensitively.
        result = 31 * result + getName().toLowerCase(Locale.ROOT).hashCode();
        result = 31 * result + getPort();
        return result;
    }

    /**
     * Creates a new WorkerNode from the ephemeral node path
     *
     * @param nodePath ephemeral node path of the worker
     * @return constructed WorkerNode object (this does not mean that the ephemeral node still lives)
     */
    public static WorkerNode fromPath(String nodePath) {
        // A path with no '/' is used whole. Splitting at the last ':' keeps any earlier colons in
        // the name. For example, "/postgres/db1:5432" gives "db1" and 5432. A non-numeric port
        // throws NumberFormatException.
        String lastNodeName = nodePath.substring(nodePath.lastIndexOf('/') + 1);
        int portSep = lastNodeName.lastIndexOf(':');
        if (portSep < 0)
            return null;
        String name = lastNodeName.substring(0, portSep);
        int port = Integer.parseInt(lastNodeName.substring(portSep + 1));
        return new WorkerNode(nodePath, name, port);
    }

    /**
     * <p>Finds the best worker with a minimal allowed state that is the most up to date</p>
     *
     * <p>The algorithm is as follows:
     * <ol>
     * <li>Find all workers with a state greater than or equal to the specified minimal state</li>
     * <li>Sort the candidates by their timestamps</li>
     * <li>If there is no preferred master provided, return the candidate with a maximal
     * timestamp</li>
     * <li>If the preferred master is provided and the difference between the maximal timestamp
     * and its timestamp is less than the holdoff window, return the preferred master.</li>
     * <li>Return the candidate with a maximum timestamp</li>
     * </ol>
     * </p>
     *
     * @param curatorFramework ZooKeeper client
     * @param minAllowedState minimal allowed state for a worker
     * @param preferredMaster preferred worker (typically current master)
     * @param maxHoldoffWindow holdoff interval in milliseconds
     * @param nodeNames names of the nodes to consider (null for all)
     * @return the most up-to-date worker
     * @throws Exception
     */
    public static WorkerNode mostUpToDate(CuratorFramework curatorFramework, NodeState minAllowedState,
                                          String preferredMaster, long maxHoldoffWindow,
                                          Collection<String> nodeNames)
            throws Exception {
        // No last master, zero uncertainty and milliseconds, so timestamps are compared
        // unconverted.
        return mostUpToDate(curatorFramework, minAllowedState, preferredMaster, maxHoldoffWindow,
                nodeNames, null, 0, TimeUnit.MILLISECONDS);
    }

    /**
     * <p>Finds the best worker with a minimal allowed state that is the most up to date</p>
     *
     * <p>The algorithm is as follows:
     * <ol>
     * <li>Find all workers with a state greater than or equal to the specified minimal state</li>
     * <li>Sort the candidates by their timestamps</li>
     * <li>If there is no preferred master provided, return the candidate with a maximal
     * timestamp</li>
     * <li>If the preferred master is provided and the difference between the maximal timestamp
     * and its timestamp is less than the holdoff window, return the preferred master.</li>
     * <li>Return the candidate with a maximum timestamp</li>
     * </ol>
     * </p>
     *
     * @param curatorFramework ZooKeeper client
     * @param minAllowedState minimal allowed state for a worker
     * @param preferredMaster preferred worker (typically current master)
     * @param maxHoldoffWindow holdoff interval in milliseconds
     * @param nodeNames names of the nodes to consider (null for all)
     * @param lastMaster last known master
     * @param lastMasterUncertainty last known master uncertainty period in milliseconds
     * @param timeUnit time unit in which the timestamps are compared
     * @return the most up-to-date worker
     * @throws Exception
     */
    public static WorkerNode mostUpToDate(CuratorFramework curatorFramework, NodeState minAllowedState,
                                          String preferredMaster, long maxHoldoffWindow,
                                          Collection<String> nodeNames,
                                          String lastMaster, long lastMasterUncertainty,
                                          TimeUnit timeUnit)
            throws Exception {
        s_logger.info("Choosing the most up-to-date node...");
        // Throws if /postgres itself does not exist.
        List<String> children = curatorFramework.getChildren().forPath("/postgres");
        if (children == null || children.isEmpty()) {
            s_logger.info("No Postgres nodes");
            return null;
        }
        Map<Long, List<WorkerNode>> nodesByTimestamp = new HashMap<>();
        // Stays 0 when the preferred master is not among the candidates.
        long preferredMasterTimestamp = 0;
        for (String childName : children) {
            WorkerNode wn = WorkerNode.fromPath(String.format("%s/%s", "/postgres", childName));
            if (wn == null) {
                // children whose names carry no port, such as the timestamps node,
                // give no WorkerNode, so we skip those here
                continue;
            }
            // Enum compareTo follows declaration order, so "at least minAllowedState" means
            // declared at or after it.
            if (wn.getState(curatorFramework).compareTo(minAllowedState) >= 0 &&
                    (nodeNames == null || nodeNames.contains(wn.getName()))) {
                // convert truncates. With SECONDS, 12_345 ms and 12_999 ms both become 12 and land
                // in the same group, so coarser units produce more ties.
                Long nodeTimestamp = timeUnit.convert(wn.getTimestamp(curatorFramework), TimeUnit.MILLISECONDS);
                List<WorkerNode> nodesWithThisTimestamp;
                if (nodesByTimestamp.containsKey(nodeTimestamp))
                    nodesWithThisTimestamp = nodesByTimestamp.get(nodeTimestamp);
                else {
                    nodesWithThisTimestamp = new ArrayList<>();
                    nodesByTimestamp.put(nodeTimestamp, nodesWithThisTimestamp);
                }
                nodesWithThisTimestamp.add(wn);
                if (wn.getName().equalsIgnoreCase(preferredMaster))
                    preferredMasterTimestamp = nodeTimestamp;
            }
        }
        if (nodesByTimestamp.size() == 0) {
            s_logger.info("No available Postgres nodes");
            return null;
        }
        // A lone candidate is returned at once, bypassing the preferred and last master rules.
        if (nodesByTimestamp.size() == 1 && nodesByTimestamp.values().iterator().next().size() == 1) {
            s_logger.info("Only one Postgres node is available");
            return nodesByTimestamp.values().iterator().next().get(0);
        }
        List<Long> availableTimestamps = new ArrayList<>(nodesByTimestamp.keySet());
        // Descending order, so index 0 is the newest timestamp.
        Collections.sort(availableTimestamps, Collections.reverseOrder());

        if (s_logger.isInfoEnabled()) {
            s_logger.info("Available nodes are:");
            for (Long nodeWALTimestampMillis : availableTimestamps) {
                List<WorkerNode> curNodes = nodesByTimestamp.get(nodeWALTimestampMillis);
                for (WorkerNode curNode : curNodes) {
                    s_logger.info(String.format("Node %s with timestamp %s",
                            curNode.getName(), nodeWALTimestampMillis.toString()));
                }
            }
        }

        // Among ties at the newest timestamp, the first node in the order returned by getChildren
        // wins.
        WorkerNode bestNode = nodesByTimestamp.get(availableTimestamps.get(0)).get(0);
        s_logger.info(String.format("Current best node is %s with timestamp %s", bestNode.getName(),
                availableTimestamps.get(0).toString()));

        // if the preferred master is set, then it wins over the one with the best timestamp
        // as long as it is within the holdoff window
        if (!Strings.isNullOrEmpty(preferredMaster)) {
            // Comparisons here are in timeUnit, not milliseconds.
            long bestTimestamp = availableTimestamps.get(0);
            // if the difference between the preferred master timestamp and the best timestamp
            // is less than the hold off window, then the preferred master is used
            long holdoffWindow = timeUnit.convert(maxHoldoffWindow, TimeUnit.MILLISECONDS);
            // Strict comparison. With best 10_000, preferred 9_500 and a window of 1_000, the gap
            // of 500 lets the preferred master win. A gap of exactly 1_000 does not.
            if (bestTimestamp - preferredMasterTimestamp < holdoffWindow) {
                List<WorkerNode> sortedCandidates = nodesByTimestamp.get(preferredMasterTimestamp);
                for (WorkerNode node : sortedCandidates) {
                    if (node.getName().equalsIgnoreCase(preferredMaster)) {
                        bestNode = node;
                        s_logger.info(String.format("Found a better node %s (preferred)",
                                bestNode.getName()));
                        break;
                    }
                }
            }
        } else if (!Strings.isNullOrEmpty(lastMaster)) {
            long bestTimestamp = availableTimestamps.get(0);
            // With best 10_000 and an uncertainty of 2_000, any node at 8_000 or later counts.
            long minUncertainTimestamp =
                    bestTimestamp - timeUnit.convert(lastMasterUncertainty, TimeUnit.MILLISECONDS);
            for (Map.Entry<Long, List<WorkerNode>> entry : nodesByTimestamp.entrySet()) {
                if (entry.getKey() >= minUncertainTimestamp) {
                    for (WorkerNode node : entry.getValue()) {
                        if (node.getName().equalsIgnoreCase(lastMaster)) {
                            bestNode = node;
                            s_logger.info(String.format(
                                    "Found a better node %s (previous master)", bestNode.getName()));
                            // This break only leaves the inner loop. The scan goes on over the
                            // remaining timestamps in HashMap order.
                            break;
                        }
                    }
                }
            }
        } else
            s_logger.info("Preferred master is not set, using the best timestamp");

        return bestNode;
    }

    /**
     * Reads all child nodes of /postgres and converts to WorkerNode
     * objects. Any non-null objects are placed into the set that is returned.
     *
     * @param curatorFramework - zookeeper client
     * @return - set of all direct children that could be converted to a worker node
     * @throws Exception
     */
    public static Set<WorkerNode> getAll(CuratorFramework curatorFramework) throws Exception {
        // Duplicates collapse through equals and hashCode, which match names case-insensitively.
        Set<WorkerNode> results = new HashSet<>();
        List<String> children = curatorFramework.getChildren().forPath("/postgres");
        if (children == null || children.isEmpty()) {
            return results;
        }
        for (String childName : children) {
            WorkerNode wn = WorkerNode.fromPath(String.format("%s/%s", "/postgres", childName));
            if (wn != null) {
                results.add(wn);
            }
        }
        return results;
    }

    /**
     * Runs given runnable when the state node of this worker changes to the expected state.
     * The listener is removed after it is first triggered, or after the given timeout,
     * whichever comes first.
     *
     * Might be used to detect when certain state is set (e.g. inconsistent).
     *
     * Please be mindful of calls that require external resources such as a database connection
     * in your runnables. In example, if your runnable acquires a connection from a pool,
     * but doesn't release it, then this listener can potentially use up all of them.
     *
     * Also note that due to the way setData and watchers work, intermediate states may be
     * missed if the state changes quickly, since the state is read only when the watcher fires.
     *
     * @param curatorFramework Zookeeper client
     * @param runnable Code to run when the expected state is set
     * @param expectedState State triggering the given runnable
     * @param timeout Listener removal timeout
     * @param timeUnit Units of timeout parameter
     */
    public void triggerWhenStatusChanges(
            final CuratorFramework curatorFramework,
            final Runnable runnable,
            final NodeState expectedState,
            final long timeout,
            final TimeUnit timeUnit) throws Exception {
        // A fresh cache per call, so removeListener affects only this trigger.
        final NodeCache nodeCache = new NodeCache(curatorFramework, this.m_nodePath);
        final NodeCacheListener nodeCacheListener = new NodeCacheListener() {
            @Override
            public void nodeChanged() throws Exception {
                // A client that is no longer started ends the trigger without running the
                // runnable.
                if (curatorFramework.getState() != CuratorFrameworkState.STARTED) {
                    removeListener(nodeCache);
                    return;
                }
                // Reads the current state rather than the change event. Deletion reads as
                // DISCONNECTED, so a DISCONNECTED trigger fires when the node is removed.
                NodeState currentState = getState(curatorFramework);
                if (currentState == expectedState) {
                    s_logger.debug(String.format("Node %s:%d changed to expected trigger state: %s",
                            m_name, m_port, expectedState));
                    // The listener is removed before running, so later changes do not rerun the
                    // runnable. The runnable executes on the cache's event thread.
                    removeListener(nodeCache);
                    runnable.run();
                }
            }
        };

        nodeCache.getListenable().addListener(nodeCacheListener);
        // The listener is added before start, so it is in place before the cache's first read.
        nodeCache.start();

        // Each call owns one thread. It lives until the timeout elapses, even if the trigger fired
        // earlier.
        final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

        // Removal runs at the timeout regardless of whether the trigger has already fired.
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    s_logger.info("Scheduled listener removal executing");
                    // Removes the node cache listener
                    removeListener(nodeCache);
                } catch (IOException ignored) {
                } finally {
                    // And finally ensure the single thread created for the scheduler is shutdown
                    scheduler.shutdown();
                }
            }
        }, timeout, timeUnit);
    }

    /**
     * The default timeout is 60_000 ms.
     */
    public void triggerWhenStatusChanges(
            final CuratorFramework curatorFramework,
            final Runnable runnable,
            final NodeState expectedState) throws Exception {
        // Default timeout of 60 seconds
        this.triggerWhenStatusChanges(curatorFramework, runnable, expectedState,
                60 * 1000L, TimeUnit.MILLISECONDS);
    }

    private void removeListener(NodeCache nodeCache) throws IOException {
        // the cached data is null once the node is gone, so log the watched path itself
        s_logger.info(String.format("Removing listener for node %s",
                m_nodePath));
        // Clears every listener on the cache. Only this trigger's listener is registered on it.
        nodeCache.getListenable().clear();
        nodeCache.close();
    }
}
