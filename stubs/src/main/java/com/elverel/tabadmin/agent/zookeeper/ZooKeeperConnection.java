package com.elverel.tabadmin.agent.zookeeper;

import com.elverel.tabadmin.agent.util.configuration.IConfiguration;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;

/**
 * Replacement for the admin agent's ZooKeeper connection: a started Curator client on the
 * setting zkHosts.
 */
public class ZooKeeperConnection implements AutoCloseable {
    private final CuratorFramework m_client;

    public ZooKeeperConnection(IConfiguration configuration) {
        m_client = CuratorFrameworkFactory.newClient(configuration.getProperty("zkHosts"), new ExponentialBackoffRetry(1000, 3));
        m_client.start();
    }

    public CuratorFramework getClient() {
        return m_client;
    }

    @Override
    public void close() {
        m_client.close();
    }
}
