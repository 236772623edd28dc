package com.elverel.cluster.zk.utils;

import com.google.common.base.Strings;
import com.elverel.core.configuration.IApp;
import com.elverel.tdfs.common.zkauth.IZkAuthProvider;
import com.elverel.tdfs.common.zkauth.NoAuthProvider;
import com.elverel.tabadmin.agent.zookeeper.auth.ZooKeeperClientCertificates;

import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.api.ACLProvider;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Provides methods to create a properly configured
 * {@link CuratorFramework} to zkHosts.
 */
@Component
public class ZKConnectionBuilder {

  /** The name of the config file parameter to use for the connection string */
  public static final String ZK_CONN_STRING_CONFIG_PARAM = "coordinationservice.hosts";

  private final String m_zkConnString;
  private final ZooKeeperClientCertificates m_zkCertificates;
  private IZkAuthProvider m_authProvider;
  /**
   * Default session timeout of 120 * 1000 = 120000 ms, used only by the constructor that takes no
   * timeouts.
   */
  private static final int S_DEFAULT_SESSION_TIMEOUT = 120*1000;
  private static final int S_DEFAULT_CONNECTION_TIMEOUT = 30*1000;
  private int m_sessionTimeout;
  private int m_connectionTimeout;

  @Autowired
  public ZKConnectionBuilder(IApp app) {
    // Timeouts come from the application config here, not from the defaults below.
    this(app.getString(ZK_CONN_STRING_CONFIG_PARAM),
         app.getInt("clustercontroller.zk_session_timeout_ms"),
         app.getInt("clustercontroller.zk_connection_timeout_ms"),
         ZooKeeperClientCertificates.create(app));
  }

  /**
   * Construct a connection builder to zkConnectionString with zkCertificates.
   * @param zkConnectionString A ZooKeeper connection string
   * @param zkCertificates An object containing SSL information for the connection
   */
  public ZKConnectionBuilder(String zkConnectionString, ZooKeeperClientCertificates zkCertificates) {
    this(zkConnectionString, S_DEFAULT_SESSION_TIMEOUT, S_DEFAULT_CONNECTION_TIMEOUT, zkCertificates);
  }

  private ZKConnectionBuilder(String zkConnectionString,
      int sessionTimeout, int connectionTimeout,
      ZooKeeperClientCertificates zkCertificates) {
    // Starts with a no-op provider so openConnection works even if setAuthProvider is never
    // called.
    m_authProvider = new NoAuthProvider();
    m_zkConnString = zkConnectionString;
    m_sessionTimeout = sessionTimeout;
    m_connectionTimeout = connectionTimeout;
    m_zkCertificates = zkCertificates;
  }

  /**
   * Opens a connection to ZooKeeper using the builder's parameters.
   * @return a ZooKeeper connection
   */
  public CuratorFramework openConnection() {
    // Uses the current session timeout, which setSessionTimeout may have changed after
    // construction.
    return openConnection(m_sessionTimeout);
  }

  /**
   * Opens and starts a connection to ZooKeeper with the given session timeout.
   */
  public CuratorFramework openConnection(int sessionTimeout) {
    // Waits 1000 ms as the base sleep between attempts and retries at most 3 times.
    RetryPolicy retryPolicy = new ExponentialBackoffRetry(1000, 3);
    CuratorFrameworkFactory.Builder builder = CuratorFrameworkFactory.builder()
        .connectString(m_zkConnString)
        .sessionTimeoutMs(sessionTimeout)
        .connectionTimeoutMs(m_connectionTimeout)
        .retryPolicy(retryPolicy)
        .aclProvider(m_authProvider.getAclProvider());

    // A null or empty scheme means no auth info is sent, though the ACL provider above is still
    // applied.
    if (!Strings.isNullOrEmpty(m_authProvider.getScheme())) {
      builder = builder.authorization(m_authProvider.getScheme(), m_authProvider.getAuthBytes());
    }

    // Certificates may be null through the public two-argument constructor, and then no
    // certificate settings are applied.
    if (null != m_zkCertificates) {
      builder = m_zkCertificates.apply(builder);
    }

    CuratorFramework client = builder.build();

    // The client is returned already started, and the caller owns it and must close it.
    client.start();

    return client;
  }

  /**
   * Get the session timeout for the given connection builder.
   * @return the connection builders session timeout
   */
  public int getSessionTimeout() {
    return m_sessionTimeout;
  }

  /**
   * Set the session timeout for the given connection builder.
   * @param sessionTimeout
   * @return this object for chaining
   */
  public ZKConnectionBuilder setSessionTimeout(int sessionTimeout) {
    // Affects only connections opened after this call, not clients already returned.
    m_sessionTimeout = sessionTimeout;
    return this;
  }

  /**
   * Set the connection timeout for the given connection builder.
   * @param connectionTimeout
   * @return this object for chaining
   */
  public ZKConnectionBuilder setConnectionTimeout(int connectionTimeout) {
    m_connectionTimeout = connectionTimeout;
    return this;
  }

  public ACLProvider getACLProvider() {
    return m_authProvider.getAclProvider();
  }

  /**
   * Sets an IZkAuthProvider for adding authentication to ZK connections.
   * @param authProvider the authentication provider to use
   * @return this object (to support chained calls)
   */
  @Autowired
  public ZKConnectionBuilder setAuthProvider(IZkAuthProvider authProvider) {
    m_authProvider = authProvider;
    return this;
  }

}
