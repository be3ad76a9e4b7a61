package com.velsarel.kioskbrowser.azure.Session;

import com.afollestad.inquiry.annotations.Column;
import com.afollestad.inquiry.annotations.Table;
import com.microsoft.azure.storage.table.TableServiceEntity;

import java.util.Date;

//Kiosk session information that is logged locally on the device and uploaded to Azure
@Table(name = "kiosksession")
public class KioskSession extends TableServiceEntity
{

    @Column(name = "uniquesessionid")
    private String uniquesessionid;
    @Column(name = "started")
    private Date started;
    @Column(name = "finished")
    private Date finished;
    //Indicates whether we HAVE all the required events to send this session to azure
    @Column(name = "complete")
    private Boolean complete;
    //Indicated the date and time that this item had all the relevant events to send to the cloud.
    @Column(name = "cleared")
    private Date cleared;

    /**
     * Local auto-increment key. It is separate from uniquesessionid and from the Azure row key.
     */
    @Column(primaryKey = true, autoIncrement = true, name = "_id")
    private long id;

    //unique row key of the entity on azure
    @Column(name = "uniquerowkey")
    private String uniquerowkey;

    public KioskSession()
    {
        super();
    }

    /**
     * complete is not set here and stays null. Set it before upload: the upload tests it as a
     * boolean, which throws on null, and the session is then kept locally and never aged out.
     */
    public KioskSession(String uniquesessionid, String uniquerowkey,  Date started, Date finished, Date cleared)
    {
        super();
        this.uniquesessionid = uniquesessionid;
        this.started = started;
        this.finished = finished;
        this.cleared = cleared;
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
     * @return the date the session started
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
     * @return the date the session finished
     */
    public Date getFinished()
    {
        return finished;
    }

    /**
     * @param value the date to be set
     */
    public void setFinished(Date value)
    {
        this.finished = value;
    }

    /**
     * @return the date the session was cleared
     */
    public Date getCleared()
    {
        return cleared;
    }

    /**
     * @param value the date to be set
     */
    public void setCleared(Date value)
    {
        this.cleared = value;
    }

    /**
     * Returns the boxed value, which is null for rows that were never marked.
     */
    public Boolean isComplete()
    {
        return complete;
    }

    public void setComplete(Boolean complete)
    {
        this.complete = complete;
    }

    /**
     * Sets both keys, with the row key taken from uniquerowkey. Call it after uniquerowkey is set
     * and before insert.
     */
    @Override
    public void setPartitionKey(String identifier)
    {
        this.partitionKey = identifier;
        //rowkey is the locally generated unique row key
        this.rowKey = this.uniquerowkey;
    }

    /**
     * Shows the local id but not the partition or row key.
     */
    public String toString()
    {
        return "id=" + String.valueOf(id) +
                ", uniquesessionid=" + uniquesessionid +
                ", started=" + started +
                ", finished=" + finished +
                ", complete=" + complete +
                ", cleared=" + cleared;
    }

    public long getID()
    {
        return id;
    }
}
