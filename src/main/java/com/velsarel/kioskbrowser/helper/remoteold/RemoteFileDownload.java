/*
 * Downloads the files assigned to a kiosk into per-type storage folders on a background thread and
 * reports one combined result to a RemoteFileDownloadListener. The constructor takes the file map
 * and a clear flag, and execute takes the API key. doInBackground may first empty the content
 * folders, then handles each entry: it picks a target path, skips files whose local MD5 already
 * matches, fetches the rest over HTTPS and unpacks zip archives in place. Errors collect in the
 * msg field, which unpackZip also writes. msg together with apisuccess decides which callback
 * onPostExecute makes on the main thread.
 */
package com.velsarel.kioskbrowser.helper.remoteold;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.velsarel.kioskbrowser.helper.StorageHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

import timber.log.Timber;

public class RemoteFileDownload extends AsyncTask<String, Void, Bundle> {

    private final RemoteFileDownloadListener listener;
    /**
     * Keys are file ids sent to the server. Each value is a "name,type,md5" string that
     * doInBackground splits.
     */
    private Map<Integer, String> filesMap;
    private Context mContext;
    /**
     * When true, existing kiosk content is deleted before any download.
     */
    private Boolean clearExistingContent;
    /**
     * Null while nothing has failed. Errors from entries and from unpackZip are appended, except a
     * non-200 reply, which replaces it. Any non-null value makes the final status "error".
     */
    private String msg;


    public RemoteFileDownload(Context context, RemoteFileDownloadListener aListener, Map<Integer, String> theFilesMap, Boolean clearExisting) {
        listener = aListener;
        filesMap = theFilesMap;
        mContext = context;
        clearExistingContent = clearExisting;
    }


    /**
     * For a file path it deletes the file. For a directory it recurses on each child, forming the
     * child path by appending the name straight to strFile, so directory paths must end with a
     * separator. Directories themselves are not removed, and a path that does not exist is
     * ignored.
     */
    private static void DeleteRecursive(String strFile) {

        File fileOrDirectory = new File(strFile);

        if (fileOrDirectory.exists()) {

            if (fileOrDirectory.isDirectory()) {

                String[] children = fileOrDirectory.list();

                for (String child : children) {
                    DeleteRecursive(strFile + child);
                }
            } else {
                fileOrDirectory.delete();
            }
        }
    }

