/*
 * Runs FileStoreStatusServer on a free port in a daemon thread with a fixed reply, then starts the
 * controller context with the filestore enabled and pointed at that port. The test queries the
 * controller's status port for the "filestore" service. Before the monitor has a status, it
 * expects the not-available answer filled with -1. After the monitor reports UP, it expects the
 * server's figures and this JVM's pid, and it expects a call from a non-worker source address to
 * fail.
 */
package com.elverel.cluster.filestore.status;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elverel.cluster.ControllerFixture;
import com.elverel.cluster.filestore.status.endpoint.FileStoreNodeState;
import com.elverel.cluster.filestore.status.endpoint.FileStoreStatus;
import com.elverel.cluster.filestore.status.endpoint.FileStoreStatusService;
import com.elverel.cluster.filestore.status.endpoint.GlobalSyncStatus;
import com.elverel.cluster.notification.Status;
import com.elverel.tdfs.filestore.status.FileStoreStatusServer;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.curator.test.TestingServer;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TMultiplexedProtocol;
import org.apache.thrift.transport.TSocket;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The status service answers "filestore" from the local filestore's last status, and only to
 * callers from a worker address (J7).
 */
class FileStoreStatusTest
{
    @TempDir
    Path m_dir;

    /**
     * Binding the client socket to the given local address, with port 0 for any free port, before
     * connecting makes the call come from that address. Closing the TSocket closes the socket.
     */
    private static FileStoreStatus askFrom(String from, int port) throws Exception
    {
        Socket socket = new Socket();
        socket.bind(new InetSocketAddress(from, 0));
        socket.connect(new InetSocketAddress("127.0.0.1", port));
        try (TSocket transport = new TSocket(socket))
        {
            return new FileStoreStatusService.Client(new TMultiplexedProtocol(new TBinaryProtocol(transport), "filestore")).getStatus();
        }
    }

    @Test
    void theFileStoreAnswerCarriesTheLastPolledStatusToWorkersOnly() throws Exception
    {
        int fileStorePort = ControllerFixture.freePort();
        Thread fileStore = new Thread(() -> {
            try
            {
                // The port comes first, then the state and four figures, which the assertions
                // below read back as total folders 10, synced 7, failed 1 and pending transfers 4.
                FileStoreStatusServer.main(new String[] { Integer.toString(fileStorePort), "ACTIVE_SYNCING", "10", "7", "1", "4" });
            }
            catch (Exception e)
            {
                // Rethrown unchecked because a Runnable lambda cannot throw checked exceptions.
                throw new IllegalStateException(e);
            }
        });
        // As a daemon thread, the still-running server does not keep the JVM alive after the test.
        fileStore.setDaemon(true);
        fileStore.start();
        try (TestingServer zk = new TestingServer())
        {
            Properties settings = ControllerFixture.settings(zk, m_dir);
            // Turns the filestore on and points the controller's poller at the server started
            // above.
            settings.setProperty("ha2.filestore.enabled", "true");
            settings.setProperty("worker0.filestore.enabled", "true");
            settings.setProperty("filestore.status.port", Integer.toString(fileStorePort));
            int statusPort = Integer.parseInt(settings.getProperty("cluster.status.port"));
            try (AnnotationConfigApplicationContext context = ControllerFixture.start(settings, m_dir))
            {
                FileStoreStatus none = askFrom("127.0.0.1", statusPort);
                // Before any status is known, the state is STATUS_NOT_AVAILABLE and every figure
                // is -1.
                assertEquals(new FileStoreStatus(FileStoreNodeState.STATUS_NOT_AVAILABLE, new GlobalSyncStatus(-1, -1, -1, -1), -1, -1), none);

                // What FileStorePoller does at each poll.
                FileStoreMonitor monitor = context.getBean(FileStoreMonitorFactory.class).getMonitorForThisWorker();
                // The condition calls getState on each check until the monitor reports UP.
                ControllerFixture.await(() -> monitor.getState() == Status.UP, 10);

                FileStoreStatus status = askFrom("127.0.0.1", statusPort);
                assertEquals(FileStoreNodeState.ACTIVE_SYNCING, status.getState());
                assertEquals(10, status.getSyncStatus().getTotalFolders());
                assertEquals(7, status.getSyncStatus().getFoldersSynced());
                assertEquals(1, status.getSyncStatus().getFoldersFailed());
                assertEquals(4, status.getTransfersPending());
                // The filestore server runs in a thread of this process, so its pid is this JVM's.
                assertEquals(ProcessHandle.current().pid(), status.getPid());

                assertThrows(TException.class, () -> askFrom("127.0.0.2", statusPort));
            }
        }
    }
}
