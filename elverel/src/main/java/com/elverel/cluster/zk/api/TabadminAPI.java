package com.elverel.cluster.zk.api;

import com.elverel.cluster.zk.postgres.MasterNodeValue;
import com.elverel.cluster.zk.postgres.NodeState;
import com.elverel.cluster.zk.postgres.PostgresZkInterface;
import com.elverel.cluster.zk.postgres.WorkerNode;
import com.elverel.cluster.zk.utils.ZKConnectionBuilder;
import com.elverel.tdfs.common.zkauth.DigestAuthProvider;

import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.KeeperException;

/**
 * This class holds a set of convenience methods used by tabadmin to get and set information in Zookeeper.
 */
public final class TabadminAPI
{
    /**
     * This is a static utility holder and is never instantiated.
     */
    private TabadminAPI() {}

    public static MasterNodeValue getCurrentMasterNode(ZooKeeperParams params) throws Exception
    {
        ZKConnectionBuilder zkConnBuilder = new ZKConnectionBuilder(params.getConnectionString(), params.getZkCertificates())
            .setAuthProvider(new DigestAuthProvider(params.getUser(), params.getPassword()));
        // The connection is closed when the method returns; nothing is cached between calls.
        try (CuratorFramework client = zkConnBuilder.openConnection())
        {
            return MasterNodeValue.getMasterNodeValue(client);
        }
    }

    public static void ensureNextActiveRepository(ZooKeeperParams params, String host, int port) throws Exception
    {
        ZKConnectionBuilder zkConnBuilder = new ZKConnectionBuilder(params.getConnectionString(), params.getZkCertificates())
            .setAuthProvider(new DigestAuthProvider(params.getUser(), params.getPassword()));
        try (CuratorFramework client = zkConnBuilder.openConnection())
        {
            // Delete any existing timestamps, and create a new timestamp for this node.
            try
            {
                // The whole subtree is removed, so afterwards only this node's timestamp exists.
                client.delete().deletingChildrenIfNeeded().forPath("/postgres/timestamps");
            }
            catch (KeeperException.NoNodeException ignored)
            {
                // The timestamps path may not exist yet.
            }

            WorkerNode thisNode = new WorkerNode(host, port);
            // The timestamp comes from the local clock in milliseconds and is compared against
            // other nodes' timestamps in isSafeToRemove.
            thisNode.createTimestamp(client, System.currentTimeMillis());
        }
    }

    /**
     * Ensure that the repository on the specified node has been kept in sync with other nodes in the cluster before we try to remove the node
     * from the cluster. If there are any other nodes in the cluster and the node being removed has "seen" a change in the repository that
     * none of the other nodes has "seen" within the safeWindow period, then this method will return false.
     *
     * @param params ZooKeeper connection parameters.
     * @param host Host name of the node being removed.
     * @param safeWindowMillis Window of time where updates need to be kept in sync.
     * @param standAloneMode True if connected to standalone database
     *
     * @return True if it is okay to remove the node, false otherwise.
     */
    public static boolean isSafeToRemove(final ZooKeeperParams params,
                                         final String host,
                                         final long safeWindowMillis,
                                         boolean standAloneMode) throws Exception
    {
        // Shortcut: if connecting to standalone database, no need to check ZK.
        if (standAloneMode)
        {
            // In standalone mode this returns false without opening a connection.
            return false;
        }

        ZKConnectionBuilder zkConnBuilder = new ZKConnectionBuilder(params.getConnectionString(), params.getZkCertificates())
            .setAuthProvider(new DigestAuthProvider(params.getUser(), params.getPassword()));
        try
        {
            try (CuratorFramework client = zkConnBuilder.openConnection())
            {
                WorkerNode nodeForRemoval = null;
                // Starting at 0 means that, with no other nodes, the newest remaining timestamp
                // stays 0.
                long bestRemainingTimestamp = 0L;

                Set<WorkerNode> all = WorkerNode.getAll(client);
                for (WorkerNode node : all)
                {
                    // The host is matched case-insensitively. If several nodes match, the last one
                    // iterated is used.
                    if (node.getName().equalsIgnoreCase(host))
                    {
                        nodeForRemoval = node;
                    }
                    else
                    {
                        final long timestamp = node.getTimestamp(client);
                        if (timestamp > bestRemainingTimestamp)
                        {
                            bestRemainingTimestamp = timestamp;
                        }
                    }
                }

                // If there is no node registered for removal then there is nothing to wait for.
                if (nodeForRemoval == null)
                {
                    return true;
                }

                // If there is only one active node then there is nothing to wait for.
                if (all.size() == 1)
                {
                    // Reaching here with one node means the only registered node is the one being
                    // removed.
                    return false;
                }

                // It is safe to remove the node if another active node has a timestamp that is newer than,
                // or within the safeWindow period of, the timestamp for the node to be removed.
                final long nodeForRemovalTimestamp = nodeForRemoval.getTimestamp(client);
                // Example: the removed node has 10000 and the best other node has 8000. With a
                // window of 5000 the gap is 2000, so this returns true; with a best of 4000 the
                // gap is 6000, so it returns false. Equal timestamps return true.
                return (bestRemainingTimestamp >= nodeForRemovalTimestamp || nodeForRemovalTimestamp - bestRemainingTimestamp < safeWindowMillis);
            }
        }
        catch (KeeperException.NoNodeException nne)
        {
            // The zNodes are missing, so there is nothing to wait for.
        }
        catch (KeeperException.ConnectionLossException ex)
        {
            // The message is written for a confirmation dialog; the original exception is not
            // attached.
            throw new Exception("Unable to determine whether the repository on this node has been fully synchronized with other computers in the cluster. Make sure that an up-to-date copy of the repository data is available on another node before proceeding.\n\nClick OK to proceed with removing the node. Click Cancel to stop the process of removing the node.");
        }
        catch (Exception e)
        {
            // Rethrow as a plain Exception carrying only the message.
            throw new Exception(e.getMessage());
        }

        // This is reached only after NoNodeException, when the znodes are missing.
        return true;
    }

