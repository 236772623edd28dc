/*
 * Wires the filestore status Thrift processor to a handler built around the factory's monitor for
 * this worker. The second constructor takes a handler directly.
 */
package com.elverel.cluster.filestore.status;

import com.elverel.cluster.filestore.status.endpoint.FileStoreStatusService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Thrift processor for filestore
 */
@Component
public class FileStoreStatusProcessor extends FileStoreStatusService.Processor<FileStoreStatusService.Iface>
{
    @Autowired
    public FileStoreStatusProcessor( FileStoreMonitorFactory monitorFactory )
    {
        // If the factory has no local monitor, the handler gets null and answers
        // STATUS_NOT_AVAILABLE.
        this ( new FileStoreStatusServiceHandler(monitorFactory.getMonitorForThisWorker() ) );
    }

    public FileStoreStatusProcessor( FileStoreStatusServiceHandler handler )
    {
        super( handler );
    }
}
