package com.elverel.cluster.notification;

import static com.elverel.cluster.ControllerFixture.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.cluster.ControllerFixture;
import com.elverel.cluster.dataengine.DataengineServiceMonitor;
import com.elverel.cluster.http.HttpServiceMonitor;
import com.elverel.cluster.util.LocStrings;
import com.elverel.cluster.zookeeper.QuorumTrackingSink;
import com.elverel.cluster.zookeeper.ZooKeeperMonitor;
import com.elverel.core.configuration.IApp;
import com.elverel.core.configuration.TimeZoneSupportService;
import com.elverel.core.configuration.WorkerSupportService;
import com.elverel.core.util.SMTPClient;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.mail.internet.MimeMessage;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Service monitoring sends its UP/DOWN changes by email (J6), and the rules of the email batches.
 */
class MonitoringEmailTest
{
    @TempDir
    Path m_dir;
    private GreenMail m_mail;
    private TestingServer m_zk;
    private IApp m_app;
    private final LocStrings m_strings = new LocStrings();
    private final String m_hostName;

    MonitoringEmailTest() throws Exception
    {
        m_hostName = InetAddress.getLocalHost().getHostName();
    }

    @BeforeEach
    void start() throws Exception
    {
        // ZooKeeper refuses four-letter-word commands missing from this whitelist, and it reads
        // the whitelist at start, so the property is set before the server is built.
        System.setProperty("zookeeper.4lw.commands.whitelist", "ruok");
        m_zk = new TestingServer();
        m_mail = new GreenMail(ServerSetupTest.SMTP);
        m_mail.start();
        m_app = ControllerFixture.app(ControllerFixture.settings(m_zk, m_dir), m_dir);
    }

    @AfterEach
    void stop() throws Exception
    {
        // Closes only the servers; each test closes its own runners.
        m_mail.stop();
        m_zk.close();
    }

    private QueuedEmailNotifier notifier(int batchSize)
    {
        // Port 3025 is GreenMail's test SMTP port started above; the batch size is the one thing
        // that varies between tests.
        return new QueuedEmailNotifier(new TimeZoneSupportService(), new SMTPClient(null, null, "127.0.0.1", 3025, false),
                                       m_app, batchSize, m_strings, new WorkerSupportService(m_app));
    }

    /** Sends what the sink holds, then gives the lines of every email received so far. */
    private List<String> mailed(QueuedEmailNotifier sink)
    {
        // Flushes the queue first, then collects the trimmed lines of every mail so far, so a
        // condition can be checked repeatedly as more mails arrive.
        sink.run();
        return Arrays.stream(m_mail.getReceivedMessages()).flatMap(mail -> GreenMailUtil.getBody(mail).lines())
            .map(String::trim).collect(Collectors.toList());
    }

    @Test
    void polledServicesAreMailedUpAndDownWithTheQuorum() throws Exception
    {
        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateway.createContext("/favicon.ico", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        gateway.start();
        int gatewayPort = gateway.getAddress().getPort();
        int dataenginePort;
        // The socket is closed again at once, leaving a port where nothing listens, so the data
        // engine monitor reports DOWN.
        try (ServerSocket listener = new ServerSocket(0))
        {
            dataenginePort = listener.getLocalPort();
        }
        List<IPollableService> services = Arrays.asList(
            new HttpServiceMonitor(new URL("http://127.0.0.1:" + gatewayPort + "/favicon.ico"), m_strings.getString("service.gateway")),
            new DataengineServiceMonitor("127.0.0.1", dataenginePort, m_strings.getString("service.dataengine"), 1000));
        List<IPollableService> zooKeepers = Collections.singletonList(
            new ZooKeeperMonitor("127.0.0.1", m_zk.getPort(), m_strings.getString("service.zookeeper")));
        QueuedEmailNotifier sink = notifier(QueuedEmailNotifier.DEFAULT_BATCH_SIZE);
        PollRunner runner = new PollRunner(sink, m_app, 0, 200, services, m_strings);
        // The ZooKeeper runner reports through a QuorumTrackingSink wrapped around the same mail
        // sink, which adds the quorum line to the batch.
        PollRunner zkRunner = new PollRunner(new QuorumTrackingSink(sink, zooKeepers, m_strings), m_app, 0, 200, zooKeepers, m_strings);
        try
        {
            // Starts both runners; they are closed in the finally block even if an await fails.
            runner.run();
            zkRunner.run();
            List<String> expected = List.of("UP: Gateway, " + m_hostName + ":" + gatewayPort,
                                            "DOWN: Data Engine, " + m_hostName + ":" + dataenginePort,
                                            "UP: Coordination Service, " + m_hostName + ":" + m_zk.getPort(),
                                            "Coordination service quorum is OK: 1 of 1 servers are up.");
            // Repeats the flush-and-read cycle until every expected line has appeared in some
            // mail, in whatever order.
            await(() -> mailed(sink).containsAll(expected), 10);
            assertEquals("Elverel Server : Service status changes on " + m_hostName, m_mail.getReceivedMessages()[0].getSubject());

            gateway.stop(0);
            // Once the gateway is stopped, later polls of it fail; the test waits, with a limit of
            // 70, for the DOWN line.
            await(() -> mailed(sink).contains("DOWN: Gateway, " + m_hostName + ":" + gatewayPort), 70);
        }
        finally
        {
            runner.close();
            zkRunner.close();
        }
    }

    private static INotification notice(String host, long when)
    {
        return new SimpleNotification("Gateway", host, 80, when, "DOWN", null);
    }

    @Test
    void aBatchHoldsAtMostBatchSizeNoticesAndShowsItsTimeBucket() throws Exception
    {
        QueuedEmailNotifier sink = notifier(2);
        sink.receive(notice("127.0.0.1", 1000));
        sink.receive(notice("gw2", 2000));
        sink.receive(notice("gw3", 3000));

        sink.run();
        sink.run();

        MimeMessage[] mails = m_mail.getReceivedMessages();
        assertEquals(2, mails.length);
        String first = GreenMailUtil.getBody(mails[0]);
        // A batch of several notices opens with its time range, while a single-notice batch opens
        // with its host and names that host in the subject.
        assertTrue(first.startsWith("Changes between "), first);
        assertTrue(first.contains("DOWN: Gateway, " + m_hostName + ":80") && first.contains("DOWN: Gateway, gw2:80"), first);
        assertEquals("Elverel Server : Service status changes on gw3", mails[1].getSubject());
        assertTrue(GreenMailUtil.getBody(mails[1]).startsWith("gw3"));
    }

    @Test
    void aNoticeWithoutAHostNameIsDroppedAndTheOthersAreSent() throws Exception
    {
        QueuedEmailNotifier sink = notifier(QueuedEmailNotifier.DEFAULT_BATCH_SIZE);
        sink.receive(notice("gw1", 1000));
        // The null-host notice is dropped; even after two runs only gw1's mail is sent.
        sink.receive(notice(null, 2000));

        sink.run();
        sink.run();

        MimeMessage[] mails = m_mail.getReceivedMessages();
        assertEquals(1, mails.length);
        assertEquals("Elverel Server : Service status changes on gw1", mails[0].getSubject());
    }
}