    @Override
    protected Bundle doInBackground(String... params) {
        // params[0] is the API key sent in every file request.
        String apiKey = params[0];
        Boolean apisuccess = false;
        StringBuilder builder=new StringBuilder();
        // One client serves all requests in the loop and is shut down after it.
        HttpClient httpclient = new DefaultHttpClient();

        // Clearing runs before the loop, so the MD5 check below finds no local copy and every
        // listed file is fetched again.
        if (clearExistingContent) {
            String SaverDir = StorageHelper.getKioskStorageDirectory(mContext, StorageHelper.SCREENSAVER);
            DeleteRecursive(SaverDir);
            String CustomErrorPageDir = StorageHelper.getKioskStorageDirectory(mContext, StorageHelper.CUSTOM_ERROR_PAGE);
            DeleteRecursive(CustomErrorPageDir);
            String CustomDeniedPageDir = StorageHelper.getKioskStorageDirectory(mContext, StorageHelper.CUSTOM_DENIED_PAGE);
            DeleteRecursive(CustomDeniedPageDir);
            String LocalContentPageDir = StorageHelper.getKioskStorageDirectory(mContext, StorageHelper.LOCAL_CONTENT);
            DeleteRecursive(LocalContentPageDir);
            String customiconfile = StorageHelper.getKioskStorageDirectory(mContext, StorageHelper.ROOTDIR);
            DeleteRecursive(customiconfile + "customicon.png");
        }

        // A null map needs no work and counts as success. An empty map leaves apisuccess false, so
        // onPostExecute reports the API as unreachable.
        if (filesMap != null) {
            for (Map.Entry<Integer, String> entry : filesMap.entrySet()) {
                try {
                    Integer iFileid = entry.getKey();
                    String fileinfo = entry.getValue();
                    // A value with fewer than three comma-separated parts throws here. The outer
                    // catch then adds the message to msg and the loop moves to the next entry.
                    String[] fileinfoarray = fileinfo.split(",");
                    String myFileName = fileinfoarray[0];
                    String myFileType = fileinfoarray[1];
                    String myChecksumMD5 = fileinfoarray[2];
                    Boolean downloadFile = false;

                    // Takes the text after the last dot, so "intro.MP4" gives "MP4". A name
                    // without a dot gives the whole name, since lastIndexOf returns -1.
                    String ext = myFileName.substring(myFileName.lastIndexOf(".")+1, myFileName.length());

                    String pathname = "";
                    String baseDir = "";
                    // Type names must match exactly, case included. Screensaver files get the file
                    // id as a prefix, so id 7 with "a.jpg" is stored as "7_a.jpg". Videos in mkv
                    // and mp4 always go to one fixed name, so a newer video overwrites the old
                    // one.
                    if (myFileType.contentEquals("Screensaver")) {
                        String myScreensaverDir = StorageHelper.getKioskStorageDirectory(mContext, StorageHelper.SCREENSAVER);
                        baseDir = myScreensaverDir;
                        pathname = myScreensaverDir + iFileid.toString() + "_" + myFileName;
                        if (ext.toLowerCase().contentEquals("mkv")) {
                            pathname = myScreensaverDir + "kioskvideo.mkv";
                        } else if (ext.toLowerCase().contentEquals("mp4")) {
                            pathname = myScreensaverDir + "kioskvideo.mp4";
                        }
                        downloadFile = true;
                    } else if (myFileType.contentEquals("Custom Application Icon")) {
                        String myCustomIconDir = StorageHelper.getKioskStorageDirectory(mContext, StorageHelper.ROOTDIR);
                        baseDir = myCustomIconDir;
                        pathname = myCustomIconDir + "customicon.png";
                        downloadFile = true;
                    } else if (myFileType.contentEquals("Error Page")) {
                        String myDirPath = StorageHelper.getKioskStorageDirectory(mContext, StorageHelper.CUSTOM_ERROR_PAGE);
                        baseDir = myDirPath;
                        pathname = myDirPath + myFileName;
                        downloadFile = true;
                    } else if (myFileType.contentEquals("Access Denied Page")) {
                        String myDirPath = StorageHelper.getKioskStorageDirectory(mContext, StorageHelper.CUSTOM_DENIED_PAGE);
                        baseDir = myDirPath;
                        pathname = myDirPath + myFileName;
                        downloadFile = true;
                    } else if (myFileType.contentEquals("Local Content")) {
                        String myDirPath = StorageHelper.getKioskStorageDirectory(mContext, StorageHelper.LOCAL_CONTENT);
                        baseDir = myDirPath;
                        pathname = myDirPath + myFileName;
                        downloadFile = true;
                    } else if (myFileType.contentEquals("Unspecified")) {
                        downloadFile = false;
                    }

                    // A name that resolves outside its type's folder, such as "../x.html" for an
                    // Error Page, is not downloaded.
                    if (downloadFile && !isWithinDirectory(new File(baseDir), new File(pathname))) {
                        downloadFile = false;
                    }

                    /* Check MD5 to see if we already have this file. If so, don't download it,
                       otherwise we re-download files all the time when we should not.
                    */

                    if (downloadFile && !pathname.equals("")) {
                        // A missing or unreadable local file throws, is only logged, and leaves
                        // downloadFile true so the file is fetched. A matching checksum counts as
                        // success without any request.
                        try {
                            String localchecksummd5 = "";
                            InputStream inputStream = new FileInputStream(pathname);
                            localchecksummd5 = StorageHelper.md5(inputStream);
                            inputStream.close();
                            if (localchecksummd5.equals(myChecksumMD5)) {
                                downloadFile = false;
                                apisuccess = true;
                            }
                        } catch (Exception ex) {
                            Timber.d(ex, ex.getMessage());
                        }
                    }


                    if (downloadFile) {
                        // The request JSON is URL-encoded into the request query parameter of a
                        // GET.
                        JSONObject json = new JSONObject();
                        json.put("action", "filedownload");
                        json.put("key", apiKey);
                        json.put("fileid", iFileid);
                        String jsonParam = json.toString();

                        String newURI = "https://api.kiosk-remote.example/remote/api/index.php?request=" + URLEncoder.encode(jsonParam, "UTF-8");

                        HttpGet httpget = new HttpGet(newURI);
                        httpget.addHeader(new BasicHeader("Accept","application/json"));
                        HttpResponse response = httpclient.execute(httpget);
                        StatusLine statusLine = response.getStatusLine();
                        int statusCode = statusLine.getStatusCode();
                        if(statusCode == HttpStatus.SC_OK) {

                            // A reply without a Content-Type header throws here, and the outer
                            // catch records the entry in msg.
                            Header contenttype = response.getFirstHeader("Content-Type");
                            String contentType = contenttype.getValue();

                            // Any 200 reply counts towards apisuccess, including a JSON message
                            // sent instead of file content.
                            apisuccess = true;
                            HttpEntity responseBody = response.getEntity();

                            InputStream inputstream = new BufferedInputStream(responseBody.getContent());

                            // Only the exact value "application/json" is treated as a server
                            // message. Any other value, including one with parameters, is saved as
                            // file content.
                            if (contentType.contentEquals("application/json")) {
                                BufferedReader reader = new BufferedReader(new InputStreamReader(inputstream));
                                String line;

                                while ((line = reader.readLine()) != null) {
                                    builder.append(line);
                                }
                                continue;

                            } else {
                                if (downloadFile) {
                                    // Overwrites any existing file at pathname. The stream is
                                    // closed in finally even when reading fails.
                                    OutputStream output = new FileOutputStream(pathname);
                                    try {
                                        byte[] data = new byte[1024];
                                        long total = 0;
                                        int count;
                                        while ((count = inputstream.read(data)) != -1) {
                                            total += count;
                                            output.write(data, 0, count);
                                        }
                                        output.flush();
                                    } finally {
                                        output.close();
                                    }
                                }
                            }
                            inputstream.close();

                            // Any name containing ".zip", in any case, is extracted into the
                            // folder of its type. For example, "/x/local/site.zip" unpacks into
                            // "/x/local/", and screensaver "/x/saver/7_site.zip" into "/x/saver/".
                            if (myFileName.toLowerCase().contains(".zip")) {
                                // pathname always begins with baseDir, so cutting off baseDir's
                                // length leaves the archive's name within that folder.
                                unpackZip(baseDir, pathname.substring(baseDir.length()));
                            }

                        } else{
                            // This replaces msg instead of appending, so reasons recorded for
                            // earlier entries are lost.
                            msg = "Failed to get JSON object";
                        }
                    }
                } catch (Exception ex) {
                    // An exception without a message leaves msg unchanged, so that entry does not
                    // make the status "error".
                    if (ex.getMessage() != null) {
                        msg = (msg == null ? "" : msg) + ex.getMessage();
                    }
                }
            }
        } else {
            apisuccess = true;
        }
        httpclient.getConnectionManager().shutdown();

        // Create a bundle with a result value
        Bundle results = new Bundle();
        // apisuccess is set if any single entry downloaded or was already current. A failure of
        // any entry, kept in msg, makes the status "error" with msg as the reason.
        results.putBoolean("apisuccess", apisuccess);

        results.putString("status", msg == null ? "ok" : "error");
        results.putString("reason", msg);


        return results;
    }

