/*
 * Serves ClusterControllerStatusService.getStatus with a typed ControllerStatus: a state fixed at
 * ACTIVE, the JVM process id, and whether the LeaderManager reports leadership. It carries the
 * same facts as the JSON detail from ClusterControllerServiceStatusHandler, but as structured
 * fields.
 */
package com.elverel.cluster.controller.status;

import com.elverel.cluster.controller.LeaderManager;
import com.elverel.cluster.controller.status.endpoint.ClusterControllerStatusService;
import com.elverel.cluster.controller.status.endpoint.ControllerState;
import com.elverel.cluster.controller.status.endpoint.ControllerStatus;
import com.elverel.cluster.util.ProcessUtils;

import org.apache.thrift.TException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Handler for thrift requests for cluster controller status.
 */
@Component
public class ControllerStatusServiceHandler implements ClusterControllerStatusService.Iface
{
    private LeaderManager m_leaderManager;

    @Autowired
    public ControllerStatusServiceHandler( LeaderManager leaderManager )
    {
        m_leaderManager = leaderManager;
    }

    @Override
    public ControllerStatus getStatus() throws TException
    {
        // Leadership is read fresh on each request and nothing is cached, so a change of leader
        // shows on the next call.
        boolean isLeader = m_leaderManager.hasLeadership();
        int pid = ProcessUtils.getJvmPid();

        return new ControllerStatus( ControllerState.ACTIVE, pid, isLeader );
    }
}
