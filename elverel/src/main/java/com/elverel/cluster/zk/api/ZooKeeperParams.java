/*
 * Holds the settings needed to open an authenticated ZooKeeper client connection: the connection
 * string, a digest user and password, and optional client certificates. Instances are immutable
 * and built only through the two factory methods, one reading a config map and one taking the
 * values directly. Connection code reads the values back through the getters.
 */
package com.elverel.cluster.zk.api;

import com.elverel.cluster.zk.utils.ConfigUtils;
import com.elverel.tabadmin.agent.zookeeper.auth.ZooKeeperClientCertificates;

import java.util.Map;

/**
 * ZooKeeper client connection params, with optional client certificates
 */
public final class ZooKeeperParams
{
    private final String m_zkConnectionString;
    private final String m_zkUser;
    private final String m_zkPassword;
    /**
     * Null when no certificates were supplied, and in particular when the map-based factory found
     * the ZkMTLS feature flag off.
     */
    private final ZooKeeperClientCertificates m_zkCertificates;

    private ZooKeeperParams(String zkConnectionString, String zkUser, String zkPassword, ZooKeeperClientCertificates zkCerts)
    {
        m_zkConnectionString = zkConnectionString;
        m_zkUser = zkUser;
        m_zkPassword = zkPassword;
        m_zkCertificates = zkCerts;
    }

    public static ZooKeeperParams create(Map<String, Object> config)
    {
        ZooKeeperClientCertificates zkCerts = null;
        // Certificates are built only when the feature flag is true; otherwise the instance
        // carries null certificates.
        if (ConfigUtils.getBoolean(config, "features.ZkMTLS"))
        {
            zkCerts = new ZooKeeperClientCertificates(ConfigUtils.getString(config, "zookeeper.client.keystore.filepath"),
                                                      ConfigUtils.getString(config, "zookeeper.client.keystore.password"),
                                                      ConfigUtils.getString(config, "zookeeper.truststore.filepath"),
                                                      ConfigUtils.getString(config, "zookeeper.truststore.password"));
        }

        return new ZooKeeperParams(ConfigUtils.getString(config, "coordinationservice.hosts"),
                                   ConfigUtils.getString(config, "clustercontroller.zookeeper.username"),
                                   ConfigUtils.getString(config, "clustercontroller.zookeeper.password"),
                                   zkCerts);
    }

    /**
     * Stores the arguments as given, with no validation, so null values pass straight through to
     * the getters.
     */
    public static ZooKeeperParams create(String zkConnectionString, String zkUser, String zkPassword, ZooKeeperClientCertificates zkCerts)
    {
        return new ZooKeeperParams(zkConnectionString, zkUser, zkPassword, zkCerts);
    }

    public String getConnectionString()
    {
        return m_zkConnectionString;
    }

    public String getUser()
    {
        return m_zkUser;
    }

    public String getPassword()
    {
        return m_zkPassword;
    }

    /**
     * May return null.
     */
    public ZooKeeperClientCertificates getZkCertificates()
    {
        return m_zkCertificates;
    }
}
