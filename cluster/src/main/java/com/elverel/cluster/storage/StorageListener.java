/*
 * Tracks which worker nodes are live and reads their disk states from ZooKeeper on demand for
 * StorageController. run() loads the allowed host names, opens a Curator client and watches the
 * children of the live-nodes path that each StorageManager registers under. Child added and
 * removed events update m_connectedNodes on Curator's event thread. getDiskStatesForAllWorkers()
 * then reads each connected worker's disk node and grades every disk against the warning and
 * critical percentages. If setup fails, the listener closes itself and retries one second later.
 * m_state gates reads so that callers get an exception until setup has succeeded.
 */
package com.elverel.cluster.storage;

import com.google.common.collect.Maps;
import com.elverel.cluster.controller.ZKConnectionBuilder;
import com.elverel.cluster.util.ConfigUtils;
import com.elverel.core.configuration.IApp;
import com.elverel.core.configuration.WorkerSupportService;
import com.elverel.domain.admin.ResourceType;
import com.elverel.domain.admin.State;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;
import org.apache.log4j.Logger;
import org.apache.zookeeper.CreateMode;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Monitors the states of the disk resources and sends the information to {@link StorageController}.
 * This is currently achieved by registering a watch on the nodes created in the zookeeper by
 * the storage managers on each of the worker nodes. <code>StorageController</code> is responsible for
 * triggering email notifications to admins.
 */
@Component
public class StorageListener implements Runnable, AutoCloseable {
    public static final long NODE_EXPIRATION_TIMEOUT = 60 * 1000; // default node expiration time set to 1 min

    private static Logger s_logger = Logger.getLogger(StorageListener.class);
    private final IApp m_app;
    private final ZKConnectionBuilder m_zkConnBuilder;
    private final WorkerSupportService m_workerSupportService;

    /**
     * Holds the watch on the live-nodes children. Created in setWatcherToLiveNodes() and closed in
     * close().
     */
    private PathChildrenCache m_pcCache;
    /**
     * Host names allowed to register, loaded from configuration in run(). Events for any other
     * name are ignored.
     */
    private Set<String> m_allNodes = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Workers that currently have a live node. It is written from the cache event thread and read
     * from the controller's thread, hence the synchronised wrapper.
     */
    private Set<String> m_connectedNodes = Collections.synchronizedSet(new HashSet<String>());
    private CuratorFramework m_client;
    /**
     * Shared by the event callback and close(), so the cache and client are never closed while an
     * event is being handled.
     */
    private Object m_asyncLock = new Object();
    /**
     * Starts CLOSED. Only a run() whose setup succeeds moves it to STARTED, and only STARTED
     * allows disk states to be read.
     */
    private AtomicReference<ListenerState> m_state = new AtomicReference<>(ListenerState.CLOSED);

    private enum ListenerState {
        STARTING, STARTED, CLOSING, CLOSED
    }

    @Autowired
    public StorageListener(IApp app, ZKConnectionBuilder zkConnBuilder, WorkerSupportService workerSupportService) {
        m_app = app;
        m_zkConnBuilder = zkConnBuilder;
        m_workerSupportService = workerSupportService;
    }

    /**
     * Called by Spring after construction, and again by restart() after each failed setup.
     */
    @PostConstruct
    @Override
    public void run() {
        // With the flag off the state stays CLOSED, so every call to getDiskStatesForAllWorkers()
        // throws.
        if (!StorageUtils.isFeatureFlagEnabled(m_app)) {
            s_logger.info("Skips running because low disk space feature [features.LowDiskSpace] is disabled.");
            return;
        }

        s_logger.info("Setting up StorageListener");
        m_state.set(ListenerState.STARTING);
        // Added to the set rather than replacing it. close() empties the set, so each retry starts
        // from the current configuration.
        m_allNodes.addAll(ConfigUtils.getAllHosts(m_app));
        // A new client is opened on every run, and close() releases the client from the previous
        // attempt.
        m_client = m_zkConnBuilder.openConnection();
        // STARTED is set only after the watch is in place, so no read can happen while the cache
        // is half built.
        try {
            setWatcherToLiveNodes();
            m_state.set(ListenerState.STARTED);
        } catch (Exception e) {
            s_logger.error("Error setting up watcher to lives nodes", e);
            // Failure is not propagated to the caller. The listener stays CLOSED until a later
            // attempt succeeds.
            restart();
        }
    }

