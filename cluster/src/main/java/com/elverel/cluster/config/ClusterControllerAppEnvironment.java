package com.elverel.cluster.config;

import com.elverel.cluster.util.ConfigUtils;
import com.elverel.core.configuration.IApp;
import com.elverel.core.spring.ConditionalOnAppConfiguration;
import com.elverel.service.AppEnvironment;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * AppEnvironment of ClusterController
 * It implements IConfiguration, so agent-service can use it
 */
@Component
@ConditionalOnAppConfiguration(key = AppConfig.TABADMIN_SERVICE_FEATURE_FLAG)
public class ClusterControllerAppEnvironment extends AppEnvironment implements IConfiguration {
    private final IApp m_app;

    /**
     * Create the ClusterController AppEnvironment backed by the given app configuration.
     *
     * @param app
     *            the app configuration to read properties from
     */
    @Autowired
    public ClusterControllerAppEnvironment(IApp app) {
        // Fixed instance name passed to AppEnvironment.
        super("clustercontroller_0");
        m_app = app;
    }

    public IApp getApp() {
        return m_app;
    }

    // return the configuration property with the given key
    public String getProperty(String key) {
        // "zkHosts" is assembled by ConfigUtils from the app configuration. Every other key is
        // read directly with IApp.getString.
        if ("zkHosts".equals(key)) {
            return ConfigUtils.getZooKeeperHosts(m_app);
        } else {
            return m_app.getString(key);
        }
    }
}
