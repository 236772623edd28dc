/*
 * Drives a local PostgreSQL process through an IPostgresRunner, making it master or slave
 * according to the value ZooKeeper holds at /postgres/master. run() opens a Curator connection,
 * registers this worker's node, waits out old sessions on every run after the first, and then
 * watches the master value with a NodeCache whose listener feeds processMasterValue. Once a role
 * is started, a heartbeat task copies the runner's heartbeat timestamp into the worker node and
 * restarts everything if that timestamp goes stale. restart() stops Postgres, drops the connection
 * and reschedules run() on the one-thread executor that also runs heartbeats and delayed master
 * checks; close() sets the stop flag that ends this loop.
 */
package com.elverel.cluster.postgres;

import com.elverel.cluster.controller.ZKConnectionBuilder;
import com.elverel.cluster.util.ConfigUtils;
import com.elverel.core.configuration.IApp;

import java.util.Collection;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.IOUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.NodeCache;
import org.apache.curator.framework.recipes.cache.NodeCacheListener;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.curator.utils.EnsurePath;
import org.apache.log4j.Logger;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Controls a local PostgreSQL instance, making it either a master or a slave as appropriate for the cluster.
 *
 *
 * It is started as a background thread that manages Postgres
 * in the background.
 *
 */
public class PostgresManager implements Runnable, AutoCloseable {

    /**
     * Parent path: registerWorkerNode makes sure it exists, and run() watches its "/master" child.
     */
    public static final String ZK_POSTGRES                  = "/postgres";
    /**
     * Persistent node that is read and written only through the static helpers below.
     */
    public static final String ZK_POSTGRES_LAST_MASTER      = ZK_POSTGRES + "/lastMaster";

    private static Logger s_logger = Logger.getLogger(PostgresManager.class);

    private static enum PostgresRole { MASTER, SLAVE };

    /**
     * Null means no Postgres role is running. It is set only after the runner call returns and
     * cleared by stop(); the connection listener and processMasterValue both branch on null.
     */
    private PostgresRole m_currentRole;

    private final Collection<String> m_allPostgresNodes;
    private final String m_thisNode;
    private final int m_thisPort;
    /**
     * Staleness limit in ms for the heartbeat timestamp while master; the six-argument constructor
     * passes 60000.
     */
    private final long m_connectionTimeout;
    /**
     * Milliseconds that run() sleeps before watching the master value, on every run after the
     * first.
     */
    private final int m_leaderTimeout;
    /**
     * Session timeout from the connection builder; twice this value is the staleness limit while
     * slave.
     */
    private final int m_postgresTimeout;
    /**
     * Integer division of the session timeout, e.g. 30000 ms gives 2000 ms between heartbeat runs;
     * it also bounds the waits in close() and stopHeartbeatPropagationTask.
     */
    private final long m_heartbeatPeriod;

    private final IPostgresRunner m_postgresRunner;
    private final ZKConnectionBuilder m_zkConnBuilder;
    private CuratorFramework m_client;
    private NodeCache m_nodeCache;

    /**
     * Wall-clock ms of the last successful heartbeat write to ZooKeeper, or of the start of the
     * current heartbeat task.
     */
    private long m_lastNodeUpdate = 0;
    /**
     * Start of the current heartbeat task; the grace period for a missing runner timestamp counts
     * from here.
     */
    private long m_startedHeartbeatCheck = 0;
    /**
     * Guards m_client and m_nodeCache across disconnect, getSessionTimeout and
     * RunProcessMasterValue.call.
     */
    private final Object m_asyncLock = new Object();

    /**
     * One thread runs rescheduled run() calls, delayed master checks and heartbeat ticks, so these
     * never overlap one another.
     */
    private ScheduledExecutorService m_executor = null;
    private ScheduledFuture<?> m_heartbeatTask;

    /**
     * Set only by close(); run, the sleep loop, processMasterValue and restart all check it.
     */
    private AtomicBoolean m_stopRequested = new AtomicBoolean(false);

    /**
     * Cleared by the first run(); every later run() is a restart and sleeps first.
     */
    private boolean m_firstRun = true;
    /**
     * True once this run has waited out the leader timeout or has deferred one slave decision;
     * slave start is allowed only when it is set.
     */
    private boolean m_didSleep = false;

