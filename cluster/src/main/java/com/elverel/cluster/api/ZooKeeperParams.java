/*
 * Holds the ZooKeeper connection string and digest user and password that the TabadminAPI methods
 * read to open each connection.
 */
package com.elverel.cluster.api;

public final class ZooKeeperParams {
    private String m_zkConnectionString;
    private String m_zkUser;
    private String m_zkPassword;

    private ZooKeeperParams(
        final String zkConnectionString,
        final String zkUser,
        final String zkPassword
    ) {
        m_zkConnectionString = zkConnectionString;
        m_zkUser = zkUser;
        m_zkPassword = zkPassword;
    }

    /**
     * This is the only way to build an instance, because the constructor is private; the arguments
     * are stored as given, with no null or format checks.
     */
    public static ZooKeeperParams create(
        final String zkConnectionString,
        final String zkUser,
        final String zkPassword
    ) {
        return new ZooKeeperParams(zkConnectionString, zkUser, zkPassword);
    }

    public String getConnectionString() {
        return m_zkConnectionString;
    }

    public String getUser() {
        return m_zkUser;
    }

    public String getPassword() {
        return m_zkPassword;
    }
}
