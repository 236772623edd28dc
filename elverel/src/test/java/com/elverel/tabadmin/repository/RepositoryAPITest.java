/*
 * Exercises RepositoryAPI against one in-process ZooKeeper server shared by the class, with each
 * test opening its own session under the controller digest login. Tests build state by registering
 * WorkerNode entries with a state and timestamp, and by writing a MasterNodeValue. They then call
 * the API and check the resulting tree, the timestamps or the exception thrown. After each test
 * the whole /postgres tree is deleted and the session closed, including the persistent timestamp
 * nodes beneath it, so every test starts from an empty tree.
 */
package com.elverel.tabadmin.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.cluster.zk.api.FailoverException;
import com.elverel.cluster.zk.api.PreferredPrimaryNotSetException;
import com.elverel.cluster.zk.api.RepositoryFailoverFailureCode;
import com.elverel.cluster.zk.postgres.MasterNodeValue;
import com.elverel.cluster.zk.postgres.NodeState;
import com.elverel.cluster.zk.postgres.PostgresZkInterface;
import com.elverel.cluster.zk.postgres.WorkerNode;
import com.elverel.cluster.zk.utils.ZKConnectionBuilder;
import com.elverel.tdfs.common.zkauth.DigestAuthProvider;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.test.TestingServer;
import org.apache.zookeeper.ZooDefs;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The repository operations against a ZooKeeper laid out as the cluster controllers lay it out.
 */
class RepositoryAPITest {
    static final String USER = "clustercontroller";
    static final String PASSWORD = "secret";

    private static TestingServer s_server;
    private CuratorFramework m_controller;
    private final RepositoryAPI m_api = new RepositoryAPI();

    @BeforeAll
    static void startZooKeeper() throws Exception {
        s_server = new TestingServer();
    }

    @AfterAll
    static void stopZooKeeper() throws Exception {
        s_server.close();
    }

    /** A session logged in as the controllers, whose nodes only that login may touch. */
    static CuratorFramework controllerSession(TestingServer server) throws Exception {
        CuratorFramework client = new ZKConnectionBuilder(server.getConnectString(), null)
            .setAuthProvider(new DigestAuthProvider(USER, PASSWORD)).openConnection();
        // Blocks until the session is connected, so the first create or read in a test does not
        // race the connection being set up.
        client.blockUntilConnected();
        return client;
    }

    /**
     * The timestamp gaps of 20,000 and 40,000 in the hold-off test are expected to fall below and
     * above the holdoff of 30 given here.
     */
    static Map<String, Object> settings(TestingServer server) {
        Map<String, Object> settings = new HashMap<>();
        settings.put("coordinationservice.hosts", server.getConnectString());
        settings.put("clustercontroller.zookeeper.username", USER);
        settings.put("clustercontroller.zookeeper.password", PASSWORD);
        settings.put("ha2.enabled", "true");
        settings.put("pgsql.host", "configured-host");
        settings.put("pgsql.port", 5432);
        settings.put("extract.reaper.holdoff", "30");
        settings.put("clustercontroller.pgsql_connection_timeout_ms", "1000");
        settings.put("clustercontroller.pgsql_connection_attempts", "3");
        return settings;
    }

    @BeforeEach
    void connect() throws Exception {
        m_controller = controllerSession(s_server);
    }

    @AfterEach
    void clear() throws Exception {
        m_controller.delete().deletingChildrenIfNeeded().forPath("/postgres");
        m_controller.close();
    }

    /**
     * With null ACLs the worker gets the client's default ACLs. create writes CONNECTED and a 0
     * timestamp; since this instance has written no state yet, setState then overwrites both.
     * Every worker uses port 5432.
     */
    private WorkerNode worker(String host, NodeState state, long timestamp) throws Exception {
        WorkerNode node = new WorkerNode(host, 5432);
        node.create(m_controller, null);
        node.setState(m_controller, state, timestamp);
        return node;
    }

    @Test
    void ensureNextActiveRepositoryLeavesOnlyThisNodesTimestamp() throws Exception {
        worker("db1", NodeState.AVAILABLE, 1000);
        worker("db2", NodeState.SYNCHRONIZED, 2000);

        // db2 held the highest timestamp, 2000. Afterwards db1's timestamp node is expected to be
        // gone and db2's to be raised above 2000.
        m_api.ensureNextActiveRepository(settings(s_server), "db2", 5432);

        assertEquals(Arrays.asList("db2:5432"), m_controller.getChildren().forPath(WorkerNode.ZK_TIMESTAMPS));
        assertTrue(new WorkerNode("db2", 5432).getTimestamp(m_controller) > 2000);
    }