    @Autowired
    public PostgresManager(IApp app, ZKConnectionBuilder zkConnBuilder, IPostgresRunner runner) {
        // Reads hosts, worker id, port and leader timeout from configuration, and keeps the 60000
        // ms connection-timeout default of the next constructor.
        this(
            ConfigUtils.getAllDBHosts(app),
            ConfigUtils.getThisWorkerId(app),
            ConfigUtils.getThisWorkerPgsqlPort(app),
            ConfigUtils.getLeaderTimeout(app),
            zkConnBuilder,
            runner);
    }

    public PostgresManager(Collection<String> allPostgresNodes,
                           String node,
                           int port,
                           int leaderTimeout,
                           ZKConnectionBuilder zkConnBuilder,
                           IPostgresRunner runner) {
        this(allPostgresNodes, node, port, 60000L, leaderTimeout, zkConnBuilder, runner);
    }

    /**
     * Create an instance of PostgresManager if this is a PostgreSQL worker node
     */
    public static PostgresManager create(IApp app, ZKConnectionBuilder zkConnBuilder, IPostgresRunner runner) {
        // Callers get null for non-worker profiles and must check for it.
        if (ConfigUtils.isPostgresWorker(app)) {
            return new PostgresManager(app, zkConnBuilder, runner);
        }
        else {
            // Not a Postgres worker node, don't create a PostgresManager for this profile
            return null;
        }
    }

    public PostgresManager(Collection<String> allPostgresNodes,
                           String node,
                           int port,
                           long connectionTimeout,
                           int leaderTimeout,
                           ZKConnectionBuilder zkConnBuilder,
                           IPostgresRunner runner) {
        m_zkConnBuilder = zkConnBuilder;
        m_postgresRunner = runner;
        m_allPostgresNodes = allPostgresNodes;
        m_thisNode = node;
        m_thisPort = port;
        m_connectionTimeout = connectionTimeout;
        m_leaderTimeout = leaderTimeout;
        m_postgresTimeout = zkConnBuilder.getSessionTimeout();
        m_heartbeatPeriod = m_postgresTimeout / 15;

        // Created here and shut down only by close().
        m_executor = Executors.newSingleThreadScheduledExecutor();
    }

    @Override
    public void run() {
        // A close() before the first start leaves the manager idle.
        if (m_stopRequested.get()) {
            return;
        }
        s_logger.info(String.format("Starting PostgresManager for worker node \"%s\"", m_thisNode));

        // Open the ZooKeeper connection
        m_client = m_zkConnBuilder.openConnection();
        // Make sure that if we lose our Zookeeper while no role is active, that we restart
        m_client.getConnectionStateListenable().addListener(new ConnectionStateListener() {
            @Override
            public void stateChanged(CuratorFramework client, ConnectionState newState) {
                if (m_currentRole == null && (newState == ConnectionState.SUSPENDED || newState == ConnectionState.LOST)) {
                    s_logger.error("ZooKeeper connection loss when the heartbeat is not running. Restarting...");
                    restart();
                }
            }
        });

        if (!registerWorkerNode()) {
            s_logger.error("Couldn't register this worker node with PostgresController. Restarting...");
            // restart() reschedules run() after one second.
            restart();
            return;
        }

        // Example: a leader timeout of 30000 ms gives 30 one-second sleeps, with the stop flag
        // checked after each; 30500 ms gives 31.
        m_didSleep = false;
        if (!m_firstRun) {
            int totalSleep = 0;
            int sleepInterval = 1000; // in ms
            try {
                // the sleep duration is long enough for all the past connections in ZooKeeper to expire
                long timeout = m_leaderTimeout;
                while (totalSleep < timeout) {
                    Thread.sleep(sleepInterval);
                    totalSleep += sleepInterval;
                    if (m_stopRequested.get()) {
                        // A stop request reuses the interrupt path, which cleans up and returns
                        // without rescheduling.
                        throw new InterruptedException("Stop requested");
                    }
                }
                m_didSleep = true;
            }
            catch (InterruptedException e) {
                s_logger.warn("Exception while waiting for the sessions to expire", e);
                try {
                    cleanup();
                }
                catch (Exception e1) {
                    s_logger.warn("Exception while cleaning up", e1);
                }
                return;
            }
        }
        else {
            // The first run skips the sleep, so m_didSleep stays false and processMasterValue
            // defers one slave decision instead.
            m_firstRun = false;
        }

        try {
            // Listen for the current master node value
            m_nodeCache = new NodeCache(m_client, ZK_POSTGRES + "/master");
            NodeCacheListener listener = new RunProcessMasterValue();
            s_logger.info("Adding a listener for master node to be selected");
            m_nodeCache.getListenable().addListener(listener);
            m_nodeCache.start(true);
            listener.nodeChanged();
        }
        catch (Exception e) {
            s_logger.fatal("Cannot set up master node listener", e);
            // Any failure in setting up the watch leads to a full cleanup and a retry.
            restart();
        }
    }

