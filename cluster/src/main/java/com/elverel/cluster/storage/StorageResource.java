/*
 * Holds one storage location's total and used space and its last update time, together with an Id
 * made of worker name, resource type and path. Both classes are Serializable with pinned
 * serialVersionUID values, since StorageMonitorNode writes lists of these objects into znodes with
 * Java serialization and reads them back. StorageServiceHandler turns each one into a thrift
 * result. The type and path setters write straight into the shared Id, so the Id's equality
 * changes with them.
 */
package com.elverel.cluster.storage;

import com.google.common.base.Preconditions;
import com.elverel.domain.admin.ResourceType;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/**
 * This class connects the storage resource information {@link StorageResource} with the domain information: {@link
 * Id} so we can get a human readable string representation of this object
 *
 */
public class StorageResource implements Serializable
{
    /**
     * Pinned so that bytes already stored in znodes still deserialize after compatible edits to
     * this class; changing it makes old data fail with InvalidClassException.
     */
    private static final long serialVersionUID = -4007847226947461050L;
    private long m_totalSpace;
    private long m_usedSpace;
    private Date m_lastUpdate;
    private Id m_id;


    /**
     * Total and used space stay 0 until their setters run; lastUpdate starts at the construction
     * time.
     */
    public StorageResource(String workerName, ResourceType type, String path)
    {
        m_id = new Id(workerName, type, path);

        m_lastUpdate = new Date();
    }

    public Id getId()
    {
        return m_id;
    }

    public ResourceType getResourceType()
    {
        return m_id.getResourceType();
    }

    /**
     * Changes the Id in place, which alters its equals and hashCode, so an Id already used as a
     * hash key is no longer found under its new value.
     */
    public void setResourceType(ResourceType resourceType)
    {
        m_id.m_resourceType = resourceType;
    }

    public String getPath()
    {
        return m_id.getPath();
    }

    public void setPath(String path)
    {
        m_id.m_path = path;
    }

    public long getTotalSpace()
    {
        return m_totalSpace;
    }

    public void setTotalSpace(Long totalSpace)
    {
        // Rejects zero and negative totals with IllegalArgumentException; a null argument fails on
        // unboxing with NullPointerException.
        Preconditions.checkArgument(totalSpace > 0);
        m_totalSpace = totalSpace;
    }

    public long getUsedSpace()
    {
        return m_usedSpace;
    }

    public void setUsedSpace(Long usedSpace)
    {
        m_usedSpace = usedSpace;
    }

    public Date getLastUpdate()
    {
        return m_lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate)
    {
        m_lastUpdate = lastUpdate;
    }

    public double getPercentFreeSpace()
    {
        // The cast comes before the division so the fraction is kept: total 200 and used 50 give
        // 150.0 / 200 * 100 = 75.0.
        return (double) (m_totalSpace - m_usedSpace) / m_totalSpace * 100.0;
    }

    @Override
    public String toString()
    {
        return String.format("[%s: type='%s', path='%s', free space=%.2f%%]",
                             getClass().getSimpleName(), m_id.getResourceType(), m_id.getPath(),
                             getPercentFreeSpace());
    }

    /**
     * This class contains the identification information for storage resource objects. The identification information
     * includes worker name, resource type, and path of a storage disk.
     *
     */
    static class Id implements Serializable
    {
        private static final long serialVersionUID = -4436558223803224989L;
        private String m_workerName;
        private ResourceType m_resourceType;
        private String m_path;

        public String getWorkerName()
        {
            return m_workerName;
        }

        public ResourceType getResourceType()
        {
            return m_resourceType;
        }

        public String getPath()
        {
            return m_path;
        }

        Id(String workerName, ResourceType resourceType, String path)
        {
            m_workerName = workerName;
            m_resourceType = resourceType;
            m_path = path;
        }

        /**
         * All three fields on this side must be non-null, because equals is called on them
         * directly.
         */
        @Override
        public boolean equals(Object o)
        {
            if (o == this)
            {
                return true;
            }
            else if (!(o instanceof Id))
            {
                return false;
            }

            Id storageId = (Id) o;

            return m_workerName.equals(storageId.getWorkerName()) &&
                   m_path.equals(storageId.getPath()) &&
                   m_resourceType.equals(storageId.getResourceType());
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(m_workerName, m_path, m_resourceType);
        }

        @Override
        public String toString()
        {
            return String.format("[host='%s', path='%s', type='%s']", m_workerName, m_path, m_resourceType);
        }
    }
}
