/*
 * Exposes PostgresServiceStatusHandler through the ServiceStatusServer base class by wrapping it
 * in a Thrift StatusService.Processor under a service name. It reports itself enabled only while
 * the features.TabadminService setting is true.
 */
package com.elverel.cluster.postgres.status;

import com.elverel.core.configuration.IApp;
import com.elverel.core.spring.ConditionalOnAppConfiguration;
import com.elverel.service.StatusService;
import com.elverel.service.status.ServiceStatusServer;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnAppConfiguration(key = "features.TabadminService")
public final class PostgresServiceStatusServer extends ServiceStatusServer
{
    private final IApp m_app;
    private static Logger s_logger = Logger.getLogger( PostgresServiceStatusServer.class );

    @Autowired
    public PostgresServiceStatusServer(PostgresServiceStatusHandler handler, IApp app)
    {
        // The autowired constructor delegates with the fixed service name pgsql_0, while the
        // three-argument form lets a caller choose another name.
        this(handler, app, "pgsql_0");
        s_logger.info("PGSQL -- status server constructor 1.");
    }

    public PostgresServiceStatusServer(PostgresServiceStatusHandler handler, IApp app, String serviceName)
    {
        super(new StatusService.Processor( handler ), serviceName);
        m_app = app;
    }

    @Override
    protected boolean isEnabled()
    {
        // Read from IApp on each call rather than cached at construction.
        return m_app.getBool("features.TabadminService");
    }
}
