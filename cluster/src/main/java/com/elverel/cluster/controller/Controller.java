package com.elverel.cluster.controller;

import com.google.common.collect.Lists;
import com.elverel.cluster.controller.status.ClusterControllerServiceStatusServer;
import com.elverel.cluster.postgres.status.PostgresServiceStatusServer;
import com.elverel.cluster.util.ConfigUtils;
import com.elverel.core.configuration.IApp;
import com.elverel.service.status.ServiceStatusServer;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.api.ACLProvider;
import org.apache.curator.framework.recipes.leader.LeaderSelectorListenerAdapter;
import org.apache.curator.framework.recipes.locks.InterProcessLock;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.apache.curator.framework.recipes.nodes.PersistentEphemeralNode;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.curator.utils.EnsurePath;
import org.apache.log4j.Logger;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.ACL;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Class representing the leader listener implementation
 * for the controller, along with all of the logic necessary to register
 * and participate in leader election
 *
*/
public class Controller implements ILeaderListener
{
    /**
     * The default node path where cluster controller nodes live.
     * <p>
     * This is a persistent znode. There will be a subnode for each worker node in the cluster.
     */
    public final static String CLUSTER_PATH_PREFIX = "/clustercontroller";
    public final static String DEFAULT_CLUSTER_NODES_PATH = CLUSTER_PATH_PREFIX + "/nodes";

    /**
     * The znode path for the cluster controller leader election node
     */
    public final static String DEFAULT_LEADER_NODE_PATH = CLUSTER_PATH_PREFIX + "/leader";

    /**
     * The znode path for the cluster controller leader lock node
     */
    public final static String DEFAULT_LEADER_NODE_LOCK_PATH =  CLUSTER_PATH_PREFIX + "/leaderlock";

    /**
     * The timeout for the controller node creation and the leader lock acquisition, in milliseconds
     */
    public final static long NODE_TIMEOUT = 5000;

    private static Logger s_logger = Logger.getLogger(Controller.class);

    private final ZKConnectionBuilder m_zkConnBuilder;
    private final ILeaderListener m_leaderListener;
    private final int m_leaderTimeout;
    private final String m_clusterNodesPath;
    private final String m_leaderNodePath;
    private String m_nodeName;
    private PersistentEphemeralNode m_node;
    private CuratorFramework m_client;
    private LeaderManager m_leaderManager;
    private List<ServiceStatusServer> m_statusServers;
    /**
     * The runnables that should be invoked in case this instance becomes the leader.
     */
    private Set<ILeaderRunnable> m_leaderRunnables;
    /**
     * The {@link Semaphore} instance used to release the leader of the cluster.
     */
    private Semaphore m_stopLatch = new Semaphore(1);
    /**
     * The {@link InterProcessLock} instance used by the cluster leader.
     */
    protected InterProcessLock m_leaderLock;
    /**
     * Bookkeeping needed to allow for internal control of leadership status
     */
    private final Object m_syncObject = new Object();
    /**
     * True if this Controller instance is the cluster leader, false otherwise
     */
    private volatile boolean m_leader = false;
    /**
     * Releases the leadership held by this instance when the ZooKeeper connection is re-established
     */
    protected ConnectionStateListener m_connectionStateListener;
    /**
     * The executor service which invokes all leader processes.
     */
    private final ExecutorService m_executor = Executors.newFixedThreadPool(2);

    protected Controller(final ControllerBuilder builder)
    {
        m_zkConnBuilder = builder.m_zkConnBuilder;
        // With no listener set, this Controller handles leadership itself. m_leaderListener is
        // then never null, and stop() calls this instance's close().
        m_leaderListener = builder.m_leaderListener == null ? this : builder.m_leaderListener;
        m_leaderTimeout = builder.m_leaderTimeout;
        m_clusterNodesPath = builder.m_clusterNodesPath;
        m_leaderNodePath = builder.m_leaderNodePath;
        m_nodeName = builder.m_nodeName;
        m_leaderManager = builder.m_leaderManager;
        // The status server list is shared with the builder, not copied. Every Controller built by
        // the same builder starts and stops the same servers.
        m_statusServers = builder.m_statusServers;
    }

