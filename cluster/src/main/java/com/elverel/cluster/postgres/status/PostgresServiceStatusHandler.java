/*
 * Answers the generic status-service getStatus call for the local PostgreSQL instance. It asks
 * IPostgresRunner for the current state and process id, translates the state into the shared
 * ServiceStatusReportedState vocabulary, and packs the result with ServiceStatusBuilder. The bean
 * exists only when the features.TabadminService setting is on, and PostgresServiceStatusServer
 * wraps it in a Thrift processor.
 */
package com.elverel.cluster.postgres.status;

import com.elverel.cluster.postgres.IPostgresRunner;
import com.elverel.cluster.postgres.status.endpoint.PostgresState;
import com.elverel.cluster.status.PostgresStatus;
import com.elverel.core.spring.ConditionalOnAppConfiguration;
import com.elverel.service.Json;
import com.elverel.service.ServiceStatus;
import com.elverel.service.ServiceStatusReportedState;
import com.elverel.service.StatusService;
import com.elverel.service.status.ServiceStatusBuilder;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.thrift.TException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnAppConfiguration(key = "features.TabadminService")
public final class PostgresServiceStatusHandler implements StatusService.Iface
{
    private static Logger s_logger = Logger.getLogger( PostgresServiceStatusHandler.class );
    private final IPostgresRunner m_postgresRunner;

    @Autowired
    public PostgresServiceStatusHandler(IPostgresRunner postgresRunner)
    {
        m_postgresRunner = postgresRunner;
    }

    public ServiceStatus getStatus() throws TException
    {
        PostgresStatus status = m_postgresRunner.getStatus();

        // The runner's state enum and the endpoint PostgresState are matched by numeric value, not
        // by name, so both must keep the same number for each state.
        PostgresState postgresState = PostgresState.findByValue(status.getState().getValue());

        ServiceStatusReportedState reportedState = mapPostgresState(postgresState);

        s_logger.debug( String.format("PGSQL status: %s", reportedState.toString()));

        // The pid is stored as a string, so pid 4120 appears in the JSON detail as "4120". The
        // detail code carries the raw endpoint state name, such as NOT_AVAILABLE_SYNCING, beside
        // the coarser reported state BUSY.
        Map<String, Object> detailData = new HashMap<String, Object>();
        detailData.put("pid", Integer.toString( status.getPid()));
        String data = Json.writePrettyValue(detailData);

        return ServiceStatusBuilder.newInstance()
                                   .withDetailData( data )
                                   .withState(reportedState)
                                   .withDetailCode( postgresState.toString() )
                                   .build();
    }

    /**
     * A syncing instance is reported as BUSY. The final return covers any PostgresState constant
     * with no case here: it logs the constant and reports the status as unavailable.
     */
    private ServiceStatusReportedState mapPostgresState(PostgresState state)
    {
        switch (state)
        {
            case ACTIVE:
                return ServiceStatusReportedState.ACTIVE;
            case PASSIVE:
                return ServiceStatusReportedState.PASSIVE;
            case NOT_AVAILABLE_SYNCING:
                return ServiceStatusReportedState.BUSY;
            case DOWN:
                return ServiceStatusReportedState.DOWN;
            case STATUS_NOT_AVAILABLE:
                return ServiceStatusReportedState.STATUS_UNAVAILABLE;
        }
        s_logger.error(String.format("Unknown status: %s", state.toString()));
        return ServiceStatusReportedState.STATUS_UNAVAILABLE;
    }
}
