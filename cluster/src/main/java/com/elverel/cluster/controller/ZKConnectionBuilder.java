/*
 * Builds and starts Curator clients for the coordination service from a connection string, session
 * and connection timeouts and an auth provider. Each openConnection() call returns a new started
 * client that the caller must close, and the setters change only clients opened afterwards.
 */
package com.elverel.cluster.controller;

import com.google.common.base.Strings;
import com.elverel.core.configuration.IApp;
import com.elverel.tdfs.common.zkauth.IZkAuthProvider;
import com.elverel.tdfs.common.zkauth.NoAuthProvider;

import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.api.ACLProvider;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ZKConnectionBuilder
{
    public static final String ZK_CONN_STRING_CONFIG_PARAM = "coordinationservice.hosts";

    private final String m_zkConnString;
    private IZkAuthProvider m_authProvider;
    {
        // Auth defaults to NoAuthProvider until setAuthProvider() replaces it.
        m_authProvider = new NoAuthProvider();
    }

    private static final int S_DEFAULT_SESSION_TIMEOUT = 15 * 1000;
    private static final int S_DEFAULT_CONNECTION_TIMEOUT = 15 * 1000;

    private int m_sessionTimeout;
    private int m_connectionTimeout;

    @Autowired
    public ZKConnectionBuilder(IApp app) {
        // The session and connection timeouts are read from configuration here, while the
        // string-only constructor uses 15000 ms for both.
        this(app.getString(ZK_CONN_STRING_CONFIG_PARAM),
             app.getInt("clustercontroller.zk_session_timeout_ms"),
             app.getInt("clustercontroller.zk_connection_timeout_ms"));
    }

    public ZKConnectionBuilder(String zkConnectionString)
    {
        this(zkConnectionString, S_DEFAULT_SESSION_TIMEOUT, S_DEFAULT_CONNECTION_TIMEOUT);
    }

    private ZKConnectionBuilder(String zkConnectionString, int sessionTimeout, int connectionTimeout)
    {
        m_zkConnString = zkConnectionString;
        m_sessionTimeout = sessionTimeout;
        m_connectionTimeout = connectionTimeout;
    }

    public CuratorFramework openConnection()
    {
        return openConnection(m_sessionTimeout);
    }

    public CuratorFramework openConnection(final int sessionTimeout)
    {
        // Waits from 1000 ms upward, growing exponentially, for at most three retries of a failed
        // operation.
        RetryPolicy retryPolicy = new ExponentialBackoffRetry(1000, 3);
        // The session timeout comes from the argument, so Controller can pass its leader timeout,
        // while the connection timeout and ACL provider come from this builder.
        CuratorFrameworkFactory.Builder builder = CuratorFrameworkFactory.builder()
                .connectString(m_zkConnString)
                .sessionTimeoutMs(sessionTimeout)
                .connectionTimeoutMs(m_connectionTimeout)
                .retryPolicy(retryPolicy)
                .aclProvider(m_authProvider.getAclProvider());
        // Credentials are added only when the provider names a non-empty scheme.
        if (!Strings.isNullOrEmpty(m_authProvider.getScheme())) {
            builder = builder.authorization(m_authProvider.getScheme(), m_authProvider.getAuthBytes());
        }
        final CuratorFramework client = builder.build();
        // The client is started before it is returned, so callers can use it directly.
        client.start();
        return client;
    }

    public int getSessionTimeout() {
        return m_sessionTimeout;
    }

    public ZKConnectionBuilder setSessionTimeout(int sessionTimeout) {
        m_sessionTimeout = sessionTimeout;
        return this;
    }

    public ZKConnectionBuilder setConnectionTimeout(int connectionTimeout) {
        m_connectionTimeout = connectionTimeout;
        return this;
    }

    public ACLProvider getACLProvider()
    {
        // Controller applies this provider's default ACL to its nodes when it becomes leader.
        return m_authProvider.getAclProvider();
    }

    @Autowired
    public ZKConnectionBuilder setAuthProvider(IZkAuthProvider authProvider) {
        m_authProvider = authProvider;
        return this;
    }
}
