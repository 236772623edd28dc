package com.elverel.cluster.api;

import com.elverel.cluster.controller.ZKConnectionBuilder;
import com.elverel.cluster.postgres.MasterNodeValue;
import com.elverel.cluster.postgres.NodeState;
import com.elverel.cluster.postgres.PostgresManager;
import com.elverel.cluster.postgres.WorkerNode;
import com.elverel.tdfs.common.zkauth.DigestAuthProvider;

import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.KeeperException;

/**
 * Static entry points only. Each call opens its own ZooKeeper connection and closes it before
 * returning.
 */
public final class TabadminAPI {
    private TabadminAPI() {}

    /**
     * Makes this host:port the preferred next active repository by leaving its timestamp as the
     * only recorded one.
     */
    public static void ensureNextActiveRepository(
        ZooKeeperParams zkParams,
        String hostName,
        int port
    ) throws Exception {
        ZKConnectionBuilder zkConnBuilder =
            new ZKConnectionBuilder(zkParams.getConnectionString())
                .setAuthProvider(new DigestAuthProvider(
                    zkParams.getUser(),
                    zkParams.getPassword()));
        try (CuratorFramework client = zkConnBuilder.openConnection()) {
            // Delete the timestamps directory
            try {
                // Deletes every node's timestamp, not just this one, so a peer whose clock runs
                // ahead cannot outrank the entry written below. deletingChildrenIfNeeded is
                // required because a plain delete fails on a node with children.
                client.delete()
                    .deletingChildrenIfNeeded()
                    .forPath("/postgres/timestamps");
            } catch (KeeperException.NoNodeException e) {
                // Ignore it if there is no /timestamps node
            }

            // Create timestamp for this node to be highest
            WorkerNode thisNode = new WorkerNode(hostName, port);
            long timestamp = System.currentTimeMillis();
            thisNode.createTimestamp(client, timestamp);
        }
    }

