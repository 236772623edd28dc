/*
 * Checks which primary DynamicPgsqlInfo reports, written as host:port/state, against one
 * in-process ZooKeeper server that the whole class shares. Each call builds a fresh settings map,
 * and its HA and standalone flags choose the case under test. When ZooKeeper holds no master
 * value, the settings' pgsql.host and pgsql.port are expected with state AVAILABLE. Once a
 * controller session writes a master value, that value is expected instead.
 */
package com.elverel.cluster.zk.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elverel.cluster.zk.IMasterNodeValue;
import com.elverel.cluster.zk.postgres.MasterNodeValue;
import com.elverel.cluster.zk.postgres.NodeState;
import com.elverel.cluster.zk.utils.ZKConnectionBuilder;
import com.elverel.server.status.reporting.ElverelRuntimeException;
import com.elverel.tdfs.common.zkauth.DigestAuthProvider;

import java.util.HashMap;
import java.util.Map;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Where the primary is: from ZooKeeper, or from the settings.
 */
class DynamicPgsqlInfoTest {
    private static TestingServer s_server;
    private final DynamicPgsqlInfo m_info = new DynamicPgsqlInfo();

    @BeforeAll
    static void startZooKeeper() throws Exception {
        s_server = new TestingServer();
    }

    @AfterAll
    static void stopZooKeeper() throws Exception {
        s_server.close();
    }

    /**
     * ha is stored as a Boolean and standalone as its text, so both forms of flag reach the code
     * under test. The controller credentials match the digest login that the second test writes
     * with.
     */
    private Map<String, Object> settings(boolean ha, boolean standalone) {
        Map<String, Object> settings = new HashMap<>();
        settings.put("coordinationservice.hosts", s_server.getConnectString());
        settings.put("clustercontroller.zookeeper.username", "clustercontroller");
        settings.put("clustercontroller.zookeeper.password", "secret");
        settings.put("ha2.enabled", ha);
        settings.put("mode.standalone.enabled", Boolean.toString(standalone));
        settings.put("pgsql.host", "configured-host");
        settings.put("pgsql.port", "5432");
        settings.put("tabadmincontroller.discover_master_timeout.minutes", "1");
        return settings;
    }

    /**
     * Joining host, port and state lets a single string comparison check all three at once.
     */
    private static String describe(IMasterNodeValue master) {
        return master.getHost() + ":" + master.getPort() + "/" + master.getState();
    }

    @Test
    void theSettingsNameThePrimaryWhenZooKeeperIsNotToBeUsedOrHasNone() throws Exception {
        assertEquals("configured-host:5432/AVAILABLE", describe(m_info.getPgsqlMasterFromZookeeper(settings(false, false))));
        assertEquals("configured-host:5432/AVAILABLE", describe(m_info.getPgsqlMasterWithConfigFallback(settings(true, true))));
        // With HA on, standalone off and no master value, the fallback method still returns the
        // settings, while the next line expects the ZooKeeper-only method to throw instead.
        assertEquals("configured-host:5432/AVAILABLE", describe(m_info.getPgsqlMasterWithConfigFallback(settings(true, false))));
        assertThrows(ElverelRuntimeException.class, () -> m_info.getPgsqlMasterFromZookeeper(settings(true, false)));
    }

    @Test
    void zooKeeperNamesThePrimaryWithHighAvailability() throws Exception {
        // The session logs in as the same digest user the settings name, so the master value is
        // created under that login.
        try (CuratorFramework controller = new ZKConnectionBuilder(s_server.getConnectString(), null)
                .setAuthProvider(new DigestAuthProvider("clustercontroller", "secret")).openConnection()) {
            controller.create().creatingParentsIfNeeded().forPath("/postgres");
            // db2:5433 differs from configured-host:5432 in both host and port, so the assertions
            // below show the value came from ZooKeeper and not from the settings.
            MasterNodeValue.create("db2", 5433, NodeState.AVAILABLE).setValue(controller);

            assertEquals("db2:5433/AVAILABLE", describe(m_info.getPgsqlMasterFromZookeeper(settings(true, false))));
            assertEquals("db2:5433/AVAILABLE", describe(m_info.getPgsqlMasterWithConfigFallback(settings(true, false))));
        }
    }
}
