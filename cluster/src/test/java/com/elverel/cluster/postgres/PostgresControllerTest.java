/*
 * Runs two PostgreSQL nodes, each under its own PostgresManager, against an in-process ZooKeeper
 * test server, with the leader's PostgresController built on node 0's app settings. The test waits
 * for the controller to write node 0 as the AVAILABLE master and for node 1 to report
 * SYNCHRONIZED. It then closes node 0's manager and waits for node 1 to become master, leave
 * recovery and have the failover noticed in the recording sink. The master and data helpers turn
 * checked ZooKeeper errors into unchecked ones so they can be polled inside await conditions.
 */
package com.elverel.cluster.postgres;

import static com.elverel.cluster.ControllerFixture.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.cluster.ControllerFixture;
import com.elverel.cluster.PostgresFixture;
import com.elverel.cluster.util.LocStrings;
import com.elverel.core.configuration.IApp;

import java.nio.file.Path;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The leader's PostgresController picks the primary once both nodes are connected, the other node
 * follows it as standby, and when the primary goes the standby is promoted (J4).
 */
class PostgresControllerTest
{
    @TempDir
    Path m_dir;

    /**
     * Returns the master value as host:port/STATE text, or null while no master is set, so the
     * await keeps polling until the controller writes one.
     */
    private static String master(CuratorFramework zk)
    {
        try
        {
            MasterNodeValue master = MasterNodeValue.getMasterNodeValue(zk);
            return master == null ? null : master.toString();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static PostgresManager manager(IApp app) throws Exception
    {
        return PostgresManager.create(app, ControllerFixture.zkConnBuilder(app), new SpawnPostgresRunner(app));
    }

    @Test
    void theLeaderPicksThePrimaryAndFailsOverToTheStandby() throws Exception
    {
        PostgresFixture pgsql = new PostgresFixture();
        ControllerFixture.RecordingSink sink = new ControllerFixture.RecordingSink();
        try (TestingServer zkServer = new TestingServer(); CuratorFramework zk = ControllerFixture.controllerSession(zkServer))
        {
            IApp app0 = ControllerFixture.app(pgsql.settings(zkServer, 0), m_dir);
            PostgresManager primary = manager(app0);
            PostgresManager standby = manager(ControllerFixture.app(pgsql.settings(zkServer, 1), m_dir));
            PostgresController controller = new PostgresController(app0, ControllerFixture.zkConnBuilder(app0), sink, new LocStrings());
            try
            {
                primary.run();
                standby.run();
                controller.run();

                String first = "127.0.0.1:" + pgsql.m_ports[0] + "/AVAILABLE";
                await(() -> first.equals(master(zk)), 60);
                // The last master znode holds only the host, without port or state.
                assertEquals("127.0.0.1", PostgresManager.getLastMasterNodeString(zk));
                WorkerNode standbyNode = new WorkerNode("127.0.0.2", pgsql.m_ports[1]);
                // The standby's state znode sits under /postgres/ named by the WorkerNode's string
                // form; it reads null until node 1 registers.
                await(() -> NodeState.SYNCHRONIZED.toString().equals(data(zk, "/postgres/" + standbyNode)), 60);
                // One heartbeat row read on node 1 shows the primary's table reached the standby.
                assertEquals(1, pgsql.query(1, "select count(*) from postgres_heartbeat"));

                // Closing node 0's manager takes the primary away, which the controller must
                // answer by choosing node 1.
                primary.close();

                String second = "127.0.0.2:" + pgsql.m_ports[1] + "/AVAILABLE";
                await(() -> second.equals(master(zk)), 60);
                // No WAL receiver row on node 1 means it no longer streams from a primary after
                // being promoted.
                assertEquals(0, pgsql.query(1, "select count(*) from pg_stat_wal_receiver"));
                // The notice text is matched by suffix, and the whole notice list is printed if
                // the match fails.
                assertTrue(sink.m_notices.stream().anyMatch(n -> String.valueOf(n.getMessage())
                    .endsWith("Failed over to 127.0.0.2:" + pgsql.m_ports[1] + ".")), sink.m_notices.toString());
            }
            finally
            {
                controller.close();
                standby.close();
                // The primary is closed here too, so a failure before the close in the body still
                // stops it.
                primary.close();
            }
        }
        finally
        {
            pgsql.delete();
        }
    }

    /**
     * Gives null for a path that does not exist yet instead of throwing, so the standby state
     * check can poll before the znode appears.
     */
    private static String data(CuratorFramework zk, String path)
    {
        try
        {
            return zk.checkExists().forPath(path) == null ? null : new String(zk.getData().forPath(path));
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }
}
