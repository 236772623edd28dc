/*
 * Answers the thrift StorageService call by asking StorageListener for every worker's disk states
 * and flattening them into one list of StorageServiceResult values. The outer map's keys are
 * dropped, and each result takes its worker name, path and type from the resource's own Id. Domain
 * enums are mapped to endpoint enums through their integer values, so both sides must keep
 * matching numbers.
 */
package com.elverel.cluster.storage;

import com.elverel.cluster.storage.endpoint.ResourceType;
import com.elverel.cluster.storage.endpoint.StorageServerException;
import com.elverel.cluster.storage.endpoint.StorageService;
import com.elverel.cluster.storage.endpoint.StorageServiceResult;
import com.elverel.domain.admin.State;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Invoke {@link #getResult()} to get the results of the storage states in the whole cluster.
 *
 */
@Component
public class StorageServiceHandler implements StorageService.Iface
{
    private StorageListener m_storageListener;

    @Autowired
    public StorageServiceHandler(StorageListener storageListener)
    {
        m_storageListener = storageListener;
    }

    /**
     * Get the curator listener to collect storage status for each node in the TSM.
     */
    public List<StorageServiceResult> getResult() throws StorageServerException {

        Map<String, Map<StorageResource, State>> allResourcesToStates;
        try
        {
            allResourcesToStates = m_storageListener.getDiskStatesForAllWorkers();
        }
        catch (Exception e)
        {
            // Any failure of the listener, checked or unchecked, becomes the one thrift-declared
            // exception with a fixed message, so clients always see a StorageServerException.
            throw new StorageServerException("Unable to connect to get results from storage listener");
        }

        List<StorageServiceResult> results = new ArrayList<>();
        // Result order follows the maps' iteration order; an empty map gives an empty list.
        for (Map<StorageResource, State> resourceToState : allResourcesToStates.values())
        {
            addResultsForWorker(results, resourceToState);
        }

        return results;
    }

    private void addResultsForWorker(List<StorageServiceResult> results, Map<StorageResource, State> resourceToState)
    {
        for (final Map.Entry<StorageResource, State> entry : resourceToState.entrySet())
        {
            StorageResource resource = entry.getKey();
            State state = entry.getValue();

            // Space values are copied unchanged and lastUpdate becomes epoch milliseconds, so a
            // resource whose lastUpdate was set to null fails here with NullPointerException.
            StorageServiceResult result = new StorageServiceResult(resource.getId().getWorkerName(),
                                                                   resource.getId().getPath(),
                                                                   ResourceType
                                                                       .findByValue(resource.getResourceType()
                                                                                            .getValue()),
                                                                   resource.getTotalSpace(),
                                                                   resource.getUsedSpace(),
                                                                   resource.getLastUpdate().getTime(),
                                                                   com.elverel.cluster.storage.endpoint.State
                                                                       .findByValue(state.getValue()));
            results.add(result);
        }
    }
}
