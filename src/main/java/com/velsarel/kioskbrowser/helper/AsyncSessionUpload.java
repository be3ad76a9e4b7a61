package com.velsarel.kioskbrowser.helper;

import android.os.AsyncTask;

import com.afollestad.inquiry.Inquiry;
import com.microsoft.azure.storage.table.CloudTable;
import com.microsoft.azure.storage.table.TableOperation;
import com.velsarel.kioskbrowser.KioskActivity;
import com.velsarel.kioskbrowser.azure.Session.KioskSession;
import com.velsarel.kioskbrowser.azure.Session.KioskSessionEvent;
import com.velsarel.kioskbrowser.util.Misc;

import java.net.URI;
import java.util.Date;

import timber.log.Timber;

/**
 * Uploads complete sessions, then every session event. The parameters are the session table SAS
 * URI, the session-event table SAS URI and the device identifier.
 */
public class AsyncSessionUpload extends AsyncTask<String,Void,Void>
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
            String sessionSAS = params[0];
            String sessionEventSAS = params[1];
            String identifier = params[2];
            //check for local pending items
            boolean delete;
            // Each item is in its own try, so one failed session or event does not stop the rest
            // of the run.
            KioskSession[] result = Inquiry.get(KioskActivity.INQUIRY_INSTANCE).select(KioskSession.class).all();

            if (result != null && result.length > 0)
            {
                CloudTable cloudTable = new CloudTable(new URI(sessionSAS));

                for (KioskSession session : result)
                {
                    try
                    {
                        //default to not deleting the session
                        delete = false;

                        //log all 'complete' sessions to azure
                        if (session.isComplete())
                        {
                            // Both keys must be set before the insert. A session sent before
                            // but not deleted here replaces its row, so it is deleted this time.
                            session.setPartitionKey(identifier);
                            TableOperation insertEvent = TableOperation.insertOrReplace(session);
                            cloudTable.execute(insertEvent);

                            //delete the session
                            delete = true;
                        }
                        else
                        {
                            //delete any incomplete sessions started 15 days (360 hours) ago or more
                            long diff_starts = Misc.getDateDiffHours(session.getStarted(), new Date());
                            if (diff_starts >= 360)
                            {
                                // Incomplete sessions younger than 360 hours stay local for later
                                // runs.
                                delete = true;
                            }
                        }

                        //delete complete row
                        if (delete)
                        {
                            // Reached only after a successful insert or for a stale session. A
                            // failed insert throws before this point, so the row stays for a
                            // retry.
                            Inquiry.get(KioskActivity.INQUIRY_INSTANCE).delete(KioskSession.class).values(session).run();
                        }
                    }
                    catch (Exception ex)
                    {
                        // This also covers a null complete flag, which throws when tested. Such a
                        // session stays local.
                        Timber.d(ex, ex.getMessage());
                    }
                }
            }

            //check for local pending event items
            KioskSessionEvent[] eventResults = Inquiry.get(KioskActivity.INQUIRY_INSTANCE).select(KioskSessionEvent.class).all();
            if (eventResults != null && eventResults.length > 0)
            {
                // Events are uploaded whether or not their session is complete or already
                // uploaded.
                CloudTable cloudTable = new CloudTable(new URI(sessionEventSAS));

                for (KioskSessionEvent event : eventResults)
                {
                    try
                    {
                        event.setPartitionKey(identifier);
                        TableOperation insertEvent = TableOperation.insertOrReplace(event);
                        // An event sent before replaces its row, so it is deleted this time. Any
                        // failure keeps the event locally for the next run.
                        cloudTable.execute(insertEvent);

                        //now delete this one
                        Inquiry.get(KioskActivity.INQUIRY_INSTANCE).delete(KioskSessionEvent.class).values(event).run();
                    }
                    catch (Exception ex)
                    {
                        Timber.d(ex, ex.getMessage());
                    }
                }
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