    // compute upper bound on how long we should wait for zookeeper default is 40000 ms
    private long getSessionTimeout() {
        // Returns the session timeout negotiated by the connected client; when it is not connected
        // or the call throws, it falls back to 40000 ms. Used as the delay for rechecking a stale
        // master value and as the grace period for failed ZooKeeper writes.
        synchronized(m_asyncLock) {
            try
            {
                if ((m_client != null) && m_client.getZookeeperClient().isConnected())
                {
                    long rval = m_client.getZookeeperClient().getZooKeeper().getSessionTimeout();
                    s_logger.debug("Negotiated session timeout is " + rval + " ms");
                    return rval;
                }
                else
                {
                    s_logger.debug("ZK client is not connected, so cannot get negotiated session timeout");
                }
            }
            catch(Exception ex)
            {
                s_logger.debug("Exception getting negotiated session timeout", ex);
            }
        }
        long rval = 40000L;
        s_logger.debug("Requested session timeout (static from config) is " + rval + " ms");
        return rval;
    }


    private boolean registerWorkerNode() {
        try {
            // Creates the parent path first so that the worker node can be created under it.
            EnsurePath p = new EnsurePath(ZK_POSTGRES);
            p.ensure(m_client.getZookeeperClient());
            // Try to create the worker node
            WorkerNode node = new WorkerNode(m_thisNode, m_thisPort);
            // A node left by an earlier session is removed so that create can succeed; if it
            // vanishes first, that is logged and ignored.
            if (node.checkExists(m_client)) {
                try {
                    s_logger.warn(String.format("Deleting stale worker node \"%s\"", node.getName()));
                    node.delete(m_client);
                }
                catch (Exception e) {
                    s_logger.warn("Worker node disappeared before it could be deleted");
                }
            }
            s_logger.info(String.format("Creating worker node \"%s\" as \"%s\"", node.getName(), NodeState.CONNECTED));
            // Returns true only when this create succeeds; every exception yields false.
            node.create(m_client, m_zkConnBuilder.getACLProvider().getDefaultAcl());
            return true;
        }
        catch (KeeperException.NoAuthException e) {
            s_logger.error(String.format("Cannot access the node: \"%s\". Another worker node may exist. Uninstall Tableau Server from any old worker nodes you are not including in the installation.", e.getPath()));
        }
        catch (Exception e) {
            s_logger.error(String.format("Cannot register worker node \"%s\"", m_thisNode), e);
        }
        return false;
    }

    @Override
    public void close() throws Exception {
        s_logger.info("PostgresManager close");
        // Set first so that restart() no longer reschedules and callbacks ignore new master
        // values.
        m_stopRequested.set(true);
        cleanup();
        m_executor.shutdown();
        // Waits up to one heartbeat period for any queued or running task to finish.
        m_executor.awaitTermination(m_heartbeatPeriod, TimeUnit.MILLISECONDS);
    }

    private void cleanup() {
        s_logger.info("PostgresManager cleanup");
        try {
            // The finally block disconnects even if stopping Postgres throws; that exception still
            // reaches the caller.
            stop();
        }
        finally {
            disconnect();
        }
    }

    private void disconnect() {
        synchronized(m_asyncLock) {
            s_logger.info("PostgresManager disconnect");
            // Under the lock, so RunProcessMasterValue sees either a live cache or null, never a
            // closed one in use.
            IOUtils.closeQuietly(m_nodeCache);
            m_nodeCache = null;
            IOUtils.closeQuietly(m_client);
            m_client = null;
        }
    }

