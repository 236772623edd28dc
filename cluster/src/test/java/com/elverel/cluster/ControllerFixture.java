/*
 * Builds the configuration of a single controller node for tests and writes it to a temporary
 * properties file. It points the process-wide config system property at that file, then either
 * starts the controller's Spring context from AppConfig or builds an AppImpl from the same file.
 * settings() needs a started TestingServer because it copies its connect string. The settings must
 * be written before the context or AppImpl is created, so that they find the new file. The
 * ZooKeeper helpers log in with the same digest credentials the settings carry, and await and
 * RecordingSink let tests observe work done on other threads.
 */
package com.elverel.cluster;

import com.elverel.cluster.config.AppConfig;
import com.elverel.cluster.controller.ZKConnectionBuilder;
import com.elverel.cluster.notification.INotification;
import com.elverel.cluster.notification.INotificationSink;
import com.elverel.cluster.postgres.NodeState;
import com.elverel.cluster.postgres.WorkerNode;
import com.elverel.core.AppImpl;
import com.elverel.core.configuration.IApp;
import com.elverel.tdfs.common.zkauth.DigestAuthProvider;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Test helper: the settings of one controller node on this machine, and the controller's Spring
 * context started with them as Main starts it.
 */
public final class ControllerFixture
{
    /**
     * These two constants feed both the settings and the digest login and ACLs of zkConnBuilder
     * and controllerSession, so the controller under test and the test's own sessions use one
     * identity.
     */
    public static final String ZK_USER = "clustercontroller";
    public static final String ZK_PASSWORD = "secret";

    private ControllerFixture() {}

    /** Settings of worker 0 on 127.0.0.1 that is no PostgreSQL worker, with every feature off. */
    public static Properties settings(TestingServer zk, Path dir)
    {
        Properties p = new Properties();
        p.setProperty("worker.hosts", "127.0.0.1");
        p.setProperty("worker_id", "0");
        p.setProperty("coordinationservice.hosts", zk.getConnectString());
        p.setProperty("clustercontroller.zookeeper.username", ZK_USER);
        p.setProperty("clustercontroller.zookeeper.password", ZK_PASSWORD);
        p.setProperty("clustercontroller.zk_session_timeout_ms", "10000");
        p.setProperty("clustercontroller.zk_connection_timeout_ms", "5000");
        p.setProperty("clustercontroller.leader_timeout_ms", "10000");
        // Each call asks freePort for new ports, so two settings built in one test normally get
        // different status and storage ports.
        p.setProperty("cluster.status.port", Integer.toString(freePort()));
        p.setProperty("cluster.storage.port", Integer.toString(freePort()));
        p.setProperty("monitoring.interval", "1");
        p.setProperty("monitoring.time_period", "60");
        p.setProperty("monitoring.up_percentage", "50");
        p.setProperty("monitoring.dataengine.connection_timeout", "1000");
        // Gateway, data engine and file store ports are placeholders here; tests that need
        // monitors to reach them override these keys, as ServiceManagerModeTest does.
        p.setProperty("gateway.public.port", "1");
        p.setProperty("dataengine.port", "1");
        p.setProperty("worker0.dataengine.procs", "0");
        p.setProperty("filestore.port", "1");
        p.setProperty("filestore.status.port", "1");
        p.setProperty("svcmonitor.notification.smtp.enabled", "true");
        p.setProperty("svcmonitor.notification.smtp.server", "127.0.0.1");
        p.setProperty("svcmonitor.notification.smtp.port", "3025");
        p.setProperty("svcmonitor.notification.smtp.from_address", "cluster@localhost");
        p.setProperty("svcmonitor.notification.smtp.target_addresses", "admin@localhost");
        p.setProperty("deploy.dir", dir.toString());
        p.setProperty("storage.monitoring.check_space_interval_min", "1");
        p.setProperty("storage.monitoring.email_interval_min", "1");
        p.setProperty("storage.monitoring.email_enabled", "true");
        p.setProperty("storage.monitoring.warning_percent", "20");
        p.setProperty("storage.monitoring.critical_percent", "10");
        p.setProperty("storage.monitoring.email_help_link", "https://localhost/help");
        p.setProperty("pgsql.host", "127.0.0.9");
        p.setProperty("pgsql.port", "5432");
        p.setProperty("extract.reaper.holdoff", "30");
        p.setProperty("clustercontroller.pgsql.failover", "true");
        p.setProperty("clustercontroller.pgsql_connection_timeout_ms", "1000");
        p.setProperty("clustercontroller.pgsql_connection_attempts", "5");
        // Both connection files land in the given folder, which keeps separate test folders from
        // sharing them.
        p.setProperty("pgsql.connections.properties", dir.resolve("connections.properties").toString());
        p.setProperty("pgsql.connections.yml", dir.resolve("connections.yml").toString());
        p.setProperty("service.name", "elverel");
        return p;
    }