    /**
     * Runs on the main thread. The listener gets onDownloadSuccess when apisuccess is true and no
     * entry failed.
     */
    @Override
    protected void onPostExecute(Bundle results) {
        // The catch hides any exception, including one thrown by the listener.
        try {
            if (results.getBoolean("apisuccess", false)) {
                    if (results.getString("status").contentEquals("ok")) {
                        if (listener != null) {
                            listener.onDownloadSuccess();
                        }
                    } else {
                        Log.d(RemoteFileDownload.class.toString(), results.getString("reason"));
                        if (listener != null) {
                            listener.onDownloadFailure(results.getString("reason"));
                        }
                    }
            } else {
                if (listener != null) {
                    // Reached when no entry got a 200 reply or a checksum match, which includes an
                    // empty map, even if msg holds specific reasons.
                    listener.onDownloadFailure("Unable to access Kiosk Browser Remote API!");
                }
            }
        } catch (Exception ex) {
            // do nothing
        }
    }


    /**
     * Extracts each entry of the archive at path + zipname into path, keeping the entry's relative
     * folders and overwriting existing files. Output paths are built by string concatenation, like
     * pathname in doInBackground, while the containment check uses File(path, name).
     */
    private void unpackZip(String path, String zipname)
    {
        InputStream is;
        ZipInputStream zis = null;
        try
        {
            String filename;
            is = new FileInputStream(path + zipname);
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;

            while ((ze = zis.getNextEntry()) != null)
            {
                // zapis do souboru
                filename = ze.getName();
                File pathFile = new File(path, filename);
                // Entry names that resolve outside path, such as "../../a.txt", are skipped
                // without error.
                if (!isWithinDirectory(new File(path), pathFile)) {
                    continue;
                }

                // Need to create directories if not exists, or
                // it will generate an Exception...
                if (ze.isDirectory()) {
                    File fmd = new File(path + filename);
                    fmd.mkdirs();
                    continue;
                }

                // Parent folders are created for file entries too, since an archive need not list
                // its directories as separate entries.
                if(pathFile.getParentFile() != null){
                    if(!pathFile.getParentFile().exists()){
                        pathFile.getParentFile().mkdirs();
                    }
                }

                FileOutputStream fout = new FileOutputStream(path + filename);

                // cteni zipu a zapis
                try
                {
                    while ((count = zis.read(buffer)) != -1)
                    {
                        fout.write(buffer, 0, count);
                    }
                }
                finally
                {
                    fout.close();
                }
                zis.closeEntry();
            }
        }
        catch(IOException e)
        {
            // An I/O error stops the remaining entries; it is logged and kept in msg.
            Log.d("LOGTAG", e.getMessage());
            msg = (msg == null ? "" : msg) + e.getMessage();
        }
        finally
        {
            try
            {
                if (zis != null) zis.close();
            }
            catch(IOException ignored)
            {
            }
        }

    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. The base
     * gets a trailing separator before the prefix test: with base "/d/saver", the target
     * "/d/saver2/a" is rejected, while "/d/saver/a" and "/d/saver" itself pass. getCanonicalPath
     * can throw IOException, which both callers let reach their catch.
     */
    private static boolean isWithinDirectory(File baseDir, File file) throws IOException {
        String base = baseDir.getCanonicalPath();
        String target = file.getCanonicalPath();
        return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }



}
