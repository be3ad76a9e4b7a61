/*
 * Downloads a URL in the background with the WebView's cookies and saves the body to the public
 * Downloads directory, but only when the response is HTTP 200 and is a PDF or forcePDF is set. The
 * saved path, or null, goes to the listener on the main thread.
 */
package com.velsarel.kioskbrowser.util;

import android.os.AsyncTask;
import android.os.Environment;
import android.webkit.CookieManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import timber.log.Timber;

public class DownloadFileForWebViewAsync extends AsyncTask<Object, Void, Object> {
    private DownloadFileForWebViewListener listener;
    /**
     * When true, the response is saved whatever its Content-Type.
     */
    private boolean forcePDF;

    public DownloadFileForWebViewAsync(DownloadFileForWebViewListener listener, boolean forcePDF) {
        this.listener = listener;
        this.forcePDF = forcePDF;
    }

    /**
     * params[0] must be the URL string. Returns the saved path, or null on a non-200 response, a
     * non-PDF body or any exception.
     */
    @Override
    protected Object doInBackground(Object[] params) {
        int BUFFER_SIZE = 4096;
        try {
            URL url = new URL((String) params[0]);

            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
            // Passes the WebView's cookies for this URL so downloads that need a logged-in session
            // succeed.
            httpConn.setRequestProperty("cookie", CookieManager.getInstance().getCookie((String) params[0]));
            int responseCode = httpConn.getResponseCode();
            // always check HTTP response code first
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String fileName = "download.pdf";
                String disposition = httpConn.getHeaderField("Content-Disposition");
                String contentType = httpConn.getContentType();

                // The comparison is exact after lowercasing, so a type with parameters, such as
                // "application/pdf; charset=x", does not count as PDF.
                boolean savePdf = contentType != null && contentType.toLowerCase().contentEquals("application/pdf");

                savePdf = forcePDF || savePdf;

                if (savePdf) {

                    // For example, attachment; filename="report.pdf" yields report.pdf, and
                    // getName then turns "../report.pdf" into report.pdf. Without "filename=",
                    // index 1 throws, and download.pdf is kept.
                    if (disposition != null) {
                        try {
                            // extracts file name from header field
                            fileName = disposition.split("filename=")[1]
                                    .replace("filename=", "")
                                    .replace("\"", "")
                                    .trim();
                            // keep only the last path segment so the file stays in the downloads directory
                            fileName = new File(fileName).getName();
                        } catch (Exception e) {
                            Timber.d(e);
                        }
                    }

                    // opens input stream from the HTTP connection
                    InputStream inputStream = httpConn.getInputStream();
                    // An existing file with the same name in Downloads is overwritten.
                    String saveFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + fileName;

                    // opens an output stream to save into file
                    FileOutputStream outputStream = new FileOutputStream(saveFilePath);

                    int bytesRead;
                    byte[] buffer = new byte[BUFFER_SIZE];
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }

                    outputStream.close();
                    inputStream.close();
                    return saveFilePath;
                }
            } else {
                Timber.d("No file to download. Server replied HTTP code: %s", responseCode);
            }
            httpConn.disconnect();

        } catch (Exception e) {
            Timber.d(e);
        }

        return null;
    }

    /**
     * Runs on the main thread, and a null result reaches the listener as a null path.
     */
    @Override
    protected void onPostExecute(Object result) {
        if (listener != null)
            listener.onDownloadComplete((String) result);
    }

}
