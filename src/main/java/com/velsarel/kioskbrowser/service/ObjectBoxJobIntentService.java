/*
 * Stores log lines in an ObjectBox box and uploads the most recent ones as text to a blob
 * container. log() honours the logging setting unless forced, then flattens the entry into intent
 * extras for queued work. onHandleWork stores the line and trims the box once it holds more than
 * 2000 lines. It uploads when forced or when enough lines have been added since the last upload.
 * The static counter, shared by all jobs in the process, holds the box count at the last upload or
 * trim. Forced uploads report their outcome on the EventBus.
 */
package com.velsarel.kioskbrowser.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.SafeJobIntentService;

import com.microsoft.azure.storage.blob.BlobProperties;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;
import com.velsarel.kioskbrowser.KioskBrowser;
import com.velsarel.kioskbrowser.bus.InternalEvent;
import com.velsarel.kioskbrowser.helper.PreferencesHelper;
import com.velsarel.kioskbrowser.model.LogEntry;
import com.velsarel.kioskbrowser.model.LogEntry_;

import io.objectbox.Box;
import io.objectbox.query.Query;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class ObjectBoxJobIntentService extends SafeJobIntentService {

    static final int JOB_ID = 5000;

    /**
     * Starts at 0 in each new process, so the first line stored after startup triggers an upload
     * whenever the box already holds more than 50 lines.
     */
    static int logLineCountSinceUpload = 0;

    public static String ACTION_LOG_ENTRY = "ACTION_LOG_ENTRY";

    public static void logSessionEnd(Context context, String sessionID, Date end) {
    }

    public static void log(Context context, LogEntry logEntry, boolean forceupload) {
        if (!PreferencesHelper.getInstance().loggingEnabled() && !forceupload) {
            return;
        }
        Intent intent = new Intent(context, ObjectBoxJobIntentService.class);
        intent.putExtra("logged",logEntry.logged.getTime());
        intent.putExtra("message",logEntry.message);
        intent.putExtra("forceupload",forceupload);
        intent.setAction(ACTION_LOG_ENTRY);
        enqueueWork(context, ObjectBoxJobIntentService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        if (ACTION_LOG_ENTRY.equals(intent.getAction())) {
            try {
                boolean forceupload = intent.getBooleanExtra("forceupload",false);
                Box<LogEntry> logentryBox = KioskBrowser.getInstance().getBoxStore().boxFor(LogEntry.class);
                // An id of 0 makes ObjectBox assign a new id. A missing "logged" extra becomes the
                // epoch date.
                logentryBox.put(new LogEntry(0,new Date(intent.getLongExtra("logged", 0)), intent.getStringExtra("message")));
                long total = logentryBox.count();
                // Decided from the count before trimming. For example, with the counter at 100, a
                // total of 151 uploads, while 150 does not.
                boolean upload = (forceupload || total>logLineCountSinceUpload + 50);
                boolean datelog = false;
                // Trim if there are more than 2000 lines
                if (total>2000) {
                    datelog = true;
                    Query<LogEntry> query = logentryBox.query().order(LogEntry_.id).build();
                    // For example, a total of 2001 deletes 501 of the lowest ids, in batches of
                    // 250, 250 and 1, leaving 1500.
                    long toDelete = total-1500;
                    while (toDelete>0) {
                        List<LogEntry> logs = query.find(0,(int)Math.min(250,toDelete));
                        // Stops the loop if the query returns fewer entries than expected rather
                        // than spinning.
                        if (logs.size()==0) {
                            break;
                        }
                        logentryBox.remove(logs);
                        toDelete = toDelete - logs.size();
                    }
                    query.close();
                    logLineCountSinceUpload = 0;
                    total = logentryBox.count();
                }

                // Upload when forced or when enough new lines have been logged
                if (upload) {
                    // Takes the newest 2000 lines by descending id. The reverse loop below then
                    // writes them oldest first.
                    Query<LogEntry> query = logentryBox.query().orderDesc(LogEntry_.id).build();
                    List<LogEntry> logs = query.find(0,2000);
                    query.close();

                    StringBuilder sb = new StringBuilder();
                    for (int i = logs.size()-1;i>=0;i--) {
                        LogEntry entry = logs.get(i);
                        sb.append(entry.logged.toString());
                        sb.append(" | ");
                        sb.append(entry.message);
                        sb.append(System.lineSeparator());
                    }
                    // Records the count after any trim, so the next automatic upload needs more
                    // than 50 further lines.
                    logLineCountSinceUpload = (int)total;
                    uploadLog(sb.toString(),forceupload,datelog);
                }
            } catch (Exception e) {
                Log.d("BoxJobIntentService", "Log entry not stored or uploaded", e);
            }
        }
    }

    private void uploadLog(String logString, boolean forceupload, boolean dateLog) {
        CloudBlobContainer container;
        try {
            container = new CloudBlobContainer(new URI("https://logs.example/1-applogs?sv=2025-07-05&spr=https&st=2026-05-20T19%3A28%3A33Z&se=2040-05-21T19%3A28%3A00Z&sr=c&sp=cwl&sig=SAS_SIGNATURE_PLACEHOLDER"));
            String filename = PreferencesHelper.getInstance().getDeviceUID() + "/current.log";
            // A trimmed box uploads to a per-day file named dd-MM-yyyy.log, and otherwise to
            // current.log, both under the device UID folder. Each upload replaces the blob's whole
            // content with the given text.
            if (dateLog) {
                SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                Date now = new Date();
                String filedate = formatter.format(now);
                filename = PreferencesHelper.getInstance().getDeviceUID() + "/" + filedate + ".log";
            }
            CloudBlockBlob blob = container.getBlockBlobReference(filename);
            BlobProperties properties = blob.getProperties();
            properties.setContentType("application/text");
            blob.uploadText(logString);
            // Only forced uploads post success or failure events. Automatic uploads fail silently
            // apart from the log.
            if (forceupload) {
                InternalEvent internalEvent = new InternalEvent(InternalEvent.TYPE_LOG_UPLOAD_SUCCESS, PreferencesHelper.getInstance().getDeviceUID() + ".log");
                EventBus.getDefault().post(internalEvent);
            }
        } catch (Exception e) {
            Log.d("BoxJobIntentService", "Log upload failed", e);
            if (forceupload) {
                InternalEvent internalEvent = new InternalEvent(InternalEvent.TYPE_LOG_UPLOAD_FAIL);
                EventBus.getDefault().post(internalEvent);
            }
        }
    }
}
