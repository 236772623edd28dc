/*
 * Checks the admin API's choice of the next primary, and its failover, against an in-process
 * ZooKeeper. Worker nodes and the master value are written directly, as their managers would write
 * them. Each test gets a fresh server, a session logged in as the controllers, and API parameters
 * built from the same connect string and credentials.
 */
package com.elverel.cluster.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elverel.cluster.ControllerFixture;
import com.elverel.cluster.postgres.MasterNodeValue;
import com.elverel.cluster.postgres.NodeState;
import com.elverel.cluster.postgres.PostgresManager;
import com.elverel.cluster.postgres.WorkerNode;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.test.TestingServer;
import org.apache.zookeeper.ZooDefs;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The controller's admin API choosing the next primary and failing over to it (J10).
 */
class TabadminAPITest
{
    private TestingServer m_zkServer;
    private CuratorFramework m_zk;
    private ZooKeeperParams m_params;

    @BeforeEach
    void start() throws Exception
    {
        m_zkServer = new TestingServer();
        m_zk = ControllerFixture.controllerSession(m_zkServer);
        m_params = ZooKeeperParams.create(m_zkServer.getConnectString(), ControllerFixture.ZK_USER, ControllerFixture.ZK_PASSWORD);
    }

    @AfterEach
    void stop() throws Exception
    {
        m_zk.close();
        m_zkServer.close();
    }

    @Test
    void chooseNextNamesTheNewestNodeBesideThePrimary() throws Exception
    {
        // With no worker nodes registered there is no candidate, so the choice fails.
        assertThrows(FailoverException.class, () -> TabadminAPI.chooseNext(m_params, null, 30_000));

        ControllerFixture.worker(m_zk, "db1", NodeState.AVAILABLE, 300_000);
        ControllerFixture.worker(m_zk, "db2", NodeState.SYNCHRONIZED, 100_000);
        ControllerFixture.worker(m_zk, "db3", NodeState.SYNCHRONIZED, 200_000);
        MasterNodeValue.create("db1", 5432, NodeState.AVAILABLE).setValue(m_zk);

        // db1 is the primary, so it is skipped even though its timestamp is the newest. Of db2
        // (100000) and db3 (200000), the later one wins.
        assertEquals("db3", TabadminAPI.chooseNext(m_params, null, 30_000));
        // Naming db2 as the second argument, with 200000 as the third, makes db2 the answer
        // instead of db3.
        assertEquals("db2", TabadminAPI.chooseNext(m_params, "db2", 200_000), "the active one inside the hold-off");
    }

    @Test
    void failoverMovesThePrimaryOnceTheTargetIsAvailable() throws Exception
    {
        ControllerFixture.worker(m_zk, "db1", NodeState.AVAILABLE, 2000);
        WorkerNode db2 = ControllerFixture.worker(m_zk, "db2", NodeState.SYNCHRONIZED, 1000);
        MasterNodeValue.create("db1", 5432, NodeState.AVAILABLE).setValue(m_zk);
        // Failover is refused for the current primary and for a node that never registered.
        assertThrows(FailoverException.class, () -> TabadminAPI.failover(m_params, "db1", 5432, 1000, 3), "already the primary");
        assertThrows(FailoverException.class, () -> TabadminAPI.failover(m_params, "db9", 5432, 1000, 3), "not connected");

        // Runs on another thread because failover waits for the target to report AVAILABLE, and
        // the loop below supplies that report.
        CompletableFuture<Void> failover = CompletableFuture.runAsync(() -> {
            try
            {
                TabadminAPI.failover(m_params, "db2", 5432, 1000, 3);
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
        });
        // The new primary's manager sees the master value name it and reports AVAILABLE.
        while (!MasterNodeValue.getMasterNodeValue(m_zk).equalsHostPort("db2", 5432))
        {
            Thread.sleep(50);
        }
        // Setting AVAILABLE lets the waiting failover finish. get bounds the wait to 10 seconds
        // and rethrows any failure from the other thread.
        db2.setState(m_zk, NodeState.AVAILABLE);
        failover.get(10, TimeUnit.SECONDS);

        assertEquals("db2:5432/AVAILABLE", MasterNodeValue.getMasterNodeValue(m_zk).toString());
        assertEquals("db2", PostgresManager.getLastMasterNodeString(m_zk));

        // A new primary that cannot be recorded as the last one fails the failover.
        m_zk.setACL().withACL(ZooDefs.Ids.READ_ACL_UNSAFE).forPath(PostgresManager.ZK_POSTGRES_LAST_MASTER);
        assertThrows(FailoverException.class, () -> TabadminAPI.failover(m_params, "db1", 5432, 1000, 3));
    }
}
