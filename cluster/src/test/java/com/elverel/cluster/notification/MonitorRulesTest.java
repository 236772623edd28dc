/*
 * Drives the notification rules with scripted inputs instead of real polling. ScriptedMonitor
 * returns queued states, ClockedSource fixes the clock, and RecordingSink collects the notices
 * that result. The first test traces the sliding-window UP/DOWN decision and the second traces
 * quorum tracking over three servers. The third maps real HTTP status codes from a local server to
 * states.
 */
package com.elverel.cluster.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elverel.cluster.ControllerFixture;
import com.elverel.cluster.http.HttpServiceMonitor;
import com.elverel.cluster.util.LocStrings;
import com.elverel.cluster.zookeeper.QuorumTrackingSink;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The rules that turn polls into UP/DOWN notices.
 */
class MonitorRulesTest
{
    private final LocStrings m_strings = new LocStrings();

    /** A monitor that answers the states it is given, one a poll. */
    static final class ScriptedMonitor extends APollableTCPService
    {
        /**
         * Each getState takes the head of the list, so polling more times than states were queued
         * throws IndexOutOfBoundsException.
         */
        final List<Status> m_states = new ArrayList<>();

        ScriptedMonitor()
        {
            super("gw1", 80, "Gateway");
        }

        @Override
        public Status getState()
        {
            return m_states.remove(0);
        }
    }

    /** A source whose clock the test sets. */
    static final class ClockedSource extends PolledNotificationSource
    {
        long m_now;

        ClockedSource(IPollableService monitor, INotificationSink sink, LocStrings strings)
        {
            // A window of 10_000 time units and an up share of 0.5, as the trace in the first test
            // bears out: at 11_500 the samples at 0 and 1000 have dropped out.
            super(monitor, sink, 10_000, 0.5, strings);
        }

        @Override
        long getTime()
        {
            // Overridden so that the window is measured on m_now rather than the real clock.
            return m_now;
        }

        void pollAt(long now)
        {
            m_now = now;
            // One poll, taken at the time just set.
            run();
        }
    }

    private static List<String> statuses(ControllerFixture.RecordingSink sink)
    {
        // Only changes of state are recorded, so the list holds one entry for each transition.
        return sink.m_notices.stream().map(INotification::getStatus).collect(Collectors.toList());
    }

    @Test
    void aServiceIsUpWhenMoreThanTheUpPercentageOfTheWindowIsUp()
    {
        ScriptedMonitor monitor = new ScriptedMonitor();
        ControllerFixture.RecordingSink sink = new ControllerFixture.RecordingSink();
        ClockedSource source = new ClockedSource(monitor, sink, m_strings);
        monitor.m_states.addAll(List.of(Status.UP, Status.DOWN, Status.UP, Status.DOWN, Status.DOWN));

        source.pollAt(0);       // 1 of 1 up: UP
        source.pollAt(1000);    // 1 of 2 up, not more than half: DOWN
        source.pollAt(2000);    // 2 of 3 up: UP
        source.pollAt(11_500);  // the samples at 0 and 1000 have left the window: 1 of 2 up: DOWN
        source.pollAt(20_000);  // only the samples at 11500 and 20000 are left: DOWN, unchanged

        // Five polls give four notices, because the last poll leaves the state DOWN.
        assertEquals(List.of("UP", "DOWN", "UP", "DOWN"), statuses(sink));
    }

    @Test
    void theQuorumLineComesOnceEveryServerHasReported()
    {
        ControllerFixture.RecordingSink sink = new ControllerFixture.RecordingSink();
        // Expects 3 servers; notices pass through to the sink, and the quorum line is added only
        // once all three have reported.
        QuorumTrackingSink quorum = new QuorumTrackingSink(sink, 3, m_strings);

        quorum.receive(new SimpleNotification("ZooKeeper", "zk1", 2181, 0, "UP", null));
        quorum.receive(new SimpleNotification("ZooKeeper", "zk2", 2181, 0, "UP", null));
        // Only 2 of the 3 servers have reported, so no quorum line yet.
        assertEquals(2, sink.m_notices.size());
        quorum.receive(new SimpleNotification("ZooKeeper", "zk3", 2181, 0, "DOWN", null));
        quorum.receive(new SimpleNotification("ZooKeeper", "zk2", 2181, 0, "DOWN", null));

        // The order is zk1 UP, zk2 UP, zk3 DOWN, the quorum OK line at index 3 (2 of 3 up), zk2
        // DOWN, and then the compromised line at index 5 (1 of 3 up).
        assertEquals(6, sink.m_notices.size());
        assertEquals("Coordination service quorum is OK: 2 of 3 servers are up.", sink.m_notices.get(3).getMessage());
        assertEquals("Coordination service quorum is compromised: 1 of 3 servers are up.", sink.m_notices.get(5).getMessage());
    }

    @Test
    void aGatewayAnsweringAClientOrServerErrorIsDown() throws Exception
    {
        // Port 0 picks a free port, and a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (int code : new int[] { 200, 302, 404, 503 })
        {
            server.createContext("/" + code, exchange -> {
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(code, -1);
                exchange.close();
            });
        }
        server.start();
        try
        {
            List<Status> states = new ArrayList<>();
            for (int code : new int[] { 200, 302, 404, 503 })
            {
                states.add(new HttpServiceMonitor(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/" + code), "Gateway")
                               .getState());
            }
            // 200 and 302 count as up, while 404 and 503 count as down.
            assertEquals(List.of(Status.UP, Status.UP, Status.DOWN, Status.DOWN), states);
        }
        finally
        {
            // Stops at once, without waiting for open exchanges.
            server.stop(0);
        }
    }
}