    // parse the value of the master node in ZK and process it
    private void processMasterValue(ChildData data) throws Exception {
        MasterNodeValue masterNode = null;

        // A missing node or a node with no data becomes a null value, handled like an unset
        // master.
        if (data != null && data.getData() != null) {
            masterNode = MasterNodeValue.valueOf(data.getData());
        }
        processMasterValue(masterNode);
    }

    private void processMasterValue(MasterNodeValue masterValue) throws Exception {
        // Values that arrive after close() are ignored, so no role is started during shutdown.
        if (m_stopRequested.get()) {
            s_logger.debug(String.format("Ignoring new master node value %s after stop requested", masterValue));
            return;
        }
        if (masterValue != null) {
            s_logger.info(String.format("Processing new master node value: \"%s\"", masterValue));
        }

        boolean recognizedNode = false;
        // Only hosts in the configured list count; the port is not checked here.
        if (masterValue != null && m_allPostgresNodes.contains(masterValue.getHost())) {
            recognizedNode = true;
        }

        try {
            // This node is named master and does not yet run as master: with no role it starts
            // fresh, as slave it fails over.
            if (masterValue != null && masterValue.equalsHostPort(m_thisNode, m_thisPort) && (m_currentRole != PostgresRole.MASTER)) {
                // Process this node becoming master
                if (m_currentRole == null) {
                    // This is a genuine startup
                    s_logger.info("Starting Postgres on the current node as master");
                    startMaster();
                }
                else {
                    // Process this node failing over to master
                    s_logger.info("Failing over Postgres on this node to become master");
                    failover();
                }
            }
            else if (masterValue != null && !masterValue.equalsHostPort(m_thisNode, m_thisPort) && recognizedNode) {
                // Process this node becoming slave
                if (m_didSleep) {
                    s_logger.info("Starting Postgres on this node as slave");

                    // A running master is stopped before it can follow another node.
                    if ( (m_currentRole != null) && (m_currentRole != PostgresRole.SLAVE) ) {
                        stop();
                    }
                    // Only follow a master that reports itself as available
                    if (masterValue.getState() == NodeState.AVAILABLE && m_currentRole != PostgresRole.SLAVE) {
                        startSlave(masterValue);
                    }
                }
                else {
                    long timeout = getSessionTimeout();
                    s_logger.info(String.format(
                        "Potentially stale Master value indicates that this node should be a slave. " +
                        "Scheduling a check again in %d milliseconds", timeout));
                    m_didSleep = true;
                    m_executor.schedule(new RunProcessMasterValue(), timeout, TimeUnit.MILLISECONDS);
                }
            }
            else if (masterValue != null && !recognizedNode) {
                s_logger.info(String.format(
                    "Master node value %s is not one of the %d configured Postgres nodes. " +
                    "Assuming it is stale and ignoring.",
                    masterValue, m_allPostgresNodes.size()));
            }
            else if (masterValue == null && m_currentRole != null) {
                s_logger.info("No master value is set. Waiting...");
            }
        }
        catch (Exception e) {
            // Any runner or ZooKeeper failure marks this worker FAILED when possible, then
            // restarts the whole cycle.
            s_logger.error(String.format("Failed to change the state of this node to %s", m_currentRole), e);
            try {
                new WorkerNode(m_thisNode, m_thisPort).setState(m_client, NodeState.FAILED);
            }
            catch (Exception e1) {
                s_logger.warn("Failed to change the node state to FAILED", e1);
            }
            restart();
        }
    }

    private void startMaster() {
        // The old heartbeat stops, and marks the worker CONNECTED, before the runner acts; the
        // role is set only after the runner returns, so the new heartbeat task picks the master
        // staleness limit.
        stopHeartbeatPropagationTask();
        m_postgresRunner.startMaster();
        m_currentRole = PostgresRole.MASTER;
        startHeartbeatPropagationTask();
    }

    private void startSlave(MasterNodeValue master) {
        stopHeartbeatPropagationTask();
        // Streams from the master's host and port.
        m_postgresRunner.startSlave(master.getHost(), master.getPort());
        m_currentRole = PostgresRole.SLAVE;
        startHeartbeatPropagationTask();
    }

    private void stop() {
        s_logger.info("PostgresManager stop");
        stopHeartbeatPropagationTask();
        m_postgresRunner.stop();
        // Clearing the role makes the next master value count as a fresh startup.
        m_currentRole = null;
    }