    /**
     * Create an ephemeral node at clusterNodesPath/nodeName,
     * registering this controller node with the coordination service.
     * <p>
     * If this fails, then there is no fallback, the controller will die.
     * @return true if the node creation succeeded, false otherwise
     */
    private boolean registerControllerNode() throws Exception
    {
        // Registers this node as an ephemeral child, e.g. node name n1 under the default path
        // gives /clustercontroller/nodes/n1. Any KeeperException other than NoNode propagates to
        // start(), which then fails.
        final String nodePath = m_clusterNodesPath + "/" + m_nodeName;
        // A node left by an earlier session of this node would otherwise stay until that session
        // expires.
        try
        {
            // Delete node for controller if one already exists.
            m_client.delete().forPath(nodePath);
        }
        catch (KeeperException.NoNodeException noNode)
        {
            // Ok - node didn't exist. It would be nice if a quiet delete existed.
            s_logger.debug("There was no node at " + nodePath);
        }
        s_logger.info(String.format("Delete legacy controller node %s", m_nodeName));
        // Creates the nodes path and any missing parents before the child is made.
        final EnsurePath ensurePath = new EnsurePath(m_clusterNodesPath);
        ensurePath.ensure(m_client.getZookeeperClient());
        // PersistentEphemeralNode recreates the node after a lost session, so registration
        // survives reconnects. The data is empty.
        m_node = new PersistentEphemeralNode(m_client,
                PersistentEphemeralNode.Mode.EPHEMERAL, nodePath, new byte[0]);

        m_node.start();
        // False when the node is not created within NODE_TIMEOUT (5000 ms). start() treats that as
        // fatal.
        return m_node.waitForInitialCreate(NODE_TIMEOUT, TimeUnit.MILLISECONDS);
    }

    /**
     * Begin participation in the leadership election
     */
    public void start() 
    {
        // The session timeout comes from the leader timeout, not the builder's own default. It
        // decides how long the election and controller nodes outlive a lost connection.
        m_client = m_zkConnBuilder.openConnection(m_leaderTimeout);
        m_leaderLock = new InterProcessMutex(m_client, DEFAULT_LEADER_NODE_LOCK_PATH);

        boolean nodeCreated = false;
        try
        {
            nodeCreated = this.registerControllerNode();
            s_logger.info("Controller Registered");
        }
        catch(Exception ex)
        {
            s_logger.error("Exception for node creation", ex);
        }

        // A failed registration stops startup before any listener, status server or election is
        // started.
        if (!nodeCreated)
        {
            final String message = "Unable to register controller node for " + m_nodeName;
            s_logger.fatal(message);
            throw new RuntimeException(message);
        }

        // On RECONNECTED a leader gives up its leadership. close() stops the leader runnables and
        // releases the thread waiting in leaderCallback(); that thread then returns, and the
        // selector requeues this node.
        m_connectionStateListener = new ConnectionStateListener() {

            @Override
            public void stateChanged(CuratorFramework client, ConnectionState newState) {
                // Once the client reconnects, release the leadership held by this instance.
                if(newState == ConnectionState.RECONNECTED)
                {
                    // This asks the selector, not m_leader, so it also fires while the leader
                    // runnables are still starting. close() then waits for them on m_syncObject.
                    if (Controller.this.hasLeadership()) {
                        try {
                            Controller.this.close();
                        } catch (Exception e) {
                            s_logger.error("Failed to release leadership thread on zookeeper reconnection.", e);
                        }
                    }
                }

            }
        };
        m_client.getConnectionStateListenable().addListener(m_connectionStateListener);

        final LeaderSelectorListenerAdapter listenerAdapter = new LeaderSelectorListenerAdapter() {
            @Override
            public void takeLeadership(final CuratorFramework client) throws Exception {
                if (m_leaderListener != null)
                    m_leaderListener.leaderCallback();
            }
        };

        // Status servers start before the election, so they are up whatever its outcome.
        s_logger.debug("Starting status servers.");
        for(ServiceStatusServer statusServer : m_statusServers)
        {
            statusServer.start();
        }
        
        // Joining the election comes last, so takeLeadership() cannot run before the connection
        // listener and status servers are in place.
        m_leaderManager.start(m_client, m_leaderNodePath, listenerAdapter);
    }

    /**
     * Release any held resources
     */
    public void stop() 
    {
        // The leader listener is closed first, so leader runnables close and the leader thread is
        // released while the connection is still open. The client closes last because everything
        // above uses it.
        s_logger.info("Controller stop");

        if (m_leaderListener != null)
        {
            try
            {
                m_leaderListener.close();
            }
            catch (Exception e)
            {
                s_logger.error("Error closing leader election listener", e);
            }
        }
        // Lets the leader runnables' pool threads end once they are idle.
        m_executor.shutdown();
        s_logger.debug("Stopping status servers");
        for(ServiceStatusServer statusServer : m_statusServers)
        {
            statusServer.stop();
        }
        m_leaderManager.stop();

        if (m_node != null) {
            try {
                m_node.close();
            } catch (IOException e) {
                s_logger.error("Error closing controller node", e);
            }
        }

        if (m_client != null) {
            m_client.close();
        }
    }

