package com.elverel.cluster.postgres;

import com.elverel.cluster.controller.ILeaderRunnable;
import com.elverel.cluster.controller.ZKConnectionBuilder;
import com.elverel.cluster.notification.INotificationSink;
import com.elverel.cluster.util.ConfigUtils;
import com.elverel.cluster.util.ILocStrings;
import com.elverel.core.configuration.IApp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;
import org.apache.curator.utils.EnsurePath;
import org.apache.log4j.Logger;
import org.apache.zookeeper.data.ACL;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Handles Postgres controller - finds all Postgres workers and monitors them.
 *  <li> Once all workers are connected, the most up-to-date Postgres worker is selected as master. </li>
 *  <li> If master is failed (not available to receive requests) and automatic failover is enabled then failover procedure
 * is performed. The most up-to-date Postgre node is selected among available Postgres nodes and it is configured as a new
 * master. </li>
 * Also if the master is not available after the session timeout elapsed, the failover procedure might be activated
 * (see previous item).
 *
 */
@Component
public class PostgresController implements ILeaderRunnable {
  /**
   * 1 minute = 60000 ms. This is the default failover timeout, which bounds how long a monitor
   * shutdown waits.
   */
  public static final long NODE_EXPIRATION_TIMEOUT = TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES);

  private static Logger s_logger = Logger.getLogger(PostgresController.class);  

  private final String m_preferredMasterNode;

  private final ZKConnectionBuilder m_zkConnBuilder;

  private final long m_failoverTimeout;
  private final int m_leaderTimeout;

  private final long m_holdoffPeriodMillis;
  private final long m_postgresTimeout;
  private final TimeUnit m_postgresTimeUnit;
  private boolean m_autoFailover = true;

  private PathChildrenCache m_pcCache;

  private Collection<String> m_allNodes = Collections.synchronizedList(new ArrayList<String>());
  private Collection<String> m_connectedNodes = Collections.synchronizedSet(new HashSet<String>());

  private CuratorFramework m_client;

  private Object m_asyncLock = new Object();

  private PostgresStateChangeListener m_postgresStateChangeListener;

  private INotificationSink m_sink;

  private ILocStrings m_strings;

  private MasterStateMonitor m_monitor;

  private boolean m_isRunning = false;

  /**
   * Creates new instance of Postgres controller
   * @param app Core application
   * @param zkConnBuilder Zookeeper connection builder
   * @param sink Notification sink
   */
  @Autowired
  public PostgresController(final IApp app, final ZKConnectionBuilder zkConnBuilder, final INotificationSink sink, final ILocStrings strings) {
    this(ConfigUtils.getAllDBHosts(app), ConfigUtils.getPreferredDBMasterHost(app), ConfigUtils.getLeaderTimeout(app), ConfigUtils.getHoldoffPeriodMs(app), zkConnBuilder, sink, strings);

    // Only this constructor reads the setting; the other constructors keep the default of true.
    m_autoFailover = ConfigUtils.isAutomaticFailoverEnabled(app);
  }

  /**
   * Creates new instance of Postgres controller
   * @param workerNodes list of worker nodes
   * @param preferredMasterNode preferred master Postgres node
   * @param leaderTimeout this is supposed to be this app leader time out
   * @param holdoffPeriodMillis Holdoff period, how often to update timestamps
   * @param zkConnBuilder Zookeeper connection builder
   * @param sink Notification sink
   */
  public PostgresController(final Collection<String> workerNodes, final String preferredMasterNode, final int leaderTimeout, final long holdoffPeriodMillis,
      final ZKConnectionBuilder zkConnBuilder, final INotificationSink sink, final ILocStrings strings) {
    this(workerNodes, preferredMasterNode, NODE_EXPIRATION_TIMEOUT, leaderTimeout, holdoffPeriodMillis, zkConnBuilder, sink, strings);
  }

  /**
   * Creates new instance of Postgres controller
   * @param workerNodes list of worker nodes
   * @param preferredMasterNode preferred master Postgres node
   * @param failoverTimeout failover timeout in milliseconds
   * @param leaderTimeout leader timeout
   * @param holdoffPeriodMillis Holdoff period, how often to update timestamps
   * @param zkConnBuilder Zookeeper connection builder
   * @param sink Notification sink
   */
  public PostgresController(final Collection<String> workerNodes, final String preferredMasterNode, final long failoverTimeout, final int leaderTimeout, final long holdoffPeriodMillis,
      final ZKConnectionBuilder zkConnBuilder, final INotificationSink sink, final ILocStrings strings) {
    this.m_allNodes.addAll(workerNodes);
    this.m_preferredMasterNode = preferredMasterNode;
    this.m_failoverTimeout = failoverTimeout;
    this.m_leaderTimeout = leaderTimeout;
    this.m_holdoffPeriodMillis = holdoffPeriodMillis;
    this.m_zkConnBuilder = zkConnBuilder;

    this.m_postgresTimeout = this.m_zkConnBuilder.getSessionTimeout();
    // Unit handed to mostUpToDate along with the session timeout: 120000 ms or more picks MINUTES,
    // less picks SECONDS. For example, 30000 gives SECONDS and 180000 gives MINUTES.
    this.m_postgresTimeUnit = this.m_postgresTimeout >= TimeUnit.MILLISECONDS.convert(2, TimeUnit.MINUTES) ? TimeUnit.MINUTES : TimeUnit.SECONDS;

    this.m_client = this.m_zkConnBuilder.openConnection();

    this.m_sink = sink;
    this.m_strings = strings;

    this.m_postgresStateChangeListener = new PostgresStateChangeListener(this.m_sink, this.m_strings, this.m_zkConnBuilder);
  }

  /**
   * Runs Postgres controller
   */
  @Override
  public void run() {
    synchronized (this.m_asyncLock) {
      // Set before any setup, so that a close() arriving during setup clears it and the check
      // further down stops the start.
      this.m_isRunning = true;
    }

    s_logger.info("Starting PostgresController");

    // Replaces the client opened in the constructor, or by an earlier run, with one that uses the
    // leader timeout, and closes the one it replaces; close() closes whichever client is held at
    // that point.
    this.m_client.close();
    m_client = this.m_zkConnBuilder.openConnection(this.m_leaderTimeout);

    try {
      EnsurePath p = new EnsurePath("/postgres");
      p.ensure(this.m_client.getZookeeperClient());

      EnsurePath timestamps = new EnsurePath("/postgres/timestamps");
      timestamps.ensure(this.m_client.getZookeeperClient());

      this.setACLs();

      // Child data is cached so that the event carries the node's state bytes.
      this.m_pcCache = new PathChildrenCache(this.m_client, "/postgres", true);

      PathChildrenCacheListener listener = new PathChildrenCacheListener() {
        @Override
        public void childEvent(final CuratorFramework client, final PathChildrenCacheEvent event) throws Exception {
          // Node events, close() and monitor replacement all serialize on m_asyncLock. The nested
          // synchronized blocks in processNewNode re-enter it on this thread.
          synchronized (PostgresController.this.m_asyncLock) {
            String nodeName = null;
            byte[] nodeData = null;

            if (event != null && event.getData() != null) {
              nodeName = event.getData().getPath();
              nodeData = event.getData().getData();
            }

            // ignore events that carry no node data
            if (nodeName == null) {
              return;
            }

            switch (event.getType()) {
            case CHILD_ADDED:
              PostgresController.this.processNewNode(client, nodeName, nodeData);
              break;

            case CHILD_REMOVED:
              PostgresController.this.processDeletedNode(client, nodeName);
              break;

            default:
              break;
            }
          }
        }
      };

      // Listeners are registered before the cache starts, so children that already exist at start
      // are delivered as CHILD_ADDED.
      this.m_pcCache.getListenable().addListener(listener);

      // we might have been unexpectedly interrupted between starting the thread and
      // the listenable getting initialized. if so go ahead and cleanup
      if (Thread.currentThread().isInterrupted()) {
        return;
      }

      synchronized (this.m_asyncLock) {
        // ensure that the close is not triggered before we reach here and are initialized.
        // we intentionally don't do this in the catch block so that if there's an exception
        // we still catch that
        if (!this.m_isRunning) {
          return;
        }

        this.m_pcCache.getListenable().addListener(this.m_postgresStateChangeListener);
        this.m_pcCache.start();

        s_logger.info("Waiting for workers to connect...");

        this.m_monitor = new MasterStateMonitor(NodeState.CONNECTED);
        this.m_monitor.scheduleCheckRun();
      }
    } catch (Exception e) {
      s_logger.error("Error in PostgresController: ", e);
    }
  }

  private void setACLs() {
    List<ACL> acls = this.m_zkConnBuilder.getACLProvider().getDefaultAcl();
    try {
      // Background calls: only exceptions raised while issuing them are caught here, not failures
      // of the operations themselves.
      this.m_client.setACL().withACL(acls).inBackground().forPath("/postgres");
      this.m_client.setACL().withACL(acls).inBackground().forPath("/postgres/timestamps");
    } catch (Exception ex) {
      // just log and continue
      // we don't want an environment to fail because of this
      s_logger.warn("Exception setting ACLs on postgres nodes", ex);
    }
  }

  /**
   * Closes any connections gracefully
   */
  @Override
  public void close() throws Exception {
    synchronized (PostgresController.this.m_asyncLock) {
      this.m_isRunning = false;
      this.m_connectedNodes.clear();

      try {
        // Null when close() runs before run() created a monitor, or after the master became
        // AVAILABLE.
        if (this.m_monitor != null) {
          this.m_monitor.shutdown();
        }

        // delete master node otherwise if the process doesn't exit it'd never update master and
        // mess up the failover sequence the next time it starts up.
        MasterNodeValue.deleteMasterNode(this.m_client);
      }
      finally {
        if (this.m_pcCache != null) {
          this.m_pcCache.close();
        }

        if (this.m_client != null) {
          this.m_client.close();
        }
      }
    }
  }

  /**
   * Processes newly connected worker node
   * @param path Path to Postgres node
   * @param data Node data, i.e. state of the node. See NodeState
   */
  private void processNewNode(final CuratorFramework client, final String path, final byte[] data) throws Exception {
    WorkerNode node = WorkerNode.fromPath(path);
    // Ignores paths that don't parse to a worker, and workers that are not in the configured list.
    if (node == null || !this.m_allNodes.contains(node.getName())) {
      return;
    }

    String content = null;

    if (data != null) {
      content = new String(data);
    }

    NodeState state = NodeState.valueOf(content);
    // Any state that compares below CONNECTED is ignored, so this depends on the declaration order
    // of the NodeState constants.
    if (NodeState.CONNECTED.compareTo(state) > 0) {
      return;
    }

    // Returns false for a node already counted, so repeated events don't inflate the count.
    boolean newNode = this.m_connectedNodes.add(node.getName());

    s_logger.info(String.format("Postgres worker node connected: \"%s\". This is a new node: %s", node, String.valueOf(newNode)));

    // Check whether a master is already selected
    String currentMaster = PostgresManager.getMasterNodeString(client);
    // A master is chosen here only when none is recorded and every configured node has connected.
    // The sizes are comparable because the check above only lets configured names into
    // m_connectedNodes.
    if (currentMaster == null && this.m_connectedNodes.size() == this.m_allNodes.size()) {
      // let know that the controller knows about all nodes
      s_logger.info(String.format("All %d nodes connected. Selecting master node...", this.m_allNodes.size()));

      final WorkerNode master = this.chooseNextMaster(client, NodeState.CONNECTED, null);

      if (master != null) {
        synchronized (this.m_asyncLock) {
          if (!this.m_isRunning) {
            // make sure we've not been closed, if we have just go ahead and return
            return;
          }

          // A finished monitor has no pending check, so it is shut down and replaced below.
          if (this.m_monitor != null && this.m_monitor.isDone()) {
            // When a new node is added it means there might have been a failover. If a failover happened
            // then we have a stale monitor and we need to shut it down.
            this.m_monitor.shutdown();
          }
        }

        // Runs outside m_asyncLock, so close() can happen meanwhile; that is why the running flag
        // is checked again below.
        this.setMaster(client, master);

        synchronized (this.m_asyncLock) {
          // we need to check again in the unlikely event we've been closed
          // between the last lock and the start of this one we need to shutdown here.
          if (!this.m_isRunning) {
            return;
          }

          // Keeps a monitor that still has a pending check rather than scheduling a second one.
          if (this.m_monitor == null || this.m_monitor.isDone()) {
            this.m_monitor = new MasterStateMonitor(NodeState.CONNECTED);
            this.m_monitor.scheduleCheckRun();
          }
        }
      }
    }
  }

  /**
   * Sets given worker node as master and marks it AVAILABLE once its state changes to AVAILABLE
   * @param node Chosen worker node
   * @throws Exception
   */
  private void setMaster(final CuratorFramework client, final WorkerNode node) throws Exception {
    // The master value is first written without a state and is only upgraded to AVAILABLE once the
    // node itself reports AVAILABLE. Until then the monitor sees a master that isn't AVAILABLE and
    // keeps failing over.
    MasterNodeValue.create(node.getName(), node.getPort()).setValue(client);

    node.triggerWhenStatusChanges(client, new Runnable() {
      @Override
      public void run() {
        try {
          MasterNodeValue.create(node.getName(), node.getPort(), NodeState.AVAILABLE).setValue(client);

          // Set current master node
          PostgresManager.setLastMasterNodeValue(client, node.getName());

          synchronized (PostgresController.this.m_asyncLock) {
            if (PostgresController.this.m_monitor != null) {
              PostgresController.this.m_monitor.shutdown();
            }
            // Clearing the field lets processNewNode create a fresh monitor after a later master
            // selection.
            PostgresController.this.m_monitor = null;
          }
        } catch (Exception e) {
          s_logger.error("Cannot update master node value", e);
        }
      }

    }, NodeState.AVAILABLE);
  }

  /**
   * Processes node disconnection. Might trigger failover procedure.
   * @param path Path to disconnected worker node
   * @throws Exception
   */
  private void processDeletedNode(final CuratorFramework client, final String path) throws Exception {
    WorkerNode node = WorkerNode.fromPath(path);

    this.processDisconnectedNode(client, node);
  }

  /**
   * Processes the disconnected node. Triggers failover if needed
   * @param client Zookeeper client
   * @param node Worker node
   * @throws Exception
   */
  private void processDisconnectedNode(final CuratorFramework client, final WorkerNode node) throws Exception {
    if (node == null || !this.m_allNodes.contains(node.getName())) {
      return;
    }

    this.m_connectedNodes.remove(node.getName());

    s_logger.info(String.format("Postgres worker node disconnected: \"%s\"", node));

    // If we just lost the current master we shut down and pick the next master
    MasterNodeValue currentMaster = MasterNodeValue.getMasterNodeValue(client);
    // Losing a non-master node only shrinks the connected set; failover runs only when the master
    // is lost.
    if (currentMaster != null && currentMaster.equalsHostPort(node.getName(), node.getPort())) {
      s_logger.error(String.format("Current Postgres master node \"%s\" disconnected.", node));

      // A failover requires SYNCHRONIZED candidates, while the first selection only needs
      // CONNECTED.
      final WorkerNode newMaster = this.failover(client, currentMaster, NodeState.SYNCHRONIZED);
      if (newMaster != null) {
        synchronized (this.m_asyncLock) {
          if (!this.m_isRunning) {
            // make sure we've not been closed otherwise we should go ahead and return and
            // not accidentally re-set our monitor.
            return;
          }

          if (this.m_monitor != null) {
            this.m_monitor.shutdown();
          }

          // After a failover the monitor requires the SYNCHRONIZED state, not just CONNECTED.
          this.m_monitor = new MasterStateMonitor(NodeState.SYNCHRONIZED);
          this.m_monitor.scheduleCheckRun();
        }
      }
    }
  }

  /**
   * Fails over to newest and greatest node
   * @param currentMaster Current master node
   * @return The new master node
   * @throws Exception
   */
  private WorkerNode failover(final CuratorFramework client, final MasterNodeValue currentMaster, final NodeState minimalState) throws Exception {
    // With failover disabled the recorded master is left as it is, and the monitor keeps
    // rescheduling its check.
    if (!this.m_autoFailover) {
      // no failover at all
      s_logger.debug("Not failing over because automatic failover is disabled");
      return null;
    }

    WorkerNode nextMaster = this.chooseNextMaster(client, minimalState, currentMaster);
    if (nextMaster != null) {
      s_logger.error(String.format("New master node is \"%s\".", nextMaster.getName()));

      this.setMaster(client, nextMaster);

      // Notify recipient
      this.m_postgresStateChangeListener.onFailover(currentMaster, nextMaster);
    }
    else {
      s_logger.fatal("No Postgre nodes available to failover to.");
      // If there is no master then the master should be deleted if it wasn't deleted already
      MasterNodeValue.deleteMasterNode(client);
    }

    return nextMaster;
  }

  /**
   * Choose the next master node for Postgres
   * @param minimalState the minimum required state of each node to be chosen
   * @param currentMaster the current master node value to ignore while failing over
   * @return The newest and greatest Postgres node
   */
  private WorkerNode chooseNextMaster(final CuratorFramework client, final NodeState minimalState, final MasterNodeValue currentMaster) throws Exception {
    // With no connected node there is nothing to choose, and ZooKeeper is not queried.
    if (this.m_connectedNodes.isEmpty()) {
      return null;
    }

    Collection<String> candidates = new ArrayList<String>();
    for (String candidate : this.m_allNodes) {
      // Only the current master's host is excluded, compared case-insensitively and ignoring the
      // port. Configured nodes that are not connected stay in the candidate list.
      if (currentMaster != null && currentMaster.getHost().equalsIgnoreCase(candidate)) {
        continue;
      }
      candidates.add(candidate);
    }

    String lastMaster = PostgresManager.getLastMasterNodeString(client);
    WorkerNode node = WorkerNode.mostUpToDate(client, minimalState, this.m_preferredMasterNode, this.m_holdoffPeriodMillis, candidates, lastMaster, this.m_postgresTimeout, this.m_postgresTimeUnit);
    if (node == null) {
      s_logger.fatal("No Postgre nodes available to start as master.");
    }
    else if (node.getName().equals(this.m_preferredMasterNode)) {
      s_logger.info(String.format("Preferred Postgres master node \"%s\" connected. Starting as master.", node));
    }
    else {
      s_logger.info(String.format("Most up-to-date Postgres node is \"%s\". Starting as master.", node));
    }

    return node;
  }

  /**
   * Monitoring class for the current master state
   */
  private class MasterStateMonitor implements Runnable {
    /**
     * Each monitor owns its executor. Once shut down, scheduleCheckRun does nothing, so callers
     * replace the monitor instead of restarting it.
     */
    private final ScheduledExecutorService m_monitorExecutor = Executors.newSingleThreadScheduledExecutor();
    private final Object m_executorLock = new Object();
    private ScheduledFuture<?> m_current = null;
    private final NodeState m_minimumState;

    public MasterStateMonitor(final NodeState minimumState) {
      this.m_minimumState = minimumState;
    }

    @Override
    public void run() {
      boolean allConnected = PostgresController.this.m_connectedNodes.size() == PostgresController.this.m_allNodes.size();
      if (!allConnected) {
        List<String> disconnected = new ArrayList<String>();
        for (String pgNode : PostgresController.this.m_allNodes) {
          if (!PostgresController.this.m_connectedNodes.contains(pgNode)) {
            disconnected.add(pgNode);
          }
        }
        allConnected = disconnected.isEmpty();
        if (!allConnected) {
          // m_postgresTimeout is in milliseconds, for example 30000 is logged as 30 seconds.
          s_logger.warn(String.format("Not all Postgres nodes are UP after %d seconds", TimeUnit.SECONDS.convert(PostgresController.this.m_postgresTimeout, TimeUnit.MILLISECONDS)));
          s_logger.warn(String.format("Disconnected nodes are: %s", StringUtils.join(disconnected, ", ")));
        }
      }

      if (allConnected) {
        s_logger.info("All Postgres worker nodes are UP");
      }

      // If no available master node is selected - trigger failover
      MasterNodeValue selectedMaster = null;
      try {
        selectedMaster = MasterNodeValue.getMasterNodeValue(PostgresController.this.m_client);

        // The check is only rescheduled when no master is AVAILABLE, or when an error occurs.
        // Otherwise this run is the last, and isDone() then returns true.
        if (selectedMaster == null || selectedMaster.getState() != NodeState.AVAILABLE) {
          if (selectedMaster == null) {
            s_logger.error("No master Postgres node is selected");
          }
          else {
            s_logger.error(String.format("Selected master Postgres node %s didn't start", selectedMaster));
          }

          if (PostgresController.this.m_connectedNodes.size() > 0) {

            s_logger.info("Triggering failover...");

            // selectedMaster may be null, in which case chooseNextMaster excludes no host.
            PostgresController.this.failover(PostgresController.this.m_client, selectedMaster, this.m_minimumState);
          }
          else {
            s_logger.fatal("No Postgres nodes connected");
          }

          // re-schedule a new check run
          this.scheduleCheckRun();
        }
        else {
          s_logger.info("Master Postgres node is selected");
        }
      } catch (Exception e) {
        s_logger.error(String.format("Unable to detect if master is UP. Will try again in %d seconds", TimeUnit.SECONDS.convert(PostgresController.this.m_failoverTimeout, TimeUnit.MILLISECONDS)), e);
        // re-schedule a new check run
        this.scheduleCheckRun();
      }
    }

    public void scheduleCheckRun() {
      synchronized (this.m_executorLock) {
        if (!this.m_monitorExecutor.isShutdown()) {
          // A one-shot check delayed by the session timeout. run() reschedules it itself when
          // needed.
          this.m_current = this.m_monitorExecutor.schedule(this, PostgresController.this.m_postgresTimeout, TimeUnit.MILLISECONDS);
        }
      }
    }

    public boolean isDone() {
      synchronized (this.m_executorLock) {
        // False when no check was ever scheduled.
        return this.m_current != null ? this.m_current.isDone() : false;
      }
    }

    public void shutdown() throws InterruptedException {
      synchronized (this.m_executorLock) {
        if (this.m_current != null) {
          // Does not interrupt a check that is already running.
          this.m_current.cancel(false);
        }

        if (!this.m_monitorExecutor.isShutdown()) {
          this.m_monitorExecutor.shutdown();
        }
      }

      // Waits outside m_executorLock because a check that is still running calls scheduleCheckRun,
      // which needs that lock; waiting while holding it would stall until the timeout. The wait is
      // bounded by m_failoverTimeout (60000 ms by default), and its result is ignored.
      this.m_monitorExecutor.awaitTermination(PostgresController.this.m_failoverTimeout, TimeUnit.MILLISECONDS);
    }
  }
}
