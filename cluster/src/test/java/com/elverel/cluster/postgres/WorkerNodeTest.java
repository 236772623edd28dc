/*
 * Tests WorkerNode.mostUpToDate over three workers written before each test: db1 and db2 are
 * SYNCHRONIZED at timestamps 100000 and 90000, and db3 is only CONNECTED at 200000. The newest
 * node at or above the minimum state wins, unless a preferred node or the last master trails it by
 * less than the given margin. Creating a worker is checked to put the given ACL on both its
 * znodes.
 */
package com.elverel.cluster.postgres;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.elverel.cluster.ControllerFixture;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.test.TestingServer;
import org.apache.zookeeper.ZooDefs;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The choice of the most up-to-date node, which primary selection and failover rest on.
 */
class WorkerNodeTest
{
    private TestingServer m_zkServer;
    private CuratorFramework m_zk;

    @BeforeEach
    void start() throws Exception
    {
        m_zkServer = new TestingServer();
        m_zk = ControllerFixture.controllerSession(m_zkServer);
        ControllerFixture.worker(m_zk, "db1", NodeState.SYNCHRONIZED, 100_000);
        ControllerFixture.worker(m_zk, "db2", NodeState.SYNCHRONIZED, 90_000);
        ControllerFixture.worker(m_zk, "db3", NodeState.CONNECTED, 200_000);
    }

    @AfterEach
    void stop() throws Exception
    {
        m_zk.close();
        m_zkServer.close();
    }

    /**
     * All three workers are candidates, and the margins are read as milliseconds; the chosen
     * node's name or null is returned.
     */
    private String best(NodeState minimum, String preferred, long holdoff, String lastMaster, long uncertainty) throws Exception
    {
        WorkerNode node = WorkerNode.mostUpToDate(m_zk, minimum, preferred, holdoff, Arrays.asList("db1", "db2", "db3"),
                                                  lastMaster, uncertainty, TimeUnit.MILLISECONDS);
        return node == null ? null : node.getName();
    }

    @Test
    void theNewestNodeOfTheMinimumStateWinsUnlessAPreferredOrLastMasterIsCloseEnough() throws Exception
    {
        // With CONNECTED as the minimum, db3 qualifies and its 200000 is newest; with SYNCHRONIZED
        // it drops out and db1 wins; no node is AVAILABLE, so null.
        assertEquals("db3", best(NodeState.CONNECTED, null, 0, null, 0));
        assertEquals("db1", best(NodeState.SYNCHRONIZED, null, 0, null, 0));
        assertNull(best(NodeState.AVAILABLE, null, 0, null, 0));

        // db2 trails db1 by 10000 ms: a 30000 hold-off keeps db2, but a hold-off of exactly 10000
        // does not, so the gap must be strictly smaller.
        assertEquals("db2", best(NodeState.SYNCHRONIZED, "db2", 30_000, null, 0), "preferred inside the hold-off");
        assertEquals("db1", best(NodeState.SYNCHRONIZED, "db2", 10_000, null, 0), "preferred outside the hold-off");
        // Here a gap equal to the uncertainty, 10000, still keeps the last master, unlike the
        // hold-off above.
        assertEquals("db2", best(NodeState.SYNCHRONIZED, null, 0, "db2", 10_000), "last master inside its uncertainty");
        assertEquals("db1", best(NodeState.SYNCHRONIZED, null, 0, "db2", 5_000), "last master outside its uncertainty");
    }

    @Test
    void aNewWorkerAndItsTimestampTakeTheGivenAcls() throws Exception
    {
        // Both the worker znode and its timestamp znode under ZK_TIMESTAMPS are expected to carry
        // the ACL passed here.
        new WorkerNode("db4", 5432).create(m_zk, ZooDefs.Ids.OPEN_ACL_UNSAFE);

        assertEquals(ZooDefs.Ids.OPEN_ACL_UNSAFE, m_zk.getACL().forPath("/postgres/db4:5432"));
        assertEquals(ZooDefs.Ids.OPEN_ACL_UNSAFE, m_zk.getACL().forPath(WorkerNode.ZK_TIMESTAMPS + "/db4:5432"));
    }
}
