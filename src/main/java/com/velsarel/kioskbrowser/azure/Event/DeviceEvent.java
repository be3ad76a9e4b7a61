package com.velsarel.kioskbrowser.azure.Event;

import com.afollestad.inquiry.annotations.Column;
import com.afollestad.inquiry.annotations.Table;
import com.microsoft.azure.storage.table.TableServiceEntity;

import java.util.Date;

/**
 * Table holding device events needed to be uploaded to azure
 */
@Table(name = "deviceevent")
public class DeviceEvent extends TableServiceEntity
{

    @Column(name = "type")
    private int type;
    @Column(name = "source")
    private int source;
    @Column(name = "dated")
    private Date dated;
    //id of event in LOCAL device table
    @Column(primaryKey = true, autoIncrement = true, name = "_id")
    private long id;

    //unique row key of the entity on azure
    @Column(name = "uniquerowkey")
    private String uniquerowkey;

    /**
     * No-argument constructor that the storage libraries use to create rows.
     */
    public DeviceEvent()
    {
        super();
    }

    /**
     * id stays 0 until the local table assigns it on insert. uniquerowkey becomes the Azure row
     * key, so a repeated value is rejected as a conflict.
     */
    public DeviceEvent(int type, int source, String uniquerowkey, Date dated)
    {
        super();
        this.type = type;
        this.source = source;
        this.dated = dated;
        this.uniquerowkey = uniquerowkey;
    }

    /**
     * Returns the event type
     *
     * @return the event type
     */
    public int getType()
    {
        return type;
    }

    /**
     * Sets the event type
     *
     * @param value type to be set
     */
    public void setType(int value)
    {
        this.type = value;
    }

    /**
     * Returns the source that triggered event
     *
     * @return the source
     */
    public int getSource()
    {
        return source;
    }

    /**
     * Sets the source that triggered the event
     *
     * @param value source to be set
     */
    public void setSource(int value)
    {
        this.source = value;
    }

    /**
     * Returns the date the event was created
     *
     * @return the date
     */
    public Date getDated()
    {
        return dated;
    }

    /**
     * Sets the date the event was created
     *
     * @param value date to be set
     */
    public void setDated(Date value)
    {
        this.dated = value;
    }

    /**
     * Also sets the row key, so uniquerowkey must be set before this is called. Call it before
     * every insert.
     */
    @Override
    public void setPartitionKey(String identifier)
    {
        this.partitionKey = identifier;
        //rowkey is the locally generated unique row key
        this.rowKey = this.uniquerowkey;
    }

    /**
     * Leaves out the local id and both keys.
     */
    public String toString()
    {
        return "type=" + String.valueOf(type) +
                ",source=" + String.valueOf(source) +
                ", dated=" + dated;
    }

    /**
     * Local auto-increment id; it is never the Azure row key.
     */
    public long getID()
    {
        return id;
    }

}
