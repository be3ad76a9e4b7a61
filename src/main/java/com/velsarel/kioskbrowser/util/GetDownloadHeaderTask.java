/*
 * Sends an HTTP HEAD request for a URL on a background thread and hands the Content-Type and
 * Content-Disposition headers to a callback on the UI thread. setCallback must be called before
 * execute, because onPostExecute calls the callback without a null check.
 */
package com.velsarel.kioskbrowser.util;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import timber.log.Timber;

public class GetDownloadHeaderTask extends AsyncTask<String, Void, String> {
    public Callback callback;

    String contentType = "";
    String contentDisposition = "";

    public void setCallback(Callback cb) {
        callback = cb;
    }

    @Override
    protected String doInBackground(String... strings) {

        HttpURLConnection con = null;
        int responseCode = 0;
        try {
            URL url = new URL(strings[0]);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("HEAD");
            // Reading a header opens the connection; getContentType may return null, which
            // replaces the empty default.
            contentType = con.getContentType();
            contentDisposition = con.getHeaderField("Content-Disposition");
            responseCode = con.getResponseCode();
        } catch (IOException e) {
            Timber.d(e);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }

        // Only return the content type for a successful response; the callback gets no headers
        // from an error or redirect answer either.
        if (responseCode == 200) {
            return contentType;
        } else {
            contentType = null;
            contentDisposition = null;
            return null;
        }
    }

    @Override
    protected void onPostExecute(String headers) {
        super.onPostExecute(headers);
        // Send the headers back to the calling task
        callback.setDownloadHeaders(contentType, contentDisposition);
    }

    public interface Callback {
        void setDownloadHeaders(String contentType, String contentDisposition);
    }

}