    /**
     * Called from takeLeadership() of the LeaderSelectorListenerAdapter.
     *
     * Waits until told by the calling module that this instance
     * is no longer the leader.
     *
     */
    @Override
    public void leaderCallback()
    {
        // Runs on a selector thread and holds leadership for as long as it blocks. Returning,
        // normally or by exception, gives leadership up, and autoRequeue puts this node back in
        // the election.
        s_logger.info("This ClusterController instance got called to be the leader.");

        try {
            // Being offered leadership while this process still holds the lock means an earlier
            // leader thread has not finished. This call gives the turn up instead of running a
            // second leader.
            if (m_leaderLock.isAcquiredInThisProcess()) {
                s_logger.warn("This ClusterController instance already held the leader lock and got called to be the leader . Releasing it and relinquishing the leadership.");
                m_leaderLock.release();
                return;
            }

            // The leader lock keeps two leader threads from acting at the same time
            // when the leadership is lost and regained quickly.
            if (m_leaderLock.acquire(NODE_TIMEOUT, TimeUnit.MILLISECONDS)) {
                boolean interrupted = false;
                // A close() from another thread waits here until the runnables are started and
                // m_leader is true. It therefore cannot return early and skip their close().
                synchronized (m_syncObject) {
                    s_logger.info("This ClusterController instance is the Leader");
                    setACLs();
                    if (m_leaderRunnables != null) {
                        final Set<Callable<Object>> callables = new HashSet<>(m_leaderRunnables.size());
                        for (final ILeaderRunnable runnable : m_leaderRunnables) {
                            callables.add(Executors.callable(runnable));
                        }

                        try {
                            // invokeAll blocks until every run() returns, so runnables must start
                            // their work and return. With two pool threads, more than two
                            // runnables run in turns.
                            m_executor.invokeAll(callables);
                        } catch (InterruptedException e) {
                            // The flag stays set, so the acquire() below throws at once and
                            // leadership is given up right after startup.
                            Thread.currentThread().interrupt();
                        }
                    }

                    // Drain a permit left from an earlier leadership while close() cannot yet
                    // release one, so a close() right after this block is not lost.
                    m_stopLatch.tryAcquire();
                    // Set only after the runnables have started. close() does nothing while this
                    // is false.
                    m_leader = true;
                }

                try {
                    // Block until close() releases a permit. It releases one only when it clears
                    // m_leader, so this wakes once per leadership.
                    m_stopLatch.acquire();
                    s_logger.info("The leader thread on this ClusterController was released");
                } catch (InterruptedException e) {
                    interrupted = true;
                    s_logger.info("The leader thread on this ClusterController was interrupted");
                } finally {
                    s_logger.info("Giving up the leadership on this ClusterController");
                    try {
                        if (m_leaderLock != null && m_leaderLock.isAcquiredInThisProcess()) {
                            m_leaderLock.release();
                        }
                    } catch (final Exception e) {
                        // Releasing the lock can fail if the session was already lost. Just log it.
                        s_logger.error(e);
                    }

                    // If close() already woke this thread, it finds m_leader false and does
                    // nothing. After an interrupt, this call is what closes the runnables.
                    close();

                    // Restored so the selector thread sees the interrupt.
                    if (interrupted) {
                        Thread.currentThread().interrupt();
                    }
                }
            } else {
                // The lock was not acquired within NODE_TIMEOUT. Leadership is returned without
                // running anything and is tried again after requeue.
                close();
            }

        }
        catch (final Exception e) {
            s_logger.error("The leader callback failed.", e);
        }
    }

    /**
     * Go through all nodes that may have restrictive ACLs and change
     * them to use the default ACL used by the {@link ZKConnectionBuilder}
     * instance used by this object to connect to ZooKeeper.
     */
    private void setACLs()
    {
        // All three calls run in the background with no callback, so a server-side failure is not
        // reported to the catch below. Without an ACL provider, nothing changes.
        final ACLProvider aclProvider = m_zkConnBuilder.getACLProvider();
        if (aclProvider != null)
        {
            final List<ACL> acls = aclProvider.getDefaultAcl();
            try
            {
                m_client.setACL().withACL(acls).inBackground().forPath(CLUSTER_PATH_PREFIX);
                m_client.setACL().withACL(acls).inBackground().forPath(m_clusterNodesPath);
                m_client.setACL().withACL(acls).inBackground().forPath(m_leaderNodePath);
            }
            catch(final Exception ex)
            {
                s_logger.warn("Exception setting default ACLs", ex);
            }
        }
    }

