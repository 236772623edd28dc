/*
 * Runs a shell setup script once per instance to install PostgreSQL into a new folder under /tmp.
 * It then hands out controller settings for either of two nodes that share that installation but
 * have separate work folders and ports. query connects straight to a node to check its data, and
 * delete removes the whole folder afterwards.
 */
package com.elverel.cluster;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Comparator;
import java.util.Properties;
import java.util.stream.Stream;

import org.apache.curator.test.TestingServer;

/**
 * Test helper: the installer's part of PostgreSQL (src/test/pgsql/setup.sh) in a fresh folder,
 * and the settings of its two nodes, 127.0.0.1 and 127.0.0.2, each with its own port.
 */
public final class PostgresFixture
{
    public static final String ADMIN = "elverel_admin";
    /** Holds a character that separates URL parameters, as an admin's password may. */
    public static final String PASSWORD = "elverel&admin";

    public final Path m_base;
    /**
     * Both ports are picked when the instance is built. Only the first is passed to the setup
     * script; the second is used by node 1's settings and by query(1, ...).
     */
    public final int[] m_ports = { ControllerFixture.freePort(), ControllerFixture.freePort() };

    public PostgresFixture() throws IOException, InterruptedException
    {
        // A fresh folder per instance keeps installs from different tests apart.
        m_base = Files.createTempDirectory(Paths.get("/tmp"), "elverel-pgsql");
        Process setup = new ProcessBuilder("sh", "src/test/pgsql/setup.sh", m_base.toString(), ADMIN, PASSWORD,
                                           Integer.toString(m_ports[0])).inheritIO().start();
        // waitFor blocks until the script ends, and inheritIO sends its output to the test log. A
        // non-zero exit aborts construction with the folder left in place.
        if (setup.waitFor() != 0)
        {
            throw new IllegalStateException("The PostgreSQL setup failed");
        }
    }

    /** The settings of node 0 or 1 of a two-node PostgreSQL cluster. */
    public Properties settings(TestingServer zk, int node)
    {
        // Starts from the single-node settings, with m_base as the folder, and overrides the
        // worker and PostgreSQL keys.
        Properties p = ControllerFixture.settings(zk, m_base);
        // node must be 0 or 1. It chooses the node's work folder and, through worker_id, which of
        // the two hosts this controller is.
        Path dir = m_base.resolve("node" + node);
        p.setProperty("worker.hosts", "127.0.0.1,127.0.0.2");
        p.setProperty("worker_id", Integer.toString(node));
        // pgsql.host and pgsql.port always name node 0, whichever node is asked for, in line with
        // the preferred host.
        p.setProperty("pgsql.host", "127.0.0.1");
        p.setProperty("pgsql.port", Integer.toString(m_ports[0]));
        p.setProperty("pgsql0.host", "127.0.0.1");
        p.setProperty("pgsql0.port", Integer.toString(m_ports[0]));
        p.setProperty("pgsql1.host", "127.0.0.2");
        p.setProperty("pgsql1.port", Integer.toString(m_ports[1]));
        p.setProperty("pgsql.preferred_host", "127.0.0.1");
        p.setProperty("pgsql.app", m_base.resolve("bin/postgres").toString());
        p.setProperty("pgsql.pgctl", m_base.resolve("bin/pg_ctl").toString());
        p.setProperty("pgsql.basebackup", m_base.resolve("bin/pg_basebackup").toString());
        p.setProperty("pgsql.work.dir", dir.toString());
        // Configuration and data share one folder under the node's work folder.
        p.setProperty("pgsql.config.dir", dir.resolve("data").toString());
        p.setProperty("pgsql.data.dir", dir.resolve("data").toString());
        p.setProperty("pgsql.pid_file", dir.resolve("data/postmaster.pid").toString());
        p.setProperty("pgsql.log.dir", dir.resolve("logs").toString());
        p.setProperty("pgsql.adminusername", ADMIN);
        p.setProperty("pgsql.adminpassword", PASSWORD);
        p.setProperty("pgsql.connections.properties", dir.resolve("connections.properties").toString());
        p.setProperty("pgsql.connections.yml", dir.resolve("connections.yml").toString());
        return p;
    }

    /** The one number a query on the given node answers. */
    public long query(int node, String sql) throws SQLException
    {
        String url = String.format("jdbc:postgresql://127.0.0.%d:%d/workgroup", node + 1, m_ports[node]);
        try (Connection conn = DriverManager.getConnection(url, ADMIN, PASSWORD); Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql))
        {
            // Only the first column of the first row is read.
            rs.next();
            return rs.getLong(1);
        }
    }

    public void delete() throws IOException
    {
        try (Stream<Path> files = Files.walk(m_base))
        {
            // Sorting in reverse puts each path after its children, so files are removed before
            // the folders that hold them.
            files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }
}
