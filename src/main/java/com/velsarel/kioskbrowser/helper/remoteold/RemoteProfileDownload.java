/*
 * Fetches the device's current profile from the remote API on a background thread while reporting
 * device status, and tells a RemoteProfileDownloadListener whether a profile update is needed. The
 * constructor takes the charging and focus flags. execute takes eight strings, which
 * doInBackground packs together with the Android release into a JSON query parameter. The body of
 * a 200 reply is parsed into a Bundle holding the profile JSON, its file list, revision, profile
 * id and the updaterequired and unpairdevices flags, and onPostExecute forwards these on the main
 * thread.
 */
package com.velsarel.kioskbrowser.helper.remoteold;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;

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

public class RemoteProfileDownload extends AsyncTask<String, Void, Bundle> {

    private final RemoteProfileDownloadListener listener;
    /**
     * Sent as 1 or 0 in the request. These must not be null, since they are unboxed when the JSON
     * is built.
     */
    private Boolean charging;
    private Boolean inFocus;

    public RemoteProfileDownload(RemoteProfileDownloadListener aListener, Boolean isCharging, Boolean appInFocus) {
        listener = aListener;
        charging = isCharging;
        inFocus = appInFocus;
    }

    @Override
    protected Bundle doInBackground(String... params) {
        // params order: API key, MAC address, local revision, local profile id, kiosk version,
        // location, battery level, Wi-Fi network name. All eight are required.
        String apiKey = params[0];
        String macaddress = params[1];
        String revision = params[2];
        String profileid = params[3];
        String kioskVersion = params[4];
        String location = params[5];
        String battery = params[6];
        String wifinetwork = params[7];
        String androidversion = Build.VERSION.RELEASE;

        Boolean apisuccess = false;
        StringBuilder builder=new StringBuilder();
        HttpClient httpclient = new DefaultHttpClient();

        // Revision, profile id and battery must be decimal integer strings. They are parsed before
        // the try block, outside its catch.
        Integer irevision = Integer.parseInt(revision);
        Integer iprofileid = Integer.parseInt(profileid);
        Integer ibattery = Integer.parseInt(battery);

        try {
            JSONObject json = new JSONObject();
            json.put("action", "devicegetprofile");
            json.put("key", apiKey);
            json.put("macaddress", macaddress);
            json.put("kioskversion", kioskVersion);
            json.put("location", location);
            json.put("battery", ibattery);
            json.put("wifinetwork", wifinetwork);
            json.put("androidversion", androidversion);
            json.put("charging", charging ? 1 : 0);
            json.put("infocus", inFocus ? 1 : 0);
            String jsonParam = json.toString();


            // The request JSON, including the API key, is URL-encoded into the request query
            // parameter of a GET.
            String newURI = "https://api.kiosk-remote.example/remote/api/index.php?request=" + URLEncoder.encode(jsonParam, "UTF-8");

            HttpGet httpget = new HttpGet(newURI);
            httpget.addHeader(new BasicHeader("Accept","application/json"));
            HttpResponse response = httpclient.execute(httpget);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            // Only a 200 reply sets apisuccess and fills builder. Otherwise the parse below fails
            // on the empty text and the bundle becomes an error.
            if(statusCode == HttpStatus.SC_OK){
                apisuccess = true;
                HttpEntity responseBody = response.getEntity();

                InputStream inputstream = responseBody.getContent();

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputstream));
                String line;

                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
            }
        } catch (Exception e) {
            if (e.getMessage()!= null) {
                Log.d(RemoteProfileDownload.class.toString(), e.getMessage());
            }
        } finally {
            httpclient.getConnectionManager().shutdown();
        }

        // Create a bundle with a result value
        Bundle results = new Bundle();
        results.putBoolean("apisuccess", apisuccess);
        try {

            // In the ok branch every field is required. A missing profile, files, unpairdevices,
            // revision or profileid throws and replaces status with "error", while keys already
            // put stay in the bundle.
            JSONObject jsonObject = new JSONObject(builder.toString());
            results.putString("status", jsonObject.getString("status"));

            if (!jsonObject.getString("status").contentEquals("ok")) {
                results.putString("reason", jsonObject.getString("reason"));
            } else {
                // profile must be a JSON object. Any other value fails the cast and goes to the
                // catch.
                JSONObject json_data = (JSONObject) jsonObject.get("profile");
                results.putString("jsonprofile", json_data.toString());

                String jsonProfileFiles = jsonObject.getString("files");
                results.putString("jsonprofilefiles", jsonProfileFiles);


                results.putBoolean("unpairdevices", jsonObject.getBoolean("unpairdevices"));

                // No update is needed only when the server's revision is not newer and the profile
                // id is the same. With local revision 5 and id 2, server 5/2 gives false and 6/2
                // gives true. Server 1/3 also gives true, because the profile changed.
                if ((json_data.getInt("revision") <= irevision) && (json_data.getInt("profileid") == iprofileid)) {
                    results.putBoolean("updaterequired", false);
                } else {
                    results.putBoolean("updaterequired", true);
                }

                results.putInt("revision", json_data.getInt("revision"));
                results.putInt("profileid", json_data.getInt("profileid"));

            }

        } catch(Exception e) {
            // Exceptions without a message still produce a readable reason.
            String msg = e.getMessage() != null ? e.getMessage() : "Unknown error reading JSON Data";

            results.putString("status", "error");
            results.putString("reason", "Failed to read response: " + msg);
        }

        return results;
    }

    /**
     * A missing status is treated as "error". Any exception here, including one from the listener,
     * is only logged.
     */
    @Override
    protected void onPostExecute(Bundle results) {
        try {
            if (results.getBoolean("apisuccess", false)) {
                if (results.getString("status", "error").contentEquals("ok")) {
                    if (listener != null) {
                        listener.onDownloadSuccess(results.getString("jsonprofile"), results.getString("jsonprofilefiles"), results.getInt("revision"), results.getInt("profileid"), results.getBoolean("updaterequired"), results.getBoolean("unpairdevices"));
                    }
                } else {
                    Log.d(RemoteProfileDownload.class.toString(), results.getString("reason"));
                    if (listener != null) {
                        listener.onDownloadFailure(results.getString("reason"));
                    }
                }
            } else {
                if (listener != null) {
                    listener.onDownloadFailure("Unable to access Kiosk Browser Remote API!");
                }
            }
        } catch (Exception ex) {
            Timber.d(ex, ex.getMessage());
        }
    }

}
