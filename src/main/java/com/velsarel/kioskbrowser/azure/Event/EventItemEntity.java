/*
 * An Azure table entity for a URL event, holding an id, a device identifier and date strings. The
 * full constructor fills every field and sets both keys.
 */
package com.velsarel.kioskbrowser.azure.Event;

import com.microsoft.azure.storage.table.TableServiceEntity;

import java.util.UUID;

public class EventItemEntity extends TableServiceEntity
{
    public EventItemEntity(int id, String identifier, String url, String dated, String dateonly)
    {
        // The device identifier is the partition key, so all of a device's rows share one
        // partition.
        this.partitionKey = identifier;
        // A random UUID row key means that building the same event twice produces two separate
        // rows.
        this.rowKey = UUID.randomUUID().toString();

        this.id = id;
        this.identifier = identifier;
        this.url = url;
        this.dated = dated;
        this.dateonly = dateonly;
    }

    /**
     * Leaves the keys and fields unset. The table storage library needs a no-argument constructor
     * to build entities from rows it reads.
     */
    public EventItemEntity() { }

    public String getIdentifier() {
        return identifier;
    }

    public int getId() {
        return id;
    }

    public void setIdentifier(String identifier)
    {
        this.identifier = identifier;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getDated()
    {
        return this.dated;
    }

    public void setDated(String dated)
    {
        this.dated = dated;
    }

    public String getDateOnly()
    {
        return this.dateonly;
    }

    public void setDateOnly(String dateonly)
    {
        this.dateonly = dateonly;
    }

    private int id;
    private String identifier;
    private String url;
    private String dated;
    private String dateonly;
}
