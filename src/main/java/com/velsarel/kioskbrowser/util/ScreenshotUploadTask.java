/*
 * Uploads a screenshot file to Azure blob storage in the background, naming the blob after the
 * device UID, and then deletes the local file. All inputs come from the constructor; the execute
 * arguments are not read.
 */
package com.velsarel.kioskbrowser.util;

import android.os.AsyncTask;

import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;

import java.io.File;
import java.net.URI;

import timber.log.Timber;

class ScreenshotUploadTask extends AsyncTask<String, Void, Void> {
    private final String path;
    private final String deviceUID;
    private final String screenshotSAS;

    public ScreenshotUploadTask(String p, String uid, String sas) {
        this.path = p;
        this.deviceUID = uid;
        this.screenshotSAS = sas;
    }

    @Override
    protected Void doInBackground(String... arg0) {
        try {
            final CloudBlobContainer container = new CloudBlobContainer(new URI(this.screenshotSAS));

            // The blob name is deviceUID plus ".png", so each upload for a device overwrites its
            // previous screenshot.
            final CloudBlockBlob blob = container.getBlockBlobReference(this.deviceUID + ".png");

            blob.uploadFromFile(this.path);

            // The content type is set locally and then sent by uploadProperties as a separate
            // request.
            blob.getProperties().setContentType("image/png");

            blob.uploadProperties();

            // Reached only after a successful upload, so a failed upload keeps the local file.
            try {
                File fdelete = new File(this.path);
                fdelete.delete();
            } catch (Exception ex) {
                Timber.d(ex, ex.getMessage());
            }

        } catch (final Throwable t) {
            // Catches Throwable, so any failure is logged and the task still completes with null.
            Timber.e(t, t.getMessage());
        }

        return null;
    }
}
