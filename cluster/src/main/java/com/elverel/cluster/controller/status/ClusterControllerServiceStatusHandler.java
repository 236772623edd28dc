/*
 * Answers the generic status service's getStatus call for the cluster controller. It builds a
 * ServiceStatus whose detail data is a pretty-printed JSON map holding two entries: whether the
 * LeaderManager reports leadership at call time, and the JVM process id. The reported state is
 * always ACTIVE. The bean is created only under the features.TabadminService app configuration
 * condition.
 */
package com.elverel.cluster.controller.status;

import com.google.common.collect.Maps;
import com.elverel.cluster.controller.LeaderManager;
import com.elverel.cluster.util.ProcessUtils;
import com.elverel.core.spring.ConditionalOnAppConfiguration;
import com.elverel.service.Json;
import com.elverel.service.ServiceStatus;
import com.elverel.service.ServiceStatusReportedState;
import com.elverel.service.StatusService;
import com.elverel.service.status.ServiceStatusBuilder;

import java.util.Map;

import org.apache.thrift.TException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Thrift handler for cluster controller
 */
@Component
@ConditionalOnAppConfiguration( key="features.TabadminService" )
public final class ClusterControllerServiceStatusHandler implements StatusService.Iface
{
    private LeaderManager m_leaderManager;

    @Autowired
    public ClusterControllerServiceStatusHandler( LeaderManager leaderManager )
    {
        m_leaderManager = leaderManager;
    }

    @Override
    public ServiceStatus getStatus( ) throws TException
    {
        ServiceStatusBuilder statusBuilder = ServiceStatusBuilder.newInstance();
        
        Map<String, Object> detailData = Maps.newHashMap();
        
        // Both values are put in as strings, so consumers get values such as "true" and "12345"
        // rather than a boolean or a number.
        detailData.put( "isLeader", Boolean.toString( m_leaderManager.hasLeadership() ) );
        detailData.put( "pid", Integer.toString( ProcessUtils.getJvmPid() ) );
        
        String data = Json.writePrettyValue( detailData );
        
        return statusBuilder.withDetailData( data ).withState( ServiceStatusReportedState.ACTIVE ).build( );
    }
}