    /**
     * Returns true when the target is not registered, or when some other node's timestamp lags the
     * target's by less than the holdoff period. Returns false when the target is the only
     * registered node.
     */
    public static boolean isSafeToRemove(
        ZooKeeperParams zkParams,
        String hostToRemove,
        int portToRemove,
        long holdoffPeriodMillis
    ) throws Exception {
        ZKConnectionBuilder zkConnBuilder =
            new ZKConnectionBuilder(zkParams.getConnectionString())
                .setAuthProvider(new DigestAuthProvider(
                    zkParams.getUser(),
                    zkParams.getPassword()));

        try (CuratorFramework client = zkConnBuilder.openConnection()) {
            WorkerNode node = null;
            // Starts at 0, so other nodes with no later timestamp make the lag equal the target's
            // full timestamp.
            long mostUpToDateTimestamp = 0;
            Set<WorkerNode> nodes = WorkerNode.getAll(client);
            for (WorkerNode candidate : nodes) {
                // Host names match case-insensitively, but the port must match exactly.
                if (candidate.getName().equalsIgnoreCase(hostToRemove) &&
                    candidate.getPort() == portToRemove) {
                    node = candidate;
                } else {
                    long timestamp = candidate.getTimestamp(client);
                    if (timestamp > mostUpToDateTimestamp) {
                        mostUpToDateTimestamp = timestamp;
                    }
                }
            }

            // Can not find delete node, safe to remove
            if (node == null) {
                return true;
            }

            // If has only one node now, nothing to do for removal
            if (nodes.size() == 1) {
                return false;
            }

            // Safe to remove if another node is at least as up to date as the
            // node being removed, or lags behind it by less than the holdoff period
            long timestampToRemove = node.getTimestamp(client);
            // Example: target 10000, best other 9500. A holdoff of 1000 gives a lag of 500, which
            // is under 1000, so true. A holdoff of 500 gives false. The first clause only matters
            // when holdoffPeriodMillis is zero or negative.
            return (mostUpToDateTimestamp >= timestampToRemove ||
                    timestampToRemove - mostUpToDateTimestamp < holdoffPeriodMillis);
        } catch (KeeperException.NoNodeException enne) {
            return true;
        } catch (KeeperException.ConnectionLossException e) {
            // Connection loss gets its own user-facing message so the caller can offer proceed or
            // cancel.
            throw new Exception (
                "Unable to determine whether the repository on this node has " +
                "been fully synchronized with other computers in the cluster. " +
                "Make sure that an up-to-date copy of the repository data is " +
                "available on another node before proceeding.\n\n" +
                "Click OK to proceed with removing the node. " +
                "Click Cancel to stop the process of removing the node.");
        } catch (Exception e) {
            // Rewrapped as a plain Exception that keeps only the message.
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Returns the host name of the most up-to-date CONNECTED node other than the current master,
     * or throws FailoverException when none qualifies.
     */
    public static String chooseNext(
        ZooKeeperParams zkParams,
        String active,
        long holdoffPeriodMillis
    ) throws FailoverException, NoSuchAlgorithmException {
        ZKConnectionBuilder zkConnBuilder =
            new ZKConnectionBuilder(zkParams.getConnectionString())
            .setAuthProvider(new DigestAuthProvider(
                zkParams.getUser(),
                zkParams.getPassword()));
        try (CuratorFramework client = zkConnBuilder.openConnection()) {
            Set<String> knownNames = new HashSet<String>();
            MasterNodeValue currentMasterValue = MasterNodeValue.getMasterNodeValue(client);
            // With no master value recorded, knownNames stays empty and null is passed below.
            if (currentMasterValue != null) {
                Set<WorkerNode> allNodes = WorkerNode.getAll(client);
                for (WorkerNode node : allNodes) {
                    if (!currentMasterValue.equalsHostPort(node.getName(), node.getPort())) {
                        // Stores names only, so nodes on the same host with different ports count
                        // once.
                        knownNames.add(node.getName());
                    }
                }
            }
            // An empty name set is passed as null, not as an empty set.
            WorkerNode nextActive = WorkerNode.mostUpToDate(client, NodeState.CONNECTED, active, holdoffPeriodMillis, knownNames.size() == 0 ? null : knownNames);
            if (nextActive == null) {
                throw new FailoverException("A passive repository is not available.");
            }
            return nextActive.getName();
        } catch (FailoverException fe) {
            // Rethrown unchanged so the catch-all below does not wrap it a second time.
            throw fe;
        } catch (UnknownHostException uhe) {
            throw new FailoverException(String.format("Cannot connect to %s", uhe.getMessage()));
        } catch (Exception e) {
            throw new FailoverException(e);
        }
    }

    /**
     * Perform a failover from one postgres node to the other.  This function
     * notifies the controller of a change in master and then checks that the
     * new node reports itself as available before the timeout passes.
     *
     * @param zkParams The ZooKeeper param object containing the connection string,
     * user, and password for the ZK connection.
     * @param newMaster The hostname / ip string for the node to become active
     * @param masterPort The local port to connect to the postgres process
     * @param connectionTimeout The connection timeout in milliseconds, used to derive the failover timeout
     * @param connectionAttempts The number of connection attempts used to derive the failover timeout
     */
    public static void failover(
        ZooKeeperParams zkParams,
        String newMaster,
        int masterPort,
        int connectionTimeout,
        int connectionAttempts
    ) throws FailoverException, NoSuchAlgorithmException {
        // Public overload validates the target before switching. It refuses the current master, an
        // unregistered node, and any state declared before CONNECTED.
        ZKConnectionBuilder zkConnBuilder =
            new ZKConnectionBuilder(zkParams.getConnectionString())
            .setAuthProvider(new DigestAuthProvider(
                zkParams.getUser(),
                zkParams.getPassword()));
        try (CuratorFramework client = zkConnBuilder.openConnection()) {
            MasterNodeValue currentMasterValue = MasterNodeValue.getMasterNodeValue(client);

            if (currentMasterValue != null &&
                currentMasterValue.equalsHostPort(newMaster, masterPort)) {
                throw new FailoverException("Specified failover target is the current active repository.");
            }

            WorkerNode node = new WorkerNode(newMaster, masterPort);

            if (!node.checkExists(client)) {
                throw new FailoverException(String.format("Node %s is not connected", node));
            }

            NodeState status = node.getState(client);
            // Enum compareTo follows declaration order. States declared at or after CONNECTED
            // pass, and earlier ones are rejected.
            if (NodeState.CONNECTED.compareTo(status) > 0) {
                throw new FailoverException(String.format(
                    "Specified failover target is unavailable because it is %s.",
                    status));
            } else {
                // Timeout is 4 × connectionTimeout × connectionAttempts in milliseconds. For
                // example, 15000 and 3 give 180000.
                failover(client, node, 4 * connectionTimeout * connectionAttempts);
            }
        } catch (FailoverException fe) {
            throw fe;
        } catch (UnknownHostException uhe) {
            throw new FailoverException(String.format("Cannot connect to %s", uhe.getMessage()));
        } catch (Exception e) {
            throw new FailoverException(e);
        }
    }

    /**
     * Writes the new master value, then waits up to failoverTimeout for the node to report
     * AVAILABLE.
     */
    private static void failover(
        final CuratorFramework client,
        final WorkerNode node,
        long failoverTimeout
    ) throws Exception {
        final MasterNodeValue master = MasterNodeValue.create(node.getName(), node.getPort());

        final CountDownLatch finished = new CountDownLatch(1);

        // The callback runs on another thread. The exception is set before countDown, so the
        // waiting thread sees it after the latch is released.
        final AtomicReference<FailoverException> callbackException = new AtomicReference<FailoverException>();
        // The watcher is registered before the master value is written, so an AVAILABLE transition
        // that follows the write immediately is not missed.
        node.triggerWhenStatusChanges(client, new Runnable() {
            @Override
            public void run() {
                try {
                    // The new master reached the awaited state.  Record it as the
                    // master and mark it as available.
                    MasterNodeValue.create(node.getName(), node.getPort(), NodeState.AVAILABLE).setValue(client);
                    PostgresManager.setLastMasterNodeValue(client, node.getName());
                } catch (Exception e) {
                    callbackException.set(new FailoverException(e));
                }
                // Counted down on both the success and failure paths, so the waiter never hangs on
                // a callback error.
                finished.countDown();
            }
        }, NodeState.AVAILABLE, failoverTimeout, TimeUnit.MILLISECONDS);

        master.setValue(client);

        // Uses the same timeout as the watcher, so both give up at about the same time.
        if (!finished.await(failoverTimeout, TimeUnit.MILLISECONDS)) {
            // On timeout, a failure recorded by the callback is preferred over the generic
            // message.
            FailoverException failoverException = callbackException.get();
            if (failoverException == null) {
                failoverException = new FailoverException("New master node didn't start properly after failover");
            }

            throw failoverException;
        }
        // The callback ran, but its writes may have failed.
        if (callbackException.get() != null) {
            throw callbackException.get();
        }
    }
}
