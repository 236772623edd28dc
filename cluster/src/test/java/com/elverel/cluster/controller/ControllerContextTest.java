/*
 * Starts one full controller context against an in-process ZooKeeper test server and a GreenMail
 * SMTP server, then waits until that controller holds leadership. The tests then inspect from
 * outside what the running context produced: ZooKeeper nodes and a mailed notice, which beans
 * exist and which ports listen, and the answer of the Thrift status service. All three tests share
 * the static context, which is created once in start and closed once in stop, so a test that
 * changed its state would affect the others.
 */
package com.elverel.cluster.controller;

import static com.elverel.cluster.ControllerFixture.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.cluster.ControllerFixture;
import com.elverel.cluster.controller.status.endpoint.ClusterControllerStatusService;
import com.elverel.cluster.controller.status.endpoint.ControllerState;
import com.elverel.cluster.controller.status.endpoint.ControllerStatus;
import com.elverel.cluster.notification.QueuedEmailNotifier;
import com.elverel.cluster.postgres.IPostgresRunner;
import com.elverel.cluster.postgres.SpawnPostgresRunner;
import com.elverel.cluster.util.ProcessUtils;
import com.elverel.tabadmin.service.state.ServiceState;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.net.InetAddress;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.test.TestingServer;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TMultiplexedProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransportException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The controller started as Main starts it: registration, leadership, leader runnables (J1), the
 * notice of its node (J2) and its status over the status service (J7).
 */
class ControllerContextTest
{
    @TempDir
    static Path s_dir;
    /**
     * Shared by every test in the class: set in start and released in stop.
     */
    private static TestingServer s_zk;
    private static GreenMail s_mail;
    private static Properties s_settings;
    private static AnnotationConfigApplicationContext s_context;

    @BeforeAll
    static void start() throws Exception
    {
        // The no-argument TestingServer starts ZooKeeper as it is constructed.
        s_zk = new TestingServer();
        s_mail = new GreenMail(ServerSetupTest.SMTP);
        s_mail.start();
        // The settings are built from the running ZooKeeper server, so it has to exist before this
        // call.
        s_settings = ControllerFixture.settings(s_zk, s_dir);
        s_context = ControllerFixture.start(s_settings, s_dir);
        // Blocks, with a limit of 30, until this node leads, so every test starts with the leader
        // runnables already set off.
        await(s_context.getBean(Controller.class)::hasLeadership, 30);
    }

    @AfterAll
    static void stop() throws Exception
    {
        // Closes in the reverse order of start, so the controller shuts down while ZooKeeper and
        // the mail server still answer.
        s_context.close();
        s_mail.stop();
        s_zk.close();
    }

    @Test
    void aStartedControllerRegistersLeadsAndRunsTheLeaderRunnables() throws Exception
    {
        try (CuratorFramework zk = ControllerFixture.controllerSession(s_zk))
        {
            assertNotNull(zk.checkExists().forPath("/clustercontroller/nodes/127.0.0.1"));
            // PostgresController ran: it lays out the PostgreSQL nodes.
            await(() -> exists(zk, "/postgres/timestamps"), 10);
        }
        // ControllerListener ran: the notice of this node reaches the sink, which mails it.
        QueuedEmailNotifier sink = s_context.getBean(QueuedEmailNotifier.class);
        // Each check first sends whatever the sink has queued, because the notice may only be
        // queued after an earlier run.
        await(() -> {
            sink.run();
            return s_mail.getReceivedMessages().length > 0;
        }, 10);
        String body = GreenMailUtil.getBody(s_mail.getReceivedMessages()[0]);
        assertTrue(body.contains("UP: Cluster Controller (primary), " + InetAddress.getLocalHost().getHostName()
                                 + ":" + s_settings.getProperty("cluster.status.port")), body);
    }

    @Test
    void withTheFeaturesOffNeitherTheServiceManagerPartsNorTheStorageServiceRun()
    {
        // With the features off, the plain spawning runner is chosen, no ServiceState bean exists,
        // and nothing listens on the storage port, so open() fails.
        assertEquals(SpawnPostgresRunner.class, s_context.getBean(IPostgresRunner.class).getClass());
        assertTrue(s_context.getBeansOfType(ServiceState.class).isEmpty());
        assertThrows(TTransportException.class,
                     () -> new TSocket("127.0.0.1", Integer.parseInt(s_settings.getProperty("cluster.storage.port"))).open());
    }

    @Test
    void theStatusServiceAnswersForTheController() throws Exception
    {
        try (TSocket socket = new TSocket("127.0.0.1", Integer.parseInt(s_settings.getProperty("cluster.status.port"))))
        {
            socket.open();
            // The multiplexed name "controller" selects the controller's service on the shared
            // status port, where "filestore" selects another one.
            ControllerStatus status = new ClusterControllerStatusService.Client(
                new TMultiplexedProtocol(new TBinaryProtocol(socket), "controller")).getStatus();

            assertEquals(ControllerState.ACTIVE, status.getState());
            // The controller runs inside the test JVM, so it reports this JVM's pid.
            assertEquals(ProcessUtils.getJvmPid(), status.getPid());
            assertTrue(status.isIsLeader());
        }
    }

    /**
     * Wraps the checked exception in an unchecked one so the check can be used inside an await
     * condition.
     */
    private static boolean exists(CuratorFramework zk, String path)
    {
        try
        {
            return zk.checkExists().forPath(path) != null;
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }
}
