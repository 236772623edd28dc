/*
 * Builds Controller instances directly against a fresh ZooKeeper test server for each test, each
 * with a single Recorder as its only leader runnable. The tests check hand-over when a leader
 * stops, rejoining the election after close, giving up the turn when the leader lock is already
 * held, and how ControllerListener words its notices. The controller helper records every instance
 * in m_controllers, so teardown can stop whatever a test left running. A test that stops a
 * controller itself removes it from that list. The Recorder counters show how many times
 * leadership led to a run and to a close.
 */
package com.elverel.cluster.controller;

import static com.elverel.cluster.ControllerFixture.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.cluster.ControllerFixture;
import com.elverel.cluster.notification.INotification;
import com.elverel.cluster.util.LocStrings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The rules of leadership that the controller rests on, and how its listener names the nodes.
 */
class ControllerTest
{
    private TestingServer m_zk;
    private final List<Controller> m_controllers = new ArrayList<>();

    /** A leader runnable that counts how often it is run and closed. */
    static final class Recorder implements ILeaderRunnable
    {
        /**
         * Atomic, because the controller may call run and close off the test thread while the test
         * reads the counts in await.
         */
        final AtomicInteger m_runs = new AtomicInteger();
        final AtomicInteger m_closes = new AtomicInteger();

        @Override
        public void run()
        {
            m_runs.incrementAndGet();
        }

        @Override
        public void close()
        {
            m_closes.incrementAndGet();
        }
    }

    @BeforeEach
    void startZooKeeper() throws Exception
    {
        m_zk = new TestingServer();
    }

    @AfterEach
    void stop() throws Exception
    {
        // Stops every controller still listed before ZooKeeper goes away.
        m_controllers.forEach(Controller::stop);
        m_zk.close();
    }

    private Controller controller(String node, Recorder recorder)
    {
        Controller controller = new Controller.ControllerBuilder(new ZKConnectionBuilder(m_zk.getConnectString()), node, 10000,
                                                                 new LeaderManager(), null, null).get();
        // Runnables are set before the test calls start; each controller gets its own Recorder.
        controller.setLeaderRunnables(Collections.singleton(recorder));
        m_controllers.add(controller);
        return controller;
    }

    @Test
    void aStoppedLeaderHandsOverToTheOtherNode() throws Exception
    {
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        Controller one = controller("n1", first);
        one.start();
        // Waiting for n1 to run before n2 starts makes n1 the certain winner of the election.
        await(() -> first.m_runs.get() == 1, 10);
        Controller two = controller("n2", second);
        two.start();
        // n2 has started but only follows, and its runnable has not run.
        assertTrue(one.hasLeadership());
        assertFalse(two.hasLeadership());
        assertEquals(0, second.m_runs.get());

        one.stop();
        // Removed from the list so teardown does not stop it a second time.
        m_controllers.remove(one);

        await(() -> second.m_runs.get() == 1, 10);
        assertTrue(two.hasLeadership());
        // Stopping closed n1's runnable exactly once, and the next lines show it also deleted n1's
        // registration node.
        assertEquals(1, first.m_closes.get());
        try (CuratorFramework zk = new ZKConnectionBuilder(m_zk.getConnectString()).openConnection())
        {
            assertNull(zk.checkExists().forPath(Controller.DEFAULT_CLUSTER_NODES_PATH + "/n1"));
        }
    }

    @Test
    void closingReleasesTheLeaderThreadWhichRejoinsTheElection() throws Exception
    {
        Recorder recorder = new Recorder();
        Controller controller = controller("n1", recorder);
        controller.start();
        await(() -> recorder.m_runs.get() == 1, 10);

        // Unlike stop, close keeps the controller in the election; as the only node it wins again,
        // so its runnable runs a second time.
        controller.close();

        assertEquals(1, recorder.m_closes.get());
        await(() -> recorder.m_runs.get() == 2, 10);
    }

    @Test
    void aLeaderLockAlreadyHeldGivesTheTurnUp() throws Exception
    {
        Recorder recorder = new Recorder();
        Controller controller = controller("n1", recorder);
        try (CuratorFramework zk = new ZKConnectionBuilder(m_zk.getConnectString()).openConnection())
        {
            // Replaces the controller's lock with one that the test acquires itself, then calls
            // the callback directly, so the callback finds the lock already held.
            controller.m_leaderLock = new InterProcessMutex(zk, Controller.DEFAULT_LEADER_NODE_LOCK_PATH);
            controller.m_leaderLock.acquire();

            controller.leaderCallback();

            // The callback ran no runnable, and the lock ends up no longer held in this process.
            assertEquals(0, recorder.m_runs.get());
            assertFalse(controller.m_leaderLock.isAcquiredInThisProcess());
        }
    }

    @Test
    void theListenerNamesTheFirstHostPrimaryAndTheOthersWorkers()
    {
        ControllerFixture.RecordingSink sink = new ControllerFixture.RecordingSink();
        List<INotification> notices = sink.m_notices;
        // Hosts n1 and n2 with port 12012; the first host in the list is named primary, and any
        // other host, listed or not (n3), is named worker.
        ControllerListener listener = new ControllerListener(new ZKConnectionBuilder(m_zk.getConnectString()), sink,
                                                             Controller.DEFAULT_CLUSTER_NODES_PATH,
                                                             Arrays.asList("n1", "n2"), 12012, new LocStrings());
        listener.processNewNode("n1");
        listener.processNewNode("n2");
        listener.processDeletedNode("n3");

        // Notices are compared after trim so that surrounding whitespace in toString does not
        // count.
        assertEquals("UP:Cluster Controller (primary), n1:12012", notices.get(0).toString().trim());
        assertEquals("UP:Cluster Controller (worker), n2:12012", notices.get(1).toString().trim());
        assertEquals("DOWN:Cluster Controller (worker), n3:12012", notices.get(2).toString().trim());
    }
}
