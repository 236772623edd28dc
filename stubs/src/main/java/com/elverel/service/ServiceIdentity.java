package com.elverel.service;

/**
 * Stand-in for the service manager's name of one service instance, as "pgsql_0".
 */
public final class ServiceIdentity {
    private final String m_baseName;
    private final int m_instance;

    public ServiceIdentity(String baseName, int instance) {
        m_baseName = baseName;
        m_instance = instance;
    }

    public String getBaseName() {
        return m_baseName;
    }

    @Override
    public String toString() {
        return m_baseName + "_" + m_instance;
    }
}