    /**
     * Perform a failover to the specified newMaster, as long as it is not already the current master.
     * @param params ZooKeeper connection parameters
     * @param newMaster Hostname of the node to become the new master
     * @param masterPort Port of the Postgres cluster on the new node
     * @param connectionTimeout ZooKeeper connection timeout
     * @param connectionAttempts The number of connection attempts to the ZooKeeper cluster
     * @throws FailoverException
     * @throws NoSuchAlgorithmException
     */
    public static void failover(ZooKeeperParams params,
                                String newMaster,
                                final int masterPort,
                                int connectionTimeout,
                                int connectionAttempts)
        throws FailoverException, NoSuchAlgorithmException
    {
        ZKConnectionBuilder zkConnBuilder = new ZKConnectionBuilder(params.getConnectionString(), params.getZkCertificates())
            .setAuthProvider(new DigestAuthProvider(params.getUser(), params.getPassword()));

        try (CuratorFramework client = zkConnBuilder.openConnection())
        {
            MasterNodeValue current = MasterNodeValue.getMasterNodeValue(client);
            // current is null when no master is recorded, in which case failover always proceeds.
            if (current != null && current.equalsHostPort(newMaster, masterPort))
            {
                // Already the master, don't need to failover
                return;
            }

            WorkerNode node = new WorkerNode(newMaster, masterPort);
            if (!node.checkExists(client))
            {
                throw new FailoverException(String.format("Repository on Node %s is not started or connected to the cluster yet.", node),
                                            RepositoryFailoverFailureCode.TARGET_NODE_PG_ABSENT_OR_NOT_RUNNING);
            }
            NodeState state = node.getState(client);
            // compareTo uses enum declaration order, so only states declared at or after CONNECTED
            // pass.
            if (NodeState.CONNECTED.compareTo(state) > 0)
            {
                throw new FailoverException(String.format("Specified failover target is unavailable because it is %s.", state),
                                            RepositoryFailoverFailureCode.TARGET_NODE_PG_NOT_READY);
            }

            // Timeout scales with the ZooKeeper connection timeout and number of attempts.
            long failoverTimeout = 4 * connectionTimeout * connectionAttempts;
            // The timeout is used as milliseconds. Example: connectionTimeout 15000 with 3
            // attempts gives 4 * 15000 * 3 = 180000 ms.
            failover(client, node, failoverTimeout);
        }
        catch (FailoverException fe)
        {
            // This is rethrown unchanged so its failure code is not replaced by the generic
            // wrapper below.
            throw fe;
        }
        catch (UnknownHostException uhe)
        {
            // The exception message holds the name that could not be resolved.
            throw new FailoverException(String.format("Cannot connect to %s", uhe.getMessage()),
                                        RepositoryFailoverFailureCode.TARGET_UNKNOWN);
        }
        catch (KeeperException.ConnectionLossException cle)
        {
            throw new FailoverException(String.format("Lost connection to %s", cle.getPath()),
                                        RepositoryFailoverFailureCode.TARGET_CONNECTION_LOSS);
        }
        catch (Exception e)
        {
            throw new FailoverException(e);
        }
    }

    /**
     * Failover from the current master node to the specified node and block until the postgres cluster connects to it.
     */
    private static void failover(CuratorFramework client, WorkerNode node, long failoverTimeout) throws Exception
    {
        // Create the new master value with only the host and port.
        MasterNodeValue master = MasterNodeValue.create(node.getName(), node.getPort());
        // The callback counts this down once, whether its writes succeed or fail.
        CountDownLatch finished = new CountDownLatch(1);
        AtomicReference<FailoverException> callbackException = new AtomicReference<FailoverException>();
        // The trigger is registered before the master value is written, so a status change caused
        // by that write cannot be missed.
        node.triggerWhenStatusChanges(
            client,
            () -> {
                try
                {
                    // Once the node reports AVAILABLE, the master value is rewritten with that
                    // state and the node is recorded as the last master.
                    MasterNodeValue.create(node.getName(), node.getPort(), NodeState.AVAILABLE).setValue(client);
                    PostgresZkInterface.setLastMasterNodeValue(client, node.getName());
                }
                catch (Exception e)
                {
                    // Errors cannot propagate out of the callback thread, so they are stored for
                    // the waiting caller.
                    callbackException.set(new FailoverException(e));
                }
                finished.countDown();
            },
            NodeState.AVAILABLE,
            failoverTimeout,
            TimeUnit.MILLISECONDS);

        // Writing the new master value, without a state, is what starts the switch.
        master.setValue(client);
        // Block until we know the status has actually changed to AVAILABLE on the master.
        if (!finished.await(failoverTimeout, TimeUnit.MILLISECONDS))
        {
            // On timeout, an error recorded by the callback takes precedence over the generic
            // UNKNOWN failure.
            FailoverException failoverException = callbackException.get();
            if (null == failoverException)
            {
                failoverException =
                    new FailoverException("New master node didn't start properly after failover", RepositoryFailoverFailureCode.UNKNOWN);
            }
            throw failoverException;
        }
        // The callback ran, but its writes may have failed.
        if (null != callbackException.get())
        {
            throw callbackException.get();
        }
    }

}
