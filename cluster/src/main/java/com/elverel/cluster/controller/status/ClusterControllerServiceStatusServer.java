/*
 * Publishes ClusterControllerServiceStatusHandler through the shared ServiceStatusServer base by
 * wrapping it in a generated StatusService processor, registered under the environment's service
 * name.
 */
package com.elverel.cluster.controller.status;

import com.elverel.cluster.config.ClusterControllerAppEnvironment;
import com.elverel.core.configuration.IApp;
import com.elverel.core.spring.ConditionalOnAppConfiguration;
import com.elverel.service.StatusService;
import com.elverel.service.status.ServiceStatusServer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnAppConfiguration( key="features.TabadminService" )
public final class ClusterControllerServiceStatusServer extends ServiceStatusServer
{
    private final IApp m_app;

    @Autowired
    public ClusterControllerServiceStatusServer( ClusterControllerServiceStatusHandler handler, IApp app,
                                                 ClusterControllerAppEnvironment env )
    {
        super( new StatusService.Processor<StatusService.Iface>( handler ), env.getServiceName() );

        m_app = app;
    }

    /**
     * Rereads the features.TabadminService flag on every call instead of caching it at
     * construction. This is the same key that gates creation of the bean.
     */
    protected boolean isEnabled()
    {
        return m_app.getBool( "features.TabadminService" );
    }
}