    private void failover() {
        stopHeartbeatPropagationTask();
        // Promotes the running slave in place rather than restarting Postgres.
        m_postgresRunner.failover();
        m_currentRole = PostgresRole.MASTER;
        startHeartbeatPropagationTask();
    }

    /**
     * Returns only the host, dropping the port, or null when no master value is set.
     */
    public static String getMasterNodeString(CuratorFramework client) throws Exception {
        MasterNodeValue value = MasterNodeValue.getMasterNodeValue(client);
        if ( value != null ) {
            return value.getHost();
        }
        return null;
    }

    // get the value of the last master node in ZK
    public static String getLastMasterNodeString(CuratorFramework client) throws Exception {
        try {
            // The bytes are decoded with the platform default charset; a missing node gives null.
            byte[] data = client.getData().forPath(ZK_POSTGRES_LAST_MASTER);
            return new String(data);
        }
        catch (KeeperException.NoNodeException e) {
            return null;
        }
    }

    // set the value of the last master node in ZK
    public static void setLastMasterNodeValue(CuratorFramework client, String nodeValue) throws Exception {
        createOrSetNodeValue(client, ZK_POSTGRES_LAST_MASTER, CreateMode.PERSISTENT, nodeValue);
    }

    private static void createOrSetNodeValue(CuratorFramework client, String node, CreateMode createMode, String nodeValue) throws Exception {
        // Updates the data when the node exists, else creates it with the given mode; values are
        // encoded with the platform default charset.
        if (client.checkExists().forPath(node) != null) {
            client.setData().forPath(node, nodeValue.getBytes());
        }
        else {
            client.create().withMode(createMode).forPath(node, nodeValue.getBytes());
        }
    }

