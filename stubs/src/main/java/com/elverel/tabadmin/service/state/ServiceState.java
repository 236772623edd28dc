package com.elverel.tabadmin.service.state;

import com.elverel.service.ServiceIdentity;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperConnection;
import com.elverel.tabadmin.agent.zookeeper.paths.TabadminZNodeLayout;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.KeeperException;

/**
 * Stand-in for the service manager's topology, read from ZooKeeper: under the topology path one
 * child per host, under each host one child per service base name holding its instance count,
 * e.g. /topology/node1/gateway with data "1".
 */
public class ServiceState {
    private final CuratorFramework m_client;
    private final TabadminZNodeLayout m_layout;

    public ServiceState(ZooKeeperConnection connection, TabadminZNodeLayout layout) {
        m_client = connection.getClient();
        m_layout = layout;
    }

    public List<NameAndCount> getGateways() {
        return hostsRunning("gateway");
    }

    public List<NameAndCount> getDataengines() {
        return hostsRunning("dataengine");
    }

    public List<NameAndCount> getFilestores() {
        return hostsRunning("filestore");
    }

    /** One identity per instance of each service on this host. */
    public List<ServiceIdentity> getMachineLocalServices() {
        List<ServiceIdentity> services = new ArrayList<>();
        String hostPath = m_layout.getHostPath();
        for (String service : children(hostPath)) {
            int count = count(hostPath + "/" + service);
            for (int i = 0; i < count; i++) {
                services.add(new ServiceIdentity(service, i));
            }
        }
        return services;
    }

    private List<NameAndCount> hostsRunning(String service) {
        List<NameAndCount> hosts = new ArrayList<>();
        for (String host : children(m_layout.getTopologyPath())) {
            int count = count(m_layout.getTopologyPath() + "/" + host + "/" + service);
            if (count > 0) {
                hosts.add(new NameAndCount(host, count));
            }
        }
        return hosts;
    }

    private List<String> children(String path) {
        try {
            return m_client.getChildren().forPath(path);
        } catch (KeeperException.NoNodeException e) {
            return new ArrayList<>();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the topology at " + path, e);
        }
    }

    private int count(String path) {
        try {
            return Integer.parseInt(new String(m_client.getData().forPath(path), StandardCharsets.UTF_8).trim());
        } catch (KeeperException.NoNodeException e) {
            return 0;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the instance count at " + path, e);
        }
    }

    public static final class NameAndCount {
        public final String m_name;
        public final int m_count;

        public NameAndCount(String name, int count) {
            m_name = name;
            m_count = count;
        }
    }
}
