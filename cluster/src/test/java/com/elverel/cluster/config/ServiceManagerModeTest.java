/*
 * Seeds the topology that the service manager keeps in ZooKeeper, then starts the controller's
 * full Spring context with the admin-service feature on. It checks that the context picks the
 * spawning PostgreSQL runner and builds gateway, data engine and file store monitors from that
 * topology. It also checks two Thrift status servers. The controller's must report ACTIVE,
 * leadership and the JVM's own pid, and PostgreSQL's must report DOWN.
 */
package com.elverel.cluster.config;

import static com.elverel.cluster.ControllerFixture.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.cluster.ControllerFixture;
import com.elverel.cluster.controller.Controller;
import com.elverel.cluster.controller.status.ClusterControllerServiceStatusServer;
import com.elverel.cluster.notification.IPollableService;
import com.elverel.cluster.postgres.IPostgresRunner;
import com.elverel.cluster.postgres.SpawnPostgresServiceRunner;
import com.elverel.cluster.postgres.status.PostgresServiceStatusServer;
import com.elverel.cluster.util.ProcessUtils;
import com.elverel.service.ServiceStatus;
import com.elverel.service.ServiceStatusReportedState;
import com.elverel.service.StatusService;

import java.net.InetAddress;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The controller under the service manager: status over the shared status interface, and the
 * monitors fed by the topology (J9).
 */
class ServiceManagerModeTest
{
    @TempDir
    Path m_dir;

    /**
     * Opens a plain Thrift socket with the binary protocol, makes one getStatus call and closes
     * the socket.
     */
    private static ServiceStatus ask(int port) throws Exception
    {
        try (TSocket socket = new TSocket("127.0.0.1", port))
        {
            socket.open();
            return new StatusService.Client(new TBinaryProtocol(socket)).getStatus();
        }
    }

    @SuppressWarnings("unchecked")
    private static List<String> hostsAndPorts(AnnotationConfigApplicationContext context, String monitors)
    {
        // The bean is looked up by name because all three monitor beans are collections. Each
        // monitor is rendered as host:port, in the bean's own order.
        return ((Collection<IPollableService>) context.getBean(monitors)).stream()
            .map(m -> m.getHost() + ":" + m.getPort()).collect(Collectors.toList());
    }

    @Test
    void theStatusServersAnswerAndTheMonitorsFollowTheTopology() throws Exception
    {
        // Topology entries are keyed by this machine's host name, which is also the host the local
        // monitors are expected to carry.
        String host = InetAddress.getLocalHost().getHostName();
        try (TestingServer zk = new TestingServer())
        {
            // The service manager's topology, open to read.
            try (CuratorFramework topology = CuratorFrameworkFactory.newClient(zk.getConnectString(), new RetryOneTime(100)))
            {
                topology.start();
                topology.create().creatingParentsIfNeeded().forPath("/topology/" + host + "/gateway", "1".getBytes());
                // The data engine value of 2 yields two monitors below, on dataengine.port and the
                // port after it.
                topology.create().forPath("/topology/" + host + "/dataengine", "2".getBytes());
                // The file store sits on another host, and with ha2.filestore.enabled it still
                // gets a monitor, on filestore.port.
                topology.create().creatingParentsIfNeeded().forPath("/topology/otherhost/filestore", "1".getBytes());
            }
            Properties settings = ControllerFixture.settings(zk, m_dir);
            settings.setProperty("features.TabadminService", "true");
            settings.setProperty("ha2.filestore.enabled", "true");
            settings.setProperty("gateway.public.port", "8080");
            settings.setProperty("dataengine.port", "27042");
            settings.setProperty("filestore.port", "9345");
            try (AnnotationConfigApplicationContext context = ControllerFixture.start(settings, m_dir))
            {
                // With the admin-service feature on, PostgreSQL is run through the spawning
                // runner.
                assertTrue(context.getBean(IPostgresRunner.class) instanceof SpawnPostgresServiceRunner);
                assertEquals(List.of(host + ":8080"), hostsAndPorts(context, "gatewayMonitors"));
                assertEquals(List.of(host + ":27042", host + ":27043"), hostsAndPorts(context, "dataengineMonitors"));
                assertEquals(List.of("otherhost:9345"), hostsAndPorts(context, "filestoreMonitors"));

                // Status is read only once this node holds leadership, so isLeader must be true;
                // the wait gives up after 30 seconds.
                await(context.getBean(Controller.class)::hasLeadership, 30);
                ServiceStatus controller = ask(context.getBean(ClusterControllerServiceStatusServer.class).getPort());
                assertEquals(ServiceStatusReportedState.ACTIVE, controller.getState());
                assertTrue(controller.getDetailData().contains("\"isLeader\" : \"true\""), controller.getDetailData());
                assertTrue(controller.getDetailData().contains("\"pid\" : \"" + ProcessUtils.getJvmPid() + "\""));

                ServiceStatus postgres = ask(context.getBean(PostgresServiceStatusServer.class).getPort());
                // PostgreSQL's status server must report DOWN, with a pid of -1 in its details.
                assertEquals(ServiceStatusReportedState.DOWN, postgres.getState());
                assertEquals("DOWN", postgres.getDetailCode());
                assertTrue(postgres.getDetailData().contains("\"pid\" : \"-1\""), postgres.getDetailData());
            }
        }
    }
}
