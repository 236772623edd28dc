/*
 * Starts a ConfigurationManager against a ZooKeeper test server, writes primary node values under
 * /postgres through the fixture's session, and watches connections.properties and connections.yml
 * in the temp directory follow them. A value marked AVAILABLE rewrites both files. A value without
 * that state leaves them naming the previous primary.
 */
package com.elverel.cluster.postgres;

import static com.elverel.cluster.ControllerFixture.await;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elverel.cluster.ControllerFixture;
import com.elverel.core.configuration.IApp;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every node rewrites its connections files when the primary changes (J5).
 */
class ConfigurationManagerTest
{
    @TempDir
    Path m_dir;

    private static String read(Path file)
    {
        try
        {
            // A missing file reads as an empty string, so await conditions return false instead of
            // throwing before the first write.
            return Files.exists(file) ? new String(Files.readAllBytes(file)) : "";
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    void theConnectionsFilesFollowTheAvailablePrimary() throws Exception
    {
        try (TestingServer zkServer = new TestingServer(); CuratorFramework zk = ControllerFixture.controllerSession(zkServer))
        {
            IApp app = ControllerFixture.app(ControllerFixture.settings(zkServer, m_dir), m_dir);
            Path properties = m_dir.resolve("connections.properties");
            Path yml = m_dir.resolve("connections.yml");
            ConfigurationManager manager = new ConfigurationManager(ControllerFixture.zkConnBuilder(app),
                                                                    ConnectionsFile.newWithProcessesRestart(app));
            try
            {
                // Starts watching; the manager is closed in the finally block.
                manager.run();
                // Ensures /postgres exists before the primary value is written beneath it.
                zk.createContainers("/postgres");
                MasterNodeValue.create("db1", 5432, NodeState.AVAILABLE).setValue(zk);
                await(() -> read(yml).contains("pgsql.host: db1\npgsql.port: 5432"), 10);
                assertEquals("jdbc.url=jdbc:postgresql://db1:5432/workgroup?\npgsql.host=db1\npgsql.port=5432\n\n"
                             + "primary.host=db1\nprimary.port=5432\n\n", read(properties));

                // A primary that is not yet available leaves the files as they are.
                MasterNodeValue.create("db2", 5433).setValue(zk);
                // A fixed wait, because there is no change to wait for; the file must still name
                // db1 afterwards.
                Thread.sleep(500);
                assertEquals("db1", ConnectionsFile.newWithProcessesRestart(app).getCurrentMaster().getHost());

                MasterNodeValue.create("db2", 5433, NodeState.AVAILABLE).setValue(zk);
                // Each file is awaited on its own, so the test does not depend on the order in
                // which the two are written.
                await(() -> read(properties).contains("pgsql.host=db2\npgsql.port=5433"), 10);
                await(() -> read(yml).contains("pgsql.host: db2\npgsql.port: 5433"), 10);
            }
            finally
            {
                manager.close();
            }
        }
    }
}
