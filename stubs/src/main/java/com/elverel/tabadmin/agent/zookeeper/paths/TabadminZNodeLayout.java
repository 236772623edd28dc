package com.elverel.tabadmin.agent.zookeeper.paths;

import com.elverel.tabadmin.agent.util.AgentHostInfoProvider;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;

/**
 * Stand-in for the service manager's ZooKeeper layout: the topology lies under /topology, one
 * child per host.
 */
public class TabadminZNodeLayout {
    public static final String TOPOLOGY_PATH = "/topology";

    private final String m_hostName;

    public TabadminZNodeLayout(IConfiguration configuration, AgentHostInfoProvider hostInfoProvider) {
        m_hostName = hostInfoProvider.getHostName();
    }

    public String getTopologyPath() {
        return TOPOLOGY_PATH;
    }

    public String getHostPath() {
        return TOPOLOGY_PATH + "/" + m_hostName;
    }
}
