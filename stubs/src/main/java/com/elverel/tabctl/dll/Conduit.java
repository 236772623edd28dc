package com.elverel.tabctl.dll;

/**
 * Plain stand-in for the service-control manager's channel to one service.
 */
public class Conduit {
    private final String m_serviceName;

    public Conduit(String serviceName) {
        m_serviceName = serviceName;
    }

    public String getServiceName() {
        return m_serviceName;
    }
}
