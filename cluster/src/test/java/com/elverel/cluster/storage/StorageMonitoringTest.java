/*
 * Covers disk monitoring from several sides. A full controller context, started on fixture
 * settings, serves each node's disk usage over a Thrift StorageService. StorageController sends
 * warning and recovery mails to a GreenMail SMTP server. NotificationType maps state transitions
 * to kinds of notice, and ByteFormatter prints binary units. StorageMonitorNode keeps a serialized
 * list of StorageResource objects in ZooKeeper and refuses other classes on read.
 */
package com.elverel.cluster.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.cluster.ControllerFixture;
import com.elverel.cluster.storage.endpoint.State;
import com.elverel.cluster.storage.endpoint.StorageService;
import com.elverel.cluster.storage.endpoint.StorageServiceResult;
import com.elverel.core.configuration.IApp;
import com.elverel.core.configuration.WorkerSupportService;
import com.elverel.core.util.SMTPClient;
import com.elverel.domain.admin.ResourceType;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.ByteArrayOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.mail.internet.MimeMessage;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.test.TestingServer;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Disk usage of every node in ZooKeeper, over the storage service, and low-disk-space emails (J8).
 */
class StorageMonitoringTest
{
    @TempDir
    Path m_dir;

    /**
     * Opens a new Thrift socket with the binary protocol for each call and closes it on return, so
     * each poll reads a fresh list.
     */
    private static List<StorageServiceResult> results(int port) throws Exception
    {
        try (TSocket socket = new TSocket("127.0.0.1", port))
        {
            socket.open();
            return new StorageService.Client(new TBinaryProtocol(socket)).getResult();
        }
    }

    @Test
    void theStorageServiceReportsEachNodesDiskWithItsState() throws Exception
    {
        try (TestingServer zk = new TestingServer())
        {
            Properties settings = ControllerFixture.settings(zk, m_dir);
            settings.setProperty("features.LowDiskSpace", "true");
            settings.setProperty("storage.monitoring.warning_percent", "100");
            // With these levels the measured disk is expected in the WARNING state, as the
            // assertion below requires.
            settings.setProperty("storage.monitoring.critical_percent", "0");
            // The service port is read from the same settings the context starts with, so the
            // client connects where the service listens.
            int port = Integer.parseInt(settings.getProperty("cluster.storage.port"));
            try (AnnotationConfigApplicationContext context = ControllerFixture.start(settings, m_dir))
            {
                // The disks are measured a minute after the start.
                ControllerFixture.await(() -> {
                    try
                    {
                        return !results(port).isEmpty();
                    }
                    catch (Exception e)
                    {
                        // Checked Thrift or socket errors become unchecked so the lambda fits
                        // await's condition.
                        throw new IllegalStateException(e);
                    }
                }, 90);
                StorageServiceResult disk = results(port).get(0);
                assertEquals(InetAddress.getLocalHost().getHostName(), disk.getWorkerName());
                // The temporary directory is the disk path reported for this node.
                assertEquals(m_dir.toString(), disk.getPath());
                assertEquals(State.WARNING, disk.getState());
                assertEquals(m_dir.toFile().getTotalSpace(), disk.getTotalSpace());
                assertTrue(disk.getUsedSpace() > 0 && disk.getLastUpdate() > 0);
            }
        }
    }

