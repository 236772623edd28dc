/*
 * Serves the Thrift PostgresStatusService.getStatus call by reading the current state and process
 * id from IPostgresRunner and copying them into the endpoint PostgresStatus struct. Unlike
 * PostgresServiceStatusHandler, it returns the raw PostgreSQL state without mapping it to a
 * generic reported state.
 */
package com.elverel.cluster.postgres.status;

import com.elverel.cluster.postgres.IPostgresRunner;
import com.elverel.cluster.postgres.status.endpoint.PostgresState;
import com.elverel.cluster.postgres.status.endpoint.PostgresStatus;
import com.elverel.cluster.postgres.status.endpoint.PostgresStatusService;

import org.apache.log4j.Logger;
import org.apache.thrift.TException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PostgresStatusServiceHandler implements PostgresStatusService.Iface
{
    private static Logger s_logger = Logger.getLogger( PostgresStatusServiceHandler.class );
    private final IPostgresRunner m_postgresRunner;

    @Autowired
    public PostgresStatusServiceHandler(IPostgresRunner postgresRunner)
    {
        m_postgresRunner = postgresRunner;
    }

    @Override
    public PostgresStatus getStatus() throws TException
    {
        // Fully qualified because this cluster-side PostgresStatus shares its simple name with the
        // imported endpoint struct.
        com.elverel.cluster.status.PostgresStatus status = m_postgresRunner.getStatus();

        if ( s_logger.isDebugEnabled() ) {
            s_logger.debug(String.format("Returning %s", status.toString()));
        }

        // The state crosses between the two enums by numeric value, so the numbering must match on
        // both sides.
        PostgresState tState = PostgresState.findByValue( status.getState().getValue() );

        return new PostgresStatus( tState, status.getPid() );
    }
}
