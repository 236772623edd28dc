/*
 * Wraps PostgresStatusServiceHandler in the Thrift-generated PostgresStatusService.Processor, so
 * Spring can supply it as a ready TProcessor bean.
 */
package com.elverel.cluster.postgres.status;

import com.elverel.cluster.postgres.status.endpoint.PostgresStatusService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PostgresStatusProcessor extends PostgresStatusService.Processor<PostgresStatusService.Iface>
{
    @Autowired
    public PostgresStatusProcessor(PostgresStatusServiceHandler postgresStatusServiceHandler)
    {
        super(postgresStatusServiceHandler);
    }
}
