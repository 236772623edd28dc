package com.elverel.cluster.storage;

import com.elverel.cluster.storage.endpoint.StorageService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Simple pass along that tells the thrift server where to find the handler.
 *
 */
@Component
public class StorageServiceProcessor extends StorageService.Processor<StorageService.Iface>
{
    /**
     * Thrift's generated Processor dispatches each incoming StorageService call to the matching
     * method of this handler.
     */
    @Autowired
    public StorageServiceProcessor(StorageServiceHandler handler)
    {
        super(handler);
    }
}
