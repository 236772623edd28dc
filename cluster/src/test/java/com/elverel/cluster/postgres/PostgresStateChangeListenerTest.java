/*
 * Feeds PostgresStateChangeListener hand-made child cache events and two failover calls, then
 * checks the notices gathered in the recording sink. The lastMaster znode, set to db1, makes db1
 * notices say Active Repository and db2 notices say Passive Repository. Seven calls give five
 * notices: one of the two db2 updates and the failover without a target add none.
 */
package com.elverel.cluster.postgres;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elverel.cluster.ControllerFixture;
import com.elverel.cluster.util.LocStrings;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.Test;

/**
 * The notices of the PostgreSQL nodes going up, down and failing over.
 */
class PostgresStateChangeListenerTest
{
    /**
     * Builds an event for the node's znode under /postgres, with the state name as bytes, or no
     * data when the state is null, as for a removed child.
     */
    private static PathChildrenCacheEvent event(PathChildrenCacheEvent.Type type, String node, NodeState state)
    {
        return new PathChildrenCacheEvent(type, new ChildData("/postgres/" + node, null, state == null ? null : state.toString().getBytes()));
    }

    @Test
    void nodesGoingUpDownAndFailingOverAreNoticed() throws Exception
    {
        ControllerFixture.RecordingSink sink = new ControllerFixture.RecordingSink();
        try (TestingServer zkServer = new TestingServer(); CuratorFramework zk = ControllerFixture.controllerSession(zkServer))
        {
            zk.create().creatingParentsIfNeeded().forPath("/postgres/lastMaster", "db1".getBytes());
            // The listener gets its own connection builder from fixture settings that point at the
            // same test server.
            PostgresStateChangeListener listener = new PostgresStateChangeListener(sink, new LocStrings(),
                ControllerFixture.zkConnBuilder(ControllerFixture.app(ControllerFixture.settings(zkServer, zkServer.getTempDirectory().toPath()),
                                                                      zkServer.getTempDirectory().toPath())));
            listener.childEvent(zk, event(PathChildrenCacheEvent.Type.CHILD_ADDED, "db1:5432", NodeState.AVAILABLE));
            listener.childEvent(zk, event(PathChildrenCacheEvent.Type.CHILD_ADDED, "db2:5432", NodeState.CONNECTED));
            listener.childEvent(zk, event(PathChildrenCacheEvent.Type.CHILD_UPDATED, "db2:5432", NodeState.SYNCHRONIZED));
            listener.childEvent(zk, event(PathChildrenCacheEvent.Type.CHILD_UPDATED, "db2:5432", NodeState.CONNECTED));
            listener.childEvent(zk, event(PathChildrenCacheEvent.Type.CHILD_REMOVED, "db1:5432", null));
            listener.onFailover(MasterNodeValue.create("db1", 5432), new WorkerNode("db2", 5432));
            // A failover without a new node adds no notice, which keeps the count at five.
            listener.onFailover(MasterNodeValue.create("db2", 5432), null);

            assertEquals(5, sink.m_notices.size(), sink.m_notices.toString());
            assertEquals("UP:Active Repository, db1:5432", sink.m_notices.get(0).toString().trim());
            assertEquals("UP:Passive Repository, db2:5432", sink.m_notices.get(1).toString().trim());
            assertEquals("DOWN:Passive Repository, db2:5432", sink.m_notices.get(2).toString().trim());
            assertEquals("DOWN:Active Repository, db1:5432", sink.m_notices.get(3).toString().trim());
            // The failover notice starts with the same DOWN text as a removal, then adds the
            // reason and the new target.
            assertEquals("DOWN:Active Repository, db1:5432 Active Repository DOWN. Failed over to db2:5432.",
                         sink.m_notices.get(4).toString().trim());
        }
    }
}
