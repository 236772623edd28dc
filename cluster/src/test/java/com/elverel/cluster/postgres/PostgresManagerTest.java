/*
 * Drives PostgresManager and its runners against a fresh ZooKeeper test server for each test. A
 * separate controller session, m_leader, writes the master value and reads worker state as the
 * leader would. One test runs a real PostgreSQL through SpawnPostgresRunner and follows the node
 * from CONNECTED to AVAILABLE once the master value names it. Another renames the heartbeat table
 * under a running primary. The last uses StaleRunner, whose heartbeat and read timestamps sit at
 * the epoch, to show the manager stopping and starting the primary again.
 */
package com.elverel.cluster.postgres;

import static com.elverel.cluster.ControllerFixture.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.cluster.ControllerFixture;
import com.elverel.cluster.PostgresFixture;
import com.elverel.cluster.postgres.status.PostgresStatusServiceHandler;
import com.elverel.cluster.postgres.status.endpoint.PostgresState;
import com.elverel.cluster.postgres.status.endpoint.PostgresStatus;
import com.elverel.cluster.controller.ZKConnectionBuilder;
import com.elverel.cluster.util.ProcessUtils;
import com.elverel.core.configuration.IApp;
import com.elverel.tdfs.common.zkauth.DigestAuthProvider;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The local PostgreSQL of a node, run by PostgresManager as the master value in ZooKeeper says (J3).
 */
class PostgresManagerTest
{
    @TempDir
    Path m_dir;
    private TestingServer m_zk;
    /**
     * Created before each test and closed before the server in stopZooKeeper, so no session
     * outlives the server.
     */
    private CuratorFramework m_leader;

    @BeforeEach
    void startZooKeeper() throws Exception
    {
        m_zk = new TestingServer();
        m_leader = ControllerFixture.controllerSession(m_zk);
    }

    @AfterEach
    void stopZooKeeper() throws Exception
    {
        m_leader.close();
        m_zk.close();
    }

    /**
     * Reads the state through the leader session; checked exceptions become IllegalStateException
     * so the method can serve as an await condition.
     */
    private boolean stateIs(WorkerNode node, NodeState state)
    {
        try
        {
            return node.getState(m_leader) == state;
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void theNodeNamedByTheMasterValueRunsThePrimaryAndReportsItsHeartbeat() throws Exception
    {
        PostgresFixture pgsql = new PostgresFixture();
        IApp app = ControllerFixture.app(pgsql.settings(m_zk, 0), m_dir);
        SpawnPostgresRunner runner = new SpawnPostgresRunner(app);
        PostgresManager manager = PostgresManager.create(app, ControllerFixture.zkConnBuilder(app), runner);
        try
        {
            manager.run();
            WorkerNode node = new WorkerNode("127.0.0.1", pgsql.m_ports[0]);
            // Checked without waiting: right after run() the node is already registered as
            // CONNECTED, before any master value exists.
            assertTrue(stateIs(node, NodeState.CONNECTED));

            // A master value with only host and port names this node; the manager is then expected
            // to start the primary and move the node to AVAILABLE.
            MasterNodeValue.create("127.0.0.1", pgsql.m_ports[0]).setValue(m_leader);

            await(() -> stateIs(node, NodeState.AVAILABLE), 60);
            assertTrue(node.getTimestamp(m_leader) > 0);
            // No replication rows, since no standby is attached to this primary.
            assertEquals(0, pgsql.query(0, "select count(*) from pg_stat_replication"));
            PostgresStatus status = new PostgresStatusServiceHandler(runner).getStatus();
            assertEquals(PostgresState.ACTIVE, status.getState());
            // The handler reads the runner directly, so the pid it reports must equal the one in
            // node 0's postmaster.pid.
            assertEquals(ProcessUtils.getPid(pgsql.m_base.resolve("node0/data/postmaster.pid").toString()), status.getPid());
        }
        finally
        {
            manager.close();
            pgsql.delete();
        }
        // Checked after close, so it shows that closing the manager also stopped the runner's
        // PostgreSQL.
        assertFalse(runner.isRunning());
    }

    @Test
    void aFailedHeartbeatWriteKeepsTheLastHeartbeat() throws Exception
    {
        PostgresFixture pgsql = new PostgresFixture();
        SpawnPostgresRunner runner = new SpawnPostgresRunner(ControllerFixture.app(pgsql.settings(m_zk, 0), m_dir));
        try
        {
            // The runner is started on its own, with no manager and no master value in ZooKeeper.
            runner.startMaster();
            try (Connection conn = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:" + pgsql.m_ports[0] + "/workgroup",
                                                               PostgresFixture.ADMIN, PostgresFixture.PASSWORD);
                 Statement stmt = conn.createStatement())
            {
                // Renaming the table makes the heartbeat writes fail while the database still
                // answers reads.
                stmt.execute("alter table postgres_heartbeat rename to old_heartbeat");
            }
            // The monitor polls every second: its reads go on while its heartbeat writes fail.
            Thread.sleep(2500);
            // The last successful heartbeat time is kept after the writes start failing, instead
            // of being cleared to null.
            assertNotNull(runner.getHeartbeatTimestamp());
        }
        finally
        {
            runner.stop();
            pgsql.delete();
        }
    }

    /** A runner whose heartbeat is long past. */
    static class StaleRunner implements IPostgresRunner
    {
        /**
         * The start and stop counts let the test see the manager restart the primary without
         * running PostgreSQL.
         */
        final AtomicInteger m_starts = new AtomicInteger();
        final AtomicInteger m_stops = new AtomicInteger();

        @Override
        public void startMaster()
        {
            m_starts.incrementAndGet();
        }

        @Override
        public void startSlave(String host, int port) {}

        @Override
        public void stop()
        {
            m_stops.incrementAndGet();
        }

        @Override
        public void failover() {}

        @Override
        public boolean isRunning()
        {
            // Always reports running, so only the stale timestamps can make the manager act.
            return true;
        }

        @Override
        public Date getHeartbeatTimestamp()
        {
            // The epoch, far older than the 1000 ms passed to the manager below.
            return new Date(0);
        }

        @Override
        public Date getLastReadTimestamp()
        {
            return new Date(0);
        }

        @Override
        public com.elverel.cluster.status.PostgresStatus getStatus()
        {
            // The tests that use this runner never ask for a status; StatesRunner overrides this.
            return null;
        }
    }

    @Test
    void aStaleHeartbeatRestartsThePrimary() throws Exception
    {
        StaleRunner runner = new StaleRunner();
        // Only db1 is listed and it is also this node, so the master value written below names the
        // local runner.
        PostgresManager manager = new PostgresManager(Arrays.asList("db1"), "db1", 5432, 1000L, 0,
                                                      new ZKConnectionBuilder(m_zk.getConnectString()).setAuthProvider(
                                                          new DigestAuthProvider(ControllerFixture.ZK_USER, ControllerFixture.ZK_PASSWORD)),
                                                      runner);
        try
        {
            manager.run();
            MasterNodeValue.create("db1", 5432).setValue(m_leader);

            // A second start together with at least one stop shows the primary was restarted after
            // its heartbeat was judged stale.
            await(() -> runner.m_starts.get() >= 2, 30);
            assertTrue(runner.m_stops.get() >= 1);
        }
        finally
        {
            manager.close();
        }
    }
}
