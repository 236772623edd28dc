/*
 * Runs on each worker to publish its disk usage to ZooKeeper for StorageListener to read. run()
 * opens a Curator client, recreates this worker's storage monitor node and its DISK child, and
 * registers an ephemeral live node named after the worker. It then schedules every registered
 * monitor at the configured interval. A failed registration or a lost ZooKeeper session leads to
 * restart(), which closes everything and reruns run() one second later. close() clears the
 * monitors and releases the client, so each rerun builds a fresh set.
 */
package com.elverel.cluster.storage;

import com.elverel.cluster.controller.ZKConnectionBuilder;
import com.elverel.cluster.util.ConfigUtils;
import com.elverel.core.configuration.IApp;
import com.elverel.domain.admin.ResourceType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.NodeCache;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.curator.utils.EnsurePath;
import org.apache.log4j.Logger;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Monitors disk resources and collects the information to be sent out by {@link StorageController}.
 * This is currently achieved by registering realtime reporters to each monitored disk and
 * reflecting the information through zookeeper. <code>StorageController</code> reads this information
 * and strategically sends notification emails to admins.
 */
@Component
public class StorageManager implements Runnable, AutoCloseable {
    /**
     * Root path shared with StorageListener. Each worker's monitor nodes and the live-nodes
     * directory sit under it.
     */
    public static final String ZK_STORAGE_MONITOR = "/storageMonitor";
    /**
     * StorageListener watches the children of this path, and registerThisWorker() creates one
     * child per worker here.
     */
    public static final String ZK_STORAGE_LIVE_NODES_PATH = ZK_STORAGE_MONITOR + "/liveNodes";

    /**
     * Upper bound on how long close() waits for running monitor tasks.
     */
    private static final int MAX_SHUTDOWN_TIME_SECONDS = 5;
    private static Logger s_logger = Logger.getLogger(StorageManager.class);

    /**
     * Worker id taken from configuration. It names both this worker's monitor node and its live
     * node.
     */
    private final String m_workerName;
    private final StorageMonitorNode m_monitorNode;
    private final IApp m_app;
    private final ZKConnectionBuilder m_zkConnBuilder;
    private CuratorFramework m_client;
    private NodeCache m_nodeCache;
    /**
     * Guards the release of the node cache and client in close().
     */
    private final Object m_asyncLock = new Object();

    private ScheduledExecutorService m_executor = null;
    /**
     * Filled by processNewDiskSpaceMonitor() and emptied by close(), so a restart does not
     * schedule the same monitor twice.
     */
    private List<AbstractStorageMonitor> m_monitors = Collections.synchronizedList(
            new ArrayList<AbstractStorageMonitor>());

    @Autowired
    public StorageManager(IApp app, ZKConnectionBuilder zkConnBuilder) {
        m_app = app;
        m_zkConnBuilder = zkConnBuilder;
        // The id is fixed at construction, so a restart reuses the same name.
        m_workerName = ConfigUtils.getThisWorkerId(m_app);
        m_monitorNode = new StorageMonitorNode(m_workerName);
    }

    /**
     * Called by Spring after construction, and later by restart() on failure or on a lost
     * connection.
     */
    @PostConstruct
    @Override
    public void run() {
        if (!StorageUtils.isFeatureFlagEnabled(m_app)) {
            s_logger.info("Skips running because low disk space feature [features.LowDiskSpace] is disabled.");
            return;
        }

        s_logger.info(String.format("Starting StorageManager for worker node \"%s\"", m_workerName));
        // A new client is opened for every run. The one from an earlier attempt was released by
        // close() during restart().
        m_client = m_zkConnBuilder.openConnection();
        // Monitoring starts only after registration succeeds. Otherwise the method retries through
        // restart() and returns without scheduling.
        if (!registerStorageMonitorNode()) {
            s_logger.error("Failed to register this worker node with coordination service");
            restart();
            return;
        }

        startStorageMonitoring();
    }

    /**
     * Any exception in the chain of steps gives false, which run() turns into a restart.
     */
    private boolean registerStorageMonitorNode() {
        try {
            // Makes sure the shared root path exists before the worker's own nodes are created
            // beneath it.
            EnsurePath path = new EnsurePath(ZK_STORAGE_MONITOR);
            path.ensure(m_client.getZookeeperClient());
            initializeStorageMonitoringNode();
            registerThisWorker();
            return true;
        } catch (Exception e) {
            s_logger.error(String.format("Cannot register worker node \"%s\"", m_workerName), e);
            return false;
        }
    }

    /**
     * Only LOST triggers a restart. SUSPENDED and RECONNECTED are ignored, since Curator may still
     * recover from them.
     */
    private void addConnectionStateListener() {
        m_client.getConnectionStateListenable().addListener(new ConnectionStateListener() {
            @Override
            public void stateChanged(CuratorFramework client, ConnectionState newState) {
                // LOST means the ephemeral live node may be gone, so the whole registration is
                // repeated.
                if (newState == ConnectionState.LOST) {
                    s_logger.error("Lost connection to coordination service");
                    restart();
                }
            }
        });
    }

    /**
     * Makes this worker visible to StorageListener. The live node is ephemeral, so it disappears
     * when the session ends, and the listener then sees a CHILD_REMOVED event.
     */
    private void registerThisWorker() throws Exception {
        final String liveNode = "/storageMonitor/liveNodes/" + m_workerName;
        s_logger.info(String.format("Registering this worker. path = '%s'", liveNode));
        try {
            // A node left by an earlier session would make the create below fail, so it is deleted
            // first. A missing node is expected and is only logged.
            m_client.delete().forPath(liveNode); // Remove any stale node if it exists
        } catch (KeeperException.NoNodeException noNodeException) {
            s_logger.debug(String.format("Attempting to delete nonexistent node '%s'. Skipping...", liveNode));
        }

        // Same path as ZK_STORAGE_LIVE_NODES_PATH plus "/" and the worker name, which is what the
        // listener's getHostname() parses back out.
        m_client.create().creatingParentsIfNeeded()
                .withMode(CreateMode.EPHEMERAL)
                .forPath(liveNode);

        // Attached to the client that was just opened. Each restart opens a new client, so there
        // is one listener per client.
        addConnectionStateListener(); // register a connection listener once when at startup
    }

