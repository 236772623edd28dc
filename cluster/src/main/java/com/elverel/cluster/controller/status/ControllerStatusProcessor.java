/*
 * Binds ControllerStatusServiceHandler to the generated ClusterControllerStatusService processor,
 * so getStatus requests for that service are dispatched to the handler that Spring injects.
 */
package com.elverel.cluster.controller.status;

import com.elverel.cluster.controller.status.endpoint.ClusterControllerStatusService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Processor for cluster controller status thrift service.
 */
@Component
public class ControllerStatusProcessor extends ClusterControllerStatusService.Processor<ClusterControllerStatusService.Iface>
{
    @Autowired
    public ControllerStatusProcessor( ControllerStatusServiceHandler handler )
    {
        super( handler );
    }
}