    /**
     * Gives no limit on attempts and no growing delay, so a lasting ZooKeeper outage means one try
     * per second.
     */
    private void restart() {
        s_logger.info("Restarting...");

        try {
            close();
        } catch (Exception e) {
            s_logger.warn("Error occurred while closing", e);
        }

        // Closes everything, then reruns run() after 1 second on a new single-thread executor.
        // This repeats for as long as setup keeps failing. The executor is shut down at once: the
        // scheduled run still takes place, and its thread then ends.
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        executor.schedule(this, 1, TimeUnit.SECONDS);
        executor.shutdown();
    }

    @PreDestroy
    @Override
    public void close() throws Exception {
        // CLOSING makes getDiskStatesForAllWorkers() fail from this point on while the resources
        // are being released.
        m_state.set(ListenerState.CLOSING);
        m_allNodes.clear();
        m_connectedNodes.clear();
        // Waits for any event being processed, so that closing the cache does not happen in the
        // middle of a set update.
        synchronized (m_asyncLock) {
            if (m_pcCache != null) {
                m_pcCache.close();
            }
            if (m_client != null) {
                m_client.close();
            }
        }
        m_state.set(ListenerState.CLOSED);
    }

    /**
     * Adds a known host to the connected set. A second add for the same host only logs a warning,
     * so duplicate events leave the set unchanged.
     */
    private void processConnectedNode(CuratorFramework client, String hostname) {
        if (!m_allNodes.contains(hostname)) {
            // This is not supposed to happen
            s_logger.warn(String.format("Unknown node '%s' connecting. Ignoring...", hostname));
            return;
        }

        // add() reports false when the host was already present, which tells a duplicate event
        // apart from a new node.
        boolean newlyAdded = m_connectedNodes.add(hostname);
        if (newlyAdded) {
            s_logger.info(String.format("New node '%s' registered", hostname));
        } else {
            s_logger.warn(String.format("Detected new node '%s' but it has already been registered", hostname));
        }
    }

    /**
     * Removal is logged even when the host was not in the connected set.
     */
    private void processDisconnectedNode(CuratorFramework client, String hostname) {
        if (!m_allNodes.contains(hostname)) {
            // This is not supposed to happen
            s_logger.warn(String.format("'%s' disconnecting. Ignoring...", hostname));
            return;
        }

        // Removing a host that is not present does nothing, so a duplicate removal event is
        // harmless.
        m_connectedNodes.remove(hostname);
        s_logger.info(String.format("'%s' unregistered", hostname));
    }

    @SuppressWarnings("unused") // Used by alerting application
    public Map<String, Map<StorageResource, State>> getDiskStatesForAllWorkers() {
        if (m_state.get() != ListenerState.STARTED) {
            throw new IllegalStateException("Storage Listener is not started");
        }

        Map<String, Map<StorageResource, State>> allResourcesToStates = Maps.newHashMap();

        // A failure for one worker is logged and that worker is left out of the result. The others
        // are still reported. A copy taken under the set's lock is iterated, as the event thread
        // changes the set meanwhile.
        for (String workerName : m_connectedNodes.toArray(new String[0])) {
            try {
                Map<StorageResource, State> states = getDiskStates(workerName);

                // Workers register under one name, but the results are keyed by the name that
                // getNonLocalName returns.
                String workerDNSName = m_workerSupportService.getNonLocalName(workerName);
                Map<StorageResource, State> statesWithWorkerDNSName =
                        workerName.equals(workerDNSName) ? states : convertWorkerName(states, workerDNSName);
                allResourcesToStates.put(workerDNSName, statesWithWorkerDNSName);
            } catch (Exception e) {
                s_logger.error(String.format("Error retrieving storage state for %s", workerName), e);
            }
        }

        return allResourcesToStates;
    }