    /** Writes the settings where -Dapp.config points and starts the controller's context. */
    public static AnnotationConfigApplicationContext start(Properties settings, Path dir)
    {
        // The file and the system property must be in place before the AppConfig context is built,
        // because the context reads its settings while it starts.
        writeSettings(settings, dir);
        return new AnnotationConfigApplicationContext(AppConfig.class);
    }

    /** Writes the settings where -Dapp.config points and reads them as the controller does. */
    public static IApp app(Properties settings, Path dir)
    {
        writeSettings(settings, dir);
        return new AppImpl();
    }

    private static void writeSettings(Properties settings, Path dir)
    {
        try
        {
            // Each call makes a new temp file, so earlier settings files stay untouched; the
            // folder must already exist or createTempFile throws.
            Path file = Files.createTempFile(dir, "node", ".properties");
            try (OutputStream out = Files.newOutputStream(file))
            {
                settings.store(out, null);
            }
            // The system property is global to the JVM, so this replaces whatever path an earlier
            // call set for any later reader.
            System.setProperty(AppImpl.CONFIG_PROPERTY, file.toString());
        }
        catch (IOException e)
        {
            // Wrapping the exception spares callers a checked exception while keeping the cause
            // for the failing test.
            throw new UncheckedIOException(e);
        }
    }

    /** A connection builder that logs in as the controllers, as the controller's context joins it. */
    public static ZKConnectionBuilder zkConnBuilder(IApp app) throws NoSuchAlgorithmException
    {
        // The builder gets the same digest credentials the settings hold, matching what
        // controllerSession logs in with.
        return new ZKConnectionBuilder(app).setAuthProvider(new DigestAuthProvider(ZK_USER, ZK_PASSWORD));
    }

    /** A ZooKeeper session logged in as the controllers. */
    public static CuratorFramework controllerSession(TestingServer zk) throws Exception
    {
        // The authorization sends user:password as a digest login, and the ACL provider gives
        // nodes created through this client the controllers' digest ACL. RetryOneTime retries a
        // failed operation once after 100 ms.
        CuratorFramework client = CuratorFrameworkFactory.builder().connectString(zk.getConnectString())
            .retryPolicy(new RetryOneTime(100)).authorization("digest", (ZK_USER + ":" + ZK_PASSWORD).getBytes())
            .aclProvider(new DigestAuthProvider(ZK_USER, ZK_PASSWORD).getAclProvider()).build();
        client.start();
        // Blocks with no time limit until the session connects, so callers always receive a
        // connected client.
        client.blockUntilConnected();
        return client;
    }

    /** A PostgreSQL worker node on port 5432 as its manager registers it, in the given state. */
    public static WorkerNode worker(CuratorFramework zk, String name, NodeState state, long timestamp) throws Exception
    {
        WorkerNode node = new WorkerNode(name, 5432);
        // The node has to exist before its state can be set; the null second argument is passed
        // through as is.
        node.create(zk, null);
        // The timestamp goes with the state; chooseNext in TabadminAPITest ranks candidate nodes
        // by it.
        node.setState(zk, state, timestamp);
        return node;
    }

    /**
     * Port 0 lets the operating system choose a free port; the number is read and the socket
     * closed when the try block ends.
     */
    public static int freePort()
    {
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    /** Waits up to the given seconds for the condition. */
    public static void await(BooleanSupplier condition, int seconds) throws InterruptedException
    {
        // Multiplying by 1000L keeps the product in long arithmetic; 30 seconds sets the deadline
        // 30000 ms ahead.
        long end = System.currentTimeMillis() + seconds * 1000L;
        // The condition is tested before the deadline, so one that is already true returns at once
        // even with zero seconds. After each 100 ms sleep it is tested again before the deadline
        // is checked.
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                // An AssertionError makes JUnit report a failure rather than an error.
                throw new AssertionError("Timed out waiting");
            }
            Thread.sleep(100);
        }
    }

    /** A notification sink that keeps what it receives. */
    public static final class RecordingSink implements INotificationSink
    {
        /**
         * Synchronized so that adds from a notifying thread and reads from the test don't race;
         * iterating the list still requires holding its lock.
         */
        public final List<INotification> m_notices = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void receive(INotification notification)
        {
            m_notices.add(notification);
        }

        @Override
        public void run() {}
    }
}
