/*
 * Uploads locally queued DeviceEvent rows to an Azure table in the background and removes them
 * from local storage once the table has them. The params are the table's SAS URI, then the device
 * identifier. Each event is inserted on its own. Successful events are collected and removed from
 * local storage in one delete at the end. Any other failure leaves the event queued for a later
 * run.
 */
package com.velsarel.kioskbrowser.helper;

import android.os.AsyncTask;

import com.afollestad.inquiry.Inquiry;
import com.microsoft.azure.storage.table.CloudTable;
import com.microsoft.azure.storage.table.TableOperation;
import com.microsoft.azure.storage.table.TableServiceException;
import com.velsarel.kioskbrowser.KioskActivity;
import com.velsarel.kioskbrowser.azure.Event.DeviceEvent;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class AsyncDeviceEventUpload extends AsyncTask<String,Void,Void>
{
    @Override
    protected void onPreExecute()
    {
    }

    @Override
    protected Void doInBackground(String... params)
    {
        try
        {
            String deviceEventSAS = params[0];
            // A malformed URI throws here and is caught below, so nothing is uploaded or deleted.
            CloudTable cloudTable = new CloudTable(new URI(deviceEventSAS));
            String identifier = params[1];

            //check for local pending items
            DeviceEvent[] result = Inquiry.get(KioskActivity.INQUIRY_INSTANCE).select(DeviceEvent.class).all();
            List<DeviceEvent> deleteEventsList = new ArrayList<DeviceEvent>();

            if (result != null && result.length > 0)
            {
                for (DeviceEvent event : result)
                {
                    try
                    {
                        // Sets the partition key to the device identifier and the row key to the
                        // event's stored unique key. This must happen before the insert.
                        event.setPartitionKey(identifier);
                        TableOperation insertEvent = TableOperation.insert(event);
                        // A plain insert, not insert-or-replace, so an event already in the table
                        // fails with a 409.
                        cloudTable.execute(insertEvent);

                        deleteEventsList.add(event);
                    }
                    catch (TableServiceException tex)
                    {
                        //409 Conflict: HTTP status code indicating a failure in an attempt to create an entity that is already in the table
                        if (tex.getHttpStatusCode() == 409)
                        {
                            // The row already exists in the table, so the local copy is dropped
                            // now instead of failing on every later run.
                            Inquiry.get(KioskActivity.INQUIRY_INSTANCE).delete(DeviceEvent.class).values(event).run();
                        }
                    }
                    catch (Exception ex)
                    {
                        // Any other failure keeps the event locally for the next run.
                        Timber.d(ex, ex.getMessage());
                    }
                }

                //Now remove from local storage the events that we have uploaded
                Inquiry.get(KioskActivity.INQUIRY_INSTANCE).delete(DeviceEvent.class).values(deleteEventsList).run();
            }
        }
        catch(Exception ex)
        {
            Timber.d(ex, ex.getMessage());
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {

    }
}
