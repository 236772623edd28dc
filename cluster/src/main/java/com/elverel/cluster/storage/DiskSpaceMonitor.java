/*
 * For each monitored path, reads total and usable space from java.io.File and updates that
 * StorageResource in place with used space and a fresh timestamp. It then returns the same list
 * for AbstractStorageMonitor to store and publish.
 */
package com.elverel.cluster.storage;

import com.elverel.domain.admin.ResourceType;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.apache.curator.framework.CuratorFramework;

public class DiskSpaceMonitor extends AbstractStorageMonitor
{
    protected DiskSpaceMonitor( List<StorageResource> resources, CuratorFramework client, StorageMonitorNode node )
    {
        super( resources, client, node );
    }

    @Override
    protected List<StorageResource> checkResourceUsage()
    {
        List<StorageResource> monitoredDisks = getMonitoredResources();

        for (StorageResource disk : monitoredDisks)
        {
            String path = disk.getPath();

            File file = new File( path );
            long totalSpace = file.getTotalSpace();
            // Used space is total minus usable space, so space unavailable to this JVM counts as
            // used. A path that names no partition reports 0 for both values.
            long usedSpace = totalSpace - file.getUsableSpace();

            disk.setTotalSpace( totalSpace );
            disk.setUsedSpace( usedSpace );
            disk.setLastUpdate( new Date() );
        }

        return monitoredDisks;
    }

    @Override
    protected ResourceType getMonitoredType()
    {
        return ResourceType.DISK;
    }
}