    /**
     * Copies each resource under the new worker name, keeping type, path, used and total space,
     * and last update, and leaves its state unchanged.
     */
    private static Map<StorageResource, State> convertWorkerName(Map<StorageResource, State> states,
            String newWorkerName) {
        Map<StorageResource, State> result = new HashMap<>();

        for (Map.Entry<StorageResource, State> resourceToState : states.entrySet()) {
            StorageResource resource = resourceToState.getKey();

            StorageResource resourceWithNewWorkerName = new StorageResource(
                    newWorkerName,
                    resource.getResourceType(),
                    resource.getPath());

            resourceWithNewWorkerName.setUsedSpace(resource.getUsedSpace());
            resourceWithNewWorkerName.setTotalSpace(resource.getTotalSpace());
            resourceWithNewWorkerName.setLastUpdate(resource.getLastUpdate());

            result.put(resourceWithNewWorkerName, resourceToState.getValue());
        }

        return result;
    }

    /**
     * Grades each disk reported under the worker's DISK node with the configured thresholds, for
     * example with a warning percent of 20 and a critical percent of 10.
     */
    protected Map<StorageResource, State> getDiskStates(String workerName) throws Exception {
        StorageMonitorNode diskNode = new StorageMonitorNode(workerName, ResourceType.DISK);
        // Reads the current disk list from ZooKeeper through m_client on every call, so the result
        // reflects whatever the worker's DiskSpaceMonitor last wrote.
        List<StorageResource> monitoredDisks = diskNode.getState(m_client);

        Map<StorageResource, State> resourceToNextState = Maps.newHashMap();

        // Fetch monitored disk
        for (StorageResource disk : monitoredDisks) {
            // The thresholds are read on every call, so a change in configuration takes effect at
            // the next poll.
            State nextState = State.fromPercentFreeSpace(disk.getPercentFreeSpace(),
                    ConfigUtils.getStorageMonitoringWarningPercent(m_app),
                    ConfigUtils.getStorageMonitoringCriticalPercent(m_app));
            resourceToNextState.put(disk, nextState);
        }

        return resourceToNextState;
    }

    /**
     * The watched path must exist before the cache starts, so it is created here with its parents
     * when it is missing.
     */
    private void ensureLiveNodesPath() throws Exception {
        // PERSISTENT keeps the parent path in place when the workers' ephemeral children
        // disappear.
        if (m_client.checkExists().forPath(StorageManager.ZK_STORAGE_LIVE_NODES_PATH) == null) {
            s_logger.info("Creating node " + StorageManager.ZK_STORAGE_LIVE_NODES_PATH);
            m_client.create()
                    .creatingParentsIfNeeded()
                    .withMode(CreateMode.PERSISTENT)
                    .forPath(StorageManager.ZK_STORAGE_LIVE_NODES_PATH);
        }
    }

    /**
     * Must run after m_client is open. The listener is added before start() so that events for
     * children that already exist are not missed.
     */
    private void setWatcherToLiveNodes() throws Exception {
        ensureLiveNodesPath();
        // Add watcher
        s_logger.info("Watching path " + StorageManager.ZK_STORAGE_LIVE_NODES_PATH);
        // false means node data is not cached, since only the child names, which are the host
        // names, are needed.
        m_pcCache = new PathChildrenCache(m_client, StorageManager.ZK_STORAGE_LIVE_NODES_PATH, false);
        m_pcCache.getListenable().addListener(new PathChildrenCacheListener() {
            public void childEvent(CuratorFramework client, PathChildrenCacheEvent event) throws Exception {
                // Holds the same lock as close(), so a callback cannot touch a cache that is
                // closing.
                synchronized (m_asyncLock) {
                    String hostname = getHostname(event);
                    // Other event types, such as connection changes, fall through without any
                    // action.
                    switch (event.getType()) {
                        case CHILD_ADDED:
                            processConnectedNode(client, hostname);
                            break;
                        case CHILD_REMOVED:
                            processDisconnectedNode(client, hostname);
                            break;
                    }
                }
            }
        });

        m_pcCache.start();
    }

    /**
     * Takes the last path segment as the host name, so "/storageMonitor/liveNodes/worker1" gives
     * "worker1". It returns null when the event carries no node data.
     */
    private String getHostname(PathChildrenCacheEvent event) {
        String hostName = null;
        if (event != null && event.getData() != null) {
            final String path = event.getData().getPath();
            hostName = path.substring(path.lastIndexOf('/') + 1);
        }
        return hostName;
    }
}