    @Test
    void isSafeToRemoveWeighsTheOtherNodesAgainstTheHoldOff() throws Exception {
        Map<String, Object> settings = settings(s_server);
        worker("db1", NodeState.AVAILABLE, 100_000);
        // A host with no worker node is expected to be removable. DB1 matches db1 regardless of
        // case, and db1 is the only node at this point.
        assertTrue(m_api.isSafeToRemove(settings, "unknown"), "a host with no node");
        assertFalse(m_api.isSafeToRemove(settings, "DB1"), "the only node");

        WorkerNode db2 = worker("db2", NodeState.SYNCHRONIZED, 80_000);
        // db2 trails db1 by 100,000 - 80,000 = 20,000, which is within the hold-off.
        assertTrue(m_api.isSafeToRemove(settings, "db1"), "another node lags by less than the hold-off");
        // The state equals the last one written through db2, so only the timestamp changes, to
        // 60,000, making the lag 40,000.
        db2.setState(m_controller, NodeState.SYNCHRONIZED, 60_000);
        assertFalse(m_api.isSafeToRemove(settings, "db1"), "the other node lags by more than the hold-off");

        // Standalone is given as a Boolean here. With it set, even the host with no node is not
        // removable.
        settings.put("mode.standalone.enabled", true);
        assertFalse(m_api.isSafeToRemove(settings, "unknown"), "standalone");
    }

    @Test
    void oneHostRegisteredUnderTwoCasesIsStillTheOnlyNode() throws Exception {
        // db1 and DB1 are separate ZooKeeper nodes, but WorkerNode.equals and hashCode ignore
        // case, so any set of WorkerNodes keeps only one of them. The API is expected to see a
        // single node.
        worker("db1", NodeState.AVAILABLE, 1000);
        worker("DB1", NodeState.AVAILABLE, 1000);

        assertFalse(m_api.isSafeToRemove(settings(s_server), "db1"));
    }

    @Test
    void failoverRefusesWithoutATargetOrAReadyNode() throws Exception {
        Map<String, Object> settings = settings(s_server);
        // An empty preferred target is refused before the host is examined. An empty host with no
        // target is treated as an argument error.
        assertThrows(PreferredPrimaryNotSetException.class, () -> m_api.failoverRepository(settings, "db1", Optional.of("")));
        assertThrows(IllegalArgumentException.class, () -> m_api.failoverRepository(settings, "", Optional.empty()));

        // With no db1 node at all the code is TARGET_NODE_PG_ABSENT_OR_NOT_RUNNING. A FAILED db1
        // gives TARGET_NODE_PG_NOT_READY instead.
        FailoverException absent = assertThrows(FailoverException.class, () -> m_api.failoverRepository(settings, "db1", Optional.empty()));
        assertEquals(RepositoryFailoverFailureCode.TARGET_NODE_PG_ABSENT_OR_NOT_RUNNING, absent.getCode());

        worker("db1", NodeState.FAILED, 0);
        FailoverException notReady = assertThrows(FailoverException.class, () -> m_api.failoverRepository(settings, "db1", Optional.empty()));
        assertEquals(RepositoryFailoverFailureCode.TARGET_NODE_PG_NOT_READY, notReady.getCode());
    }

    @Test
    void failoverWaitsForTheTargetToBecomeAvailable() throws Exception {
        WorkerNode db2 = worker("db2", NodeState.SYNCHRONIZED, 1000);
        MasterNodeValue.create("db1", 5432, NodeState.AVAILABLE).setValue(m_controller);

        // The failover runs on another thread because it waits for db2 to report AVAILABLE, and
        // this thread supplies that below.
        CompletableFuture<Void> failover = CompletableFuture.runAsync(() -> {
            try {
                m_api.failoverRepository(settings(s_server), null, Optional.of("db2"));
            } catch (Exception e) {
                // runAsync takes a Runnable, so checked exceptions are wrapped here; get later
                // rethrows them as an ExecutionException.
                throw new IllegalStateException(e);
            }
        });
        // The new primary's manager sees the master value name it and reports AVAILABLE.
        while (!MasterNodeValue.getMasterNodeValue(m_controller).equalsHostPort("db2", 5432)) {
            Thread.sleep(50);
        }
        // The last state written through db2 was SYNCHRONIZED, so this write goes through. The
        // timestamp stays at 1000.
        db2.setState(m_controller, NodeState.AVAILABLE);
        // Waits at most ten seconds, so a failover that never finishes fails the test with a
        // TimeoutException.
        failover.get(10, TimeUnit.SECONDS);

        assertEquals("db2:5432/AVAILABLE", MasterNodeValue.getMasterNodeValue(m_controller).toString());
        assertEquals("db2", PostgresZkInterface.getLastMasterNodeString(m_controller));

        // A new primary that cannot be recorded as the last one fails the failover.
        worker("db1", NodeState.AVAILABLE, 2000);
        // Leaves only world read access on the last-master node, so the controller session can no
        // longer write to it.
        m_controller.setACL().withACL(ZooDefs.Ids.READ_ACL_UNSAFE).forPath(PostgresZkInterface.ZK_POSTGRES_LAST_MASTER);
        assertThrows(FailoverException.class, () -> m_api.failoverRepository(settings(s_server), null, Optional.of("db1")));
    }
}
