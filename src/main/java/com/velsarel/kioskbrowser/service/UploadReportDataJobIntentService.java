/*
 * Uploads a screenshot file to an Azure Blob Storage container in the background. Callers enqueue
 * work through uploadScreenshot, which puts the file path in an intent. onHandleWork then runs off
 * the main thread and passes the path to screenshotUpload. That method writes the file as a blob
 * named after the device UID and deletes the local copy afterwards; any failure is only logged.
 */
package com.velsarel.kioskbrowser.service;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.SafeJobIntentService;

import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;
import com.velsarel.kioskbrowser.helper.PreferencesHelper;

import java.io.File;
import java.net.URI;

import timber.log.Timber;

public class UploadReportDataJobIntentService extends SafeJobIntentService {
    /**
     * Every upload is enqueued with this same job id, so enqueueWork routes all of them to this
     * one service.
     */
    static final int JOB_ID = 7000;
    private static String ACTION_SCREENSHOT = "ACTION_SCREENSHOT";

    public static void uploadScreenshot(Context context, String path) {
        Intent i = new Intent(context, UploadReportDataJobIntentService.class);
        i.setAction(ACTION_SCREENSHOT);
        i.putExtra("path", path);
        enqueueWork(context, UploadReportDataJobIntentService.class, JOB_ID, i);
    }

    @Override
    protected void onHandleWork(Intent intent) {

        // Only the screenshot action is handled; an intent with any other action does nothing.
        if (intent.getAction().equals(ACTION_SCREENSHOT)) {
            String screenshotPath = intent.getStringExtra("path");
            screenshotUpload(screenshotPath);
        }
    }

    private void screenshotUpload(String path) {
        try {
            CloudBlobContainer container = new CloudBlobContainer(new URI(PreferencesHelper.getInstance().getScreenshotSAS()));
            // The blob name depends only on the device UID, so each upload replaces the previous
            // screenshot from the same device.
            CloudBlockBlob blob = container.getBlockBlobReference(PreferencesHelper.getInstance().getDeviceUID() + ".jpg");

            blob.uploadFromFile(path);
            // The content type is set on the local properties after the upload, and
            // uploadProperties is what sends it to the server.
            blob.getProperties().setContentType("image/jpg");
            blob.uploadProperties();
            try {
                // Deletion is reached only if the upload and property calls all succeed; an
                // earlier exception leaves the file on disk.
                File fdelete = new File(path);
                fdelete.delete();
            } catch (Exception ex) {
                Timber.d(ex);
            }
        } catch (Exception ex) {
            Timber.d(ex);
        }
    }
}