    /**
     * Stops monitoring first, so no monitor is still writing when the client is closed.
     */
    @PreDestroy
    @Override
    public void close() throws IOException {
        stopStorageMonitoring();
        // Emptied so that the next run() adds exactly one monitor again rather than adding to the
        // old list.
        m_monitors.clear();
        // Fields are set to null after closing, so a second close() does nothing to them.
        synchronized (m_asyncLock) {
            if (m_nodeCache != null) {
                m_nodeCache.close();
                m_nodeCache = null;
            }
            if (m_client != null) {
                m_client.close();
                m_client = null;
            }
        }
    }

    /**
     * This method first deletes the stale storageMonitor node if exists,
     * and then create a new empty storageMonitor node.
     *
     * @throws Exception
     */
    private void initializeStorageMonitoringNode() throws Exception {
        // The node may remain from an earlier run of this worker. A failed delete is only logged,
        // and the create below then decides whether registration succeeds.
        if (m_monitorNode.checkExists(m_client)) {
            s_logger.info(String.format("Deleting stale storage monitor node \"%s\"", m_monitorNode.getName()));
            try {
                m_monitorNode.delete(m_client);
            } catch (Exception e) {
                s_logger.warn("Failed to delete stale storage monitor node", e);
            }
        }

        s_logger.info(String.format("Creating storage monitor node \"%s\"", m_monitorNode.getName()));
        // Creates the worker's node and then the DISK child beneath it.
        m_monitorNode.createPersistent(m_client);
        // Errors in here fail the registration, so restart() retries it.
        processNewDiskSpaceMonitor();
    }

    /**
     * Schedules one rerun of run() after 1 second. If that run fails again it calls restart()
     * itself, so retries continue until registration succeeds.
     */
    private void restart() {
        s_logger.info("Restarting...");

        try {
            close(); // close zk client and this task
        } catch (Exception e) {
            s_logger.warn("Error occurred while closing", e);
        }

        // Restore client connection. The executor is shut down at once: the scheduled run still
        // takes place, and its thread then ends.
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        // The scheduled task is this object itself, so the rerun goes through the feature flag
        // check and the full registration again.
        executor.schedule(this, 1, TimeUnit.SECONDS);
        executor.shutdown();
    }

    /**
     * Creates the DISK child node and a DiskSpaceMonitor that writes the monitored disks into it.
     * The exception is rethrown so that registration fails as a whole.
     */
    private void processNewDiskSpaceMonitor() throws Exception {
        StorageMonitorNode child = new StorageMonitorNode(m_workerName, ResourceType.DISK);
        try {
            child.createPersistent(m_client);

            List<StorageResource> monitoredDisks = getMonitoredDisks(m_workerName);
            // The monitor gets the same client and node that were just created, so it writes to
            // the path that the listener reads for this worker.
            m_monitors.add(new DiskSpaceMonitor(monitoredDisks, m_client, child));
        } catch (Exception e) {
            s_logger.error(String.format("Cannot register disk space monitor node on worker \"%s\"", m_workerName), e);
            throw e;
        }
    }

    /**
     * Some logic for determining the disks to be monitored.
     * Currently only deploy dir is added.
     */
    private List<StorageResource> getMonitoredDisks(String workerName) {
        // Monitor deploy dir
        String deployDir = ConfigUtils.getDeployDir(m_app);
        // A relative deploy dir is resolved against the process working directory, so "deploy" run
        // from "/opt/app" gives "/opt/app/deploy".
        File file = new File(deployDir).getAbsoluteFile();
        String path = file.getPath();
        List<StorageResource> monitoredDisks = new ArrayList<>();
        monitoredDisks.add(new StorageResource(workerName, ResourceType.DISK, path));
        s_logger.info(String.format("Added path='%s' on node='%s' for disk monitoring", path, m_workerName));

        return monitoredDisks;
    }

    /**
     * Schedules every monitor at a fixed rate, starting after 1 minute and then every
     * getStorageMonitoringCheckSpaceInterval minutes.
     */
    public void startStorageMonitoring() {
        s_logger.info("Starting storage manager monitor threads");
        // Each monitor is responsible for a resource type
        m_executor = Executors.newScheduledThreadPool(m_monitors.size());
        for (AbstractStorageMonitor monitor : m_monitors) {
            // An exception thrown by a monitor would stop its later runs, because this wrapper
            // does not catch it.
            m_executor.scheduleAtFixedRate(monitor ,
                    1, ConfigUtils.getStorageMonitoringCheckSpaceInterval(m_app), TimeUnit.MINUTES);
        }
    }

    /**
     * Does nothing when monitoring never started or is already stopped, which lets close() and
     * restart() call it freely.
     */
    private void stopStorageMonitoring() {
        if (m_executor == null || m_executor.isShutdown()) {
            return;
        } else {
            s_logger.info("Stopping storage manager monitor threads");
            m_executor.shutdown();
            try {
                // Waits up to 5 seconds for running checks, then goes on whether or not they
                // finished.
                m_executor.awaitTermination(MAX_SHUTDOWN_TIME_SECONDS, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Return from executor termination abruptly
                Thread.currentThread().interrupt();
            }
            // Cleared so that the next startStorageMonitoring() creates a new pool.
            m_executor = null;
        }
    }
}