    @Test
    void aLowDiskIsMailedAndSoIsItsRecovery() throws Exception
    {
        GreenMail mail = new GreenMail(ServerSetupTest.SMTP);
        mail.start();
        try (TestingServer zk = new TestingServer())
        {
            IApp app = ControllerFixture.app(ControllerFixture.settings(zk, m_dir), m_dir);
            StorageController controller = new StorageController(app, new WorkerSupportService(app),
                                                                 new SMTPClient(null, null, "127.0.0.1", 3025, false), null);
            StorageResource disk = new StorageResource("node1", ResourceType.DISK, "/data");
            disk.setTotalSpace(100L * 1024 * 1024 * 1024);
            // 85 GB used of 100 GB leaves 15 GB free, 15.0%, which the mail body below prints as
            // Free space: 15.0% (15.0 GB).
            disk.setUsedSpace(85L * 1024 * 1024 * 1024);

            controller.triggerAlert("node1", Collections.singletonMap(disk, StorageController.NotificationType.BELOW_WARNING));
            // BELOW_WARNING sends the low-space mail and ABOVE_WARNING the recovery, so exactly
            // two mails arrive in that order.
            controller.triggerAlert("node1", Collections.singletonMap(disk, StorageController.NotificationType.ABOVE_WARNING));

            MimeMessage[] mails = mail.getReceivedMessages();
            assertEquals(2, mails.length);
            // Subjects are matched by suffix only, as the text before the colon is not set by this
            // test.
            assertTrue(mails[0].getSubject().endsWith(": Warning - low disk space on node1"), mails[0].getSubject());
            String body = GreenMailUtil.getBody(mails[0]);
            assertTrue(body.contains("Free disk space is below the warning level"), body);
            assertTrue(body.contains("Space usage: 85.0 GB out of 100.0 GB"), body);
            assertTrue(body.contains("Free space: 15.0% (15.0 GB)"), body);
            assertTrue(mails[1].getSubject().endsWith(": free disk space is no longer below warning level on node1"));
        }
        finally
        {
            mail.stop();
        }
    }

    @Test
    void stateChangesBecomeNotificationTypes()
    {
        // No earlier state to NORMAL gives NO_OP, WARNING that stays WARNING still gives
        // BELOW_WARNING, a first CRITICAL gives BELOW_CRITICAL, and CRITICAL back to NORMAL gives
        // ABOVE_CRITICAL.
        assertEquals(StorageController.NotificationType.NO_OP,
                     StorageController.NotificationType.fromStateTransition(null, com.elverel.domain.admin.State.NORMAL));
        assertEquals(StorageController.NotificationType.BELOW_WARNING,
                     StorageController.NotificationType.fromStateTransition(com.elverel.domain.admin.State.WARNING,
                                                                            com.elverel.domain.admin.State.WARNING));
        assertEquals(StorageController.NotificationType.BELOW_CRITICAL,
                     StorageController.NotificationType.fromStateTransition(null, com.elverel.domain.admin.State.CRITICAL));
        assertEquals(StorageController.NotificationType.ABOVE_CRITICAL,
                     StorageController.NotificationType.fromStateTransition(com.elverel.domain.admin.State.CRITICAL,
                                                                            com.elverel.domain.admin.State.NORMAL));
    }

    @Test
    void byteCountsAreShownInBinaryUnits()
    {
        // 1536 KiB shows as 1.5 MB and 1280 MiB as 1.25 GB, yet 1536 bytes with a second argument
        // of 2 shows as 1 KB; a second argument of 3 is refused.
        assertEquals("1 byte", ByteFormatter.byteCountToDisplaySize(1, 1));
        assertEquals("1 KB", ByteFormatter.byteCountToDisplaySize(1536, 2));
        assertEquals("1.5 MB", ByteFormatter.byteCountToDisplaySize(1536L * 1024, 1));
        assertEquals("1.25 GB", ByteFormatter.byteCountToDisplaySize(1280L * 1024 * 1024, 2));
        assertThrows(IllegalArgumentException.class, () -> ByteFormatter.byteCountToDisplaySize(1, 3));
    }

    @Test
    void theStoredStateAdmitsOnlyStorageClasses() throws Exception
    {
        try (TestingServer zk = new TestingServer(); CuratorFramework client = ControllerFixture.controllerSession(zk))
        {
            StorageMonitorNode node = new StorageMonitorNode("node1", ResourceType.DISK);
            // The znode must exist before setState writes the serialized list into it.
            node.createPersistent(client);
            List<StorageResource> disks = new ArrayList<>(List.of(new StorageResource("node1", ResourceType.DISK, "/data")));
            node.setState(client, disks);
            assertEquals("/data", node.getState(client).get(0).getPath());

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes))
            {
                // A list holding a URL, a serializable class that is not a storage class, is
                // written straight into the node's data.
                out.writeObject(new ArrayList<>(List.of(new URL("http://localhost/"))));
            }
            client.setData().forPath(node.getNodePath(), bytes.toByteArray());
            // getState refuses this data with InvalidClassException instead of returning the URL.
            assertThrows(InvalidClassException.class, () -> node.getState(client));
        }
    }
}
