/*
 * Contract for starting a storage monitor and reading or replacing its resources.
 */
package com.elverel.cluster.storage;

import java.util.List;

public interface IStorageMonitor
{
    void start() throws Exception;

    List<StorageResource> getMonitoredResources();

    void setMonitoredResources( List<StorageResource> resources );
}