    /**
     * Implements the AutoCloseable interface and close this {@link Controller} instance. 
     */
    @Override
    public void close() throws Exception
    {
        // Must be threadsafe since multiple threads can call close(), i.e lock loss (through session expiration) and the
        // thread that was once a leader.
        synchronized (m_syncObject) {
            // Nothing to do if this instance is not the leader.
            if (!m_leader)
                return;

            s_logger.info("Controller close");

            if (m_leaderRunnables != null)
            {
                for(final ILeaderRunnable closeable : m_leaderRunnables)
                {
                    try
                    {
                        closeable.close();
                    }
                    catch (final Exception e)
                    {
                        s_logger.error(String.format("Error closing %s", closeable.getClass().toString()), e);
                    }
                }
            }

            // The permit below is released only after this point. A second close() returns early
            // and never adds another permit.
            m_leader = false;
        }

        // Release the leader thread waiting in leaderCallback()
        m_stopLatch.release();
    }

    /**
     * Set the leader listeners to be executed in case
     * this instance becomes the leader.
     * 
     * @param leaderRunnables the runnables to executed in case this instance becomes the leader.
     */
    public void setLeaderRunnables(final Set<ILeaderRunnable> leaderRunnables) {
        // Stored as given. It must be set before leadership is gained, since leaderCallback() and
        // close() read it then.
        m_leaderRunnables = leaderRunnables;
    }

    /**
     * Checks if this ClusterController instance is the lease holder. 
     * 
     * @return true if this is the lease holder, false if it is a candidate.
     */
    public boolean hasLeadership() {
        // Reflects the selector, not m_leader. It is false before start().
        return m_leaderManager.hasLeadership();
    }

    /**
     * Simple builder for the cluster controller library
     */
    public static class ControllerBuilder
    {
        //Required Parameters
        private final int m_leaderTimeout;
        private final ZKConnectionBuilder m_zkConnBuilder;
        //Optional Parameters
        private ILeaderListener m_leaderListener;
        private String m_leaderNodePath = DEFAULT_LEADER_NODE_PATH;
        private String m_clusterNodesPath = DEFAULT_CLUSTER_NODES_PATH;
        private String m_nodeName;
        private LeaderManager m_leaderManager;
        private List<ServiceStatusServer> m_statusServers = Lists.newArrayList();

        /**
         * The node name is this worker's id, and the leader timeout comes from configuration. Null
         * status servers are left out.
         */
        @Autowired
        public ControllerBuilder(ZKConnectionBuilder zkConnBuilder, IApp app, LeaderManager leaderManager, ClusterControllerServiceStatusServer clusterControllerStatusServer, PostgresServiceStatusServer postgresStatusServer)   
        {
            this(zkConnBuilder, ConfigUtils.getThisWorkerId(app), ConfigUtils.getLeaderTimeout(app), leaderManager, clusterControllerStatusServer, postgresStatusServer);
        }

        public ControllerBuilder(ZKConnectionBuilder zkConnBuilder, String nodeName, int leaderTimeout, LeaderManager leaderManager, ClusterControllerServiceStatusServer clusterControllerStatusServer, PostgresServiceStatusServer postgresStatusServer)
        {
            m_zkConnBuilder = zkConnBuilder;
            m_nodeName = nodeName;
            m_leaderTimeout = leaderTimeout;
            m_leaderManager = leaderManager;
            if (clusterControllerStatusServer != null) {
                m_statusServers.add(clusterControllerStatusServer);    
            }
            if (postgresStatusServer != null) {
                m_statusServers.add(postgresStatusServer);    
            }
        }

        /**
         * Every call builds a new Controller that shares this builder's status server list and
         * LeaderManager.
         */
        public Controller get()
        {
            return new Controller(this);
        }

        public ControllerBuilder setLeaderListener(final ILeaderListener listener)
        {
            m_leaderListener = listener;
            return this;
        }

        public ControllerBuilder setLeaderNodePath(final String path)
        {
            m_leaderNodePath = path;
            return this;
        }

        public ControllerBuilder setClusterNodesPath(final String path)
        {
            m_clusterNodesPath = path;
            return this;
        }

        public ControllerBuilder setNodeName(final String name)
        {
            m_nodeName = name;
            return this;
        }
    }
}
