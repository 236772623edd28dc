package com.elverel.service;

import java.nio.file.Paths;

/**
 * Stand-in for the service manager's environment of a running service: its name and its
 * directory, which is the working directory the service manager starts it in.
 */
public class AppEnvironment {
    private final String m_serviceName;

    public AppEnvironment(String serviceName) {
        m_serviceName = serviceName;
    }

    public String getServiceName() {
        return m_serviceName;
    }

    public ServiceEnvironment getServiceEnvironment() {
        return ServiceEnvironment.newEnvironmentFromDirectory(Paths.get("").toAbsolutePath());
    }
}
