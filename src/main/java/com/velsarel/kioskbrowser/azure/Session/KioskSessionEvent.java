package com.velsarel.kioskbrowser.azure.Session;

import com.afollestad.inquiry.annotations.Column;
import com.afollestad.inquiry.annotations.Table;
import com.microsoft.azure.storage.table.TableServiceEntity;

import java.util.Date;

//Session related URL events that are logged locally on the device and uploaded to Azure
@Table(name = "kiosksessionevent")
public class KioskSessionEvent extends TableServiceEntity
{
    /**
     * Same string as KioskSession.uniquesessionid; that match is the only link between an event
     * and its session.
     */
    @Column(name = "uniquesessionid")
    private String uniquesessionid;
    @Column(name = "url")
    private String url;
    @Column(name = "started")
    private Date started;

    //id of event in LOCAL device table
    @Column(primaryKey = true, autoIncrement = true, name = "_id")
    private long id;

    //unique row key of the entity on azure
    @Column(name = "uniquerowkey")
    private String uniquerowkey;

    public KioskSessionEvent()
    {
        super();
    }

    /**
     * uniquerowkey becomes the Azure row key, so it must be unique within the device's partition.
     * id is assigned by the local table on insert.
     */
    public KioskSessionEvent(String uniquesessionid, String uniquerowkey, String url, Date started)
    {
        super();
        this.uniquesessionid = uniquesessionid;
        this.url = url;
        this.started = started;
        this.uniquerowkey = uniquerowkey;
    }

    /**
     * @return the unique session id
     */
    public String getSession()
    {
        return uniquesessionid;
    }

    /**
     * @param value the session to be set
     */
    public void setSession(String value)
    {
        this.uniquesessionid = value;
    }

    /**
     * @return the url visited
     */
    public String getUrl()
    {
        return url;
    }

    /**
     * @param value the url to be set
     */
    public void setUrl(String value)
    {
        this.url = value;
    }

    /**
     * @return the date the event started
     */
    public Date getStarted()
    {
        return started;
    }

    /**
     * @param value the date to be set
     */
    public void setStarted(Date value)
    {
        this.started = value;
    }


    /**
     * Call this before insert. It sets the partition key and copies uniquerowkey into the row key.
     */
    @Override
    public void setPartitionKey(String identifier)
    {
        this.partitionKey = identifier;
        //rowkey is the locally generated unique row key
        this.rowKey = this.uniquerowkey;
    }

    /**
     * Leaves out started and both keys.
     */
    public String toString()
    {
        return "id=" + String.valueOf(id) +
                ", uniquesessionid=" + uniquesessionid +
                ", url=" + url;
    }

    public long getID()
    {
        return id;
    }

}
