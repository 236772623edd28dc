package com.elverel.tabadmin.agent.zookeeper.auth;

import com.elverel.core.configuration.IApp;

import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.zookeeper.ClientCnxnSocketNetty;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.client.ZKClientConfig;
import org.apache.zookeeper.common.ClientX509Util;

/**
 * Replacement for the admin agent's ZooKeeper client certificates: key and trust stores for a
 * mutual TLS connection.
 */
public final class ZooKeeperClientCertificates {
    private final String m_keyStorePath;
    private final String m_keyStorePassword;
    private final String m_trustStorePath;
    private final String m_trustStorePassword;

    public ZooKeeperClientCertificates(String keyStorePath, String keyStorePassword,
                                       String trustStorePath, String trustStorePassword) {
        m_keyStorePath = keyStorePath;
        m_keyStorePassword = keyStorePassword;
        m_trustStorePath = trustStorePath;
        m_trustStorePassword = trustStorePassword;
    }

    /** The certificates named by the settings when features.ZkMTLS is true, else null. */
    public static ZooKeeperClientCertificates create(IApp app) {
        if (!app.getBool("features.ZkMTLS")) {
            return null;
        }
        return new ZooKeeperClientCertificates(app.getString("zookeeper.client.keystore.filepath"),
                                               app.getString("zookeeper.client.keystore.password"),
                                               app.getString("zookeeper.truststore.filepath"),
                                               app.getString("zookeeper.truststore.password"));
    }

    /** Makes the builder's ZooKeeper clients connect securely with these stores. */
    public CuratorFrameworkFactory.Builder apply(CuratorFrameworkFactory.Builder builder) {
        ZKClientConfig config = new ZKClientConfig();
        ClientX509Util x509 = new ClientX509Util();
        config.setProperty(ZKClientConfig.SECURE_CLIENT, "true");
        config.setProperty(ZKClientConfig.ZOOKEEPER_CLIENT_CNXN_SOCKET, ClientCnxnSocketNetty.class.getName());
        config.setProperty(x509.getSslKeystoreLocationProperty(), m_keyStorePath);
        config.setProperty(x509.getSslKeystorePasswdProperty(), m_keyStorePassword);
        config.setProperty(x509.getSslTruststoreLocationProperty(), m_trustStorePath);
        config.setProperty(x509.getSslTruststorePasswdProperty(), m_trustStorePassword);
        return builder.zookeeperFactory((connectString, sessionTimeout, watcher, canBeReadOnly) ->
            new ZooKeeper(connectString, sessionTimeout, watcher, canBeReadOnly, config));
    }
}