    //Heart of the health monitor
    // Schedules a runnable that propagates the heart beat from the postgres instance to this worker node in ZK
    private void startHeartbeatPropagationTask() {
        s_logger.info("Start heartbeat task...");
        final WorkerNode thisWorker = new WorkerNode(m_thisNode, m_thisPort);
        // Max time we wait before assuming that a postgres action failed
        final long maxBehind = (m_currentRole == PostgresRole.MASTER) ? m_connectionTimeout : 2 * m_postgresTimeout;
        // Read once per task start, so a later change in the negotiated timeout is not seen until
        // the next role change.
        final long maxBehindZK = getSessionTimeout();
        // Gives the grace periods for a missing heartbeat timestamp and for failed node writes
        // their starting point.
        m_startedHeartbeatCheck = (new Date()).getTime();
        m_lastNodeUpdate = m_startedHeartbeatCheck;
        // The first tick runs at once, then one heartbeat period after each tick ends. Exceptions
        // are caught inside, because an uncaught throw would stop further runs of a periodic task.
        m_heartbeatTask = m_executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    updateWorkerHeartbeat(thisWorker, m_postgresRunner.getHeartbeatTimestamp(), m_postgresRunner.getLastReadTimestamp(), maxBehind, maxBehindZK);
                }
                catch (Exception e) {
                    s_logger.error(String.format("Error while updating heartbeat information for worker %s:%d", m_thisNode, m_thisPort), e);
                }
            }
        }, 0, m_heartbeatPeriod, TimeUnit.MILLISECONDS);
    }

    // stops the heartbeat task and marks this worker as CONNECTED
    private void stopHeartbeatPropagationTask() {
        s_logger.info("Stop heartbeat task...");

        // Without a running task no CONNECTED state is written either.
        if (m_heartbeatTask == null) {
            return;
        }
        // cancel(false) lets a tick in progress finish; the bounded get waits for it, and any
        // exception, including cancellation or timeout, is ignored.
        m_heartbeatTask.cancel(false);
        try {
            m_heartbeatTask.get(m_heartbeatPeriod, TimeUnit.MILLISECONDS);
        }
        catch (Exception e) {
            // Ignore
        }
        m_heartbeatTask = null;

        // After the worker is shut down, we set the state to CONNECTED
        try {
            WorkerNode thisWorker = new WorkerNode(m_thisNode, m_thisPort);
            // Uses the current client; if it is already null, the resulting exception is only
            // logged.
            thisWorker.setState(m_client, NodeState.CONNECTED);
        }
        catch (Exception e) {
            s_logger.error(String.format("Error while updating the state information for worker %s:%d", m_thisNode, m_thisPort), e);
        }
    }

    // check that we have heart beat and that we havn't timed-out
    private void updateWorkerHeartbeat(WorkerNode node, Date updateTimestamp, Date readTimestamp, long maxBehind, long maxBehindZK) throws Exception {
        // Three cases: no runner timestamp yet, a timestamp older than maxBehind, or a fresh one,
        // which is written to ZooKeeper. Example: with maxBehind 60000, no timestamp 61 s after
        // the task started restarts, and one 45 s old is written.
        final long now = (new Date()).getTime();
        // Truncated seconds, used only in log messages.
        long maxBehindSeconds = TimeUnit.SECONDS.convert(maxBehind, TimeUnit.MILLISECONDS);

        if (updateTimestamp == null) {
            // The grace period counts from the task start, not from the last update.
            if ( (now - m_startedHeartbeatCheck) <= maxBehind) {
                s_logger.debug(String.format(
                    "No timestamp available (heartbeat hasn't run successfully). " +
                    "Started checking at %tT.  " +
                    "Will keep waiting until %d seconds have elapsed.",
                    m_startedHeartbeatCheck, maxBehindSeconds));
            }
            else {
                StringBuilder sb = new StringBuilder();
                sb.append(String.format("Have not gotten any timestamp from worker %s for %d seconds.",
                    node, maxBehindSeconds));
                if (readTimestamp != null) {
                    sb.append(String.format(" Last successful read was %d seconds ago.",
                        TimeUnit.SECONDS.convert(now - readTimestamp.getTime(), TimeUnit.MILLISECONDS)));
                }
                sb.append(" Restarting...");
                s_logger.error(sb.toString());
                restart();
            }
        }
        // the timestamp is too old
        else if (now - updateTimestamp.getTime() > maxBehind) {
            StringBuilder sb = new StringBuilder();
            sb.append(String.format("Worker %s timestamp was not updated for %d seconds",
                node, maxBehindSeconds));
            if (readTimestamp != null) {
                sb.append(String.format(" Last successful read was %d seconds ago.",
                    TimeUnit.SECONDS.convert(now - readTimestamp.getTime(), TimeUnit.MILLISECONDS)));
            }
            sb.append(" Restarting...");
            s_logger.error(sb.toString());
            restart();
        }
        // the timestamp has been updated recently
        else {
            try {
                // If we have a timestamp, this node is either available or synchronized. No other state is possible
                node.setState(m_client, m_currentRole == PostgresRole.MASTER ? NodeState.AVAILABLE : NodeState.SYNCHRONIZED, updateTimestamp.getTime());
                m_lastNodeUpdate = now;
            }
            catch (Exception e) {
                // Is the node also not updated recently in ZK?
                if (now - m_lastNodeUpdate > maxBehindZK) {
                    s_logger.error(String.format("Worker %s node was not updated for %d seconds. Restarting...",
                            node, TimeUnit.SECONDS.convert(maxBehindZK, TimeUnit.MILLISECONDS)), e);
                    restart();
                }
            }
        }
    }

    /**
     * Called from the connection listener, run(), processMasterValue and the heartbeat task;
     * cleanup errors are logged so the reschedule still happens.
     */
    private void restart() {
        s_logger.info("PostgresManager restart");
        try {
            cleanup();
        }
        catch (Exception ex) {
            s_logger.warn("Exception from cleanup", ex);
        }
        // run again after a short delay unless a stop was requested
        if (!m_stopRequested.get()) {
            // The rescheduled run() is not the first, so it sleeps for the leader timeout before
            // watching the master value again.
            m_executor.schedule(this, 1000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Serves both as the NodeCache listener and as the delayed recheck; both read the cache's
     * current content under the lock, and skip when disconnect has already cleared the cache.
     */
    private class RunProcessMasterValue implements Callable<Void>, NodeCacheListener {
        @Override
        public Void call() throws Exception {
            synchronized(m_asyncLock) {
                if (m_nodeCache != null) {
                    processMasterValue(m_nodeCache.getCurrentData());
                }
            }
            return null;
        }

        @Override
        public void nodeChanged() throws Exception {
            call();
        }
    }
}
