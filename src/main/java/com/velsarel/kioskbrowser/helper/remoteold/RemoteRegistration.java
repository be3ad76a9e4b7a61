/*
 * Registers this device with a remote kiosk management API in the background and reports the
 * outcome to a RegisterDeviceListener on the UI thread. doInBackground gathers the caller's params
 * and Build fields into a JSON object and sends it URL-encoded as a single GET query parameter. It
 * turns the reply into a Bundle holding apisuccess, status and, on failure, reason. onPostExecute
 * reads that Bundle and picks the listener callback, treating one exact reason text as "device
 * already registered". Network and parse failures do not escape doInBackground; they surface as
 * Bundle values.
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
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

import timber.log.Timber;

public class RemoteRegistration extends AsyncTask<String, Void, Bundle> {
    /**
     * May be null; every callback is guarded by a null check, so a null listener simply drops the
     * result.
     */
    private final RegisterDeviceListener listener;

    public RemoteRegistration(RegisterDeviceListener l) {
        this.listener = l;
    }

    @Override
    protected Bundle doInBackground(String... params) {
        String apikey, macaddress, kioskversion, location;
        String brand, model, androidversion, buildnumber, serial;
        Integer battery;
        String defaultstorage;
        Boolean apisuccess = false;
        Bundle newBundle;

        // Expected params order is API key, MAC address, kiosk version, battery level, default
        // storage; fewer than five elements throws before any request is made.
        apikey = params[0];
        macaddress = params[1];
        kioskversion = params[2];
        // Location is always sent as the fixed string "0,0".
        location = "0,0";
        // params[3] must be a decimal integer string; it is parsed before the try block, so "85"
        // gives 85 while "85%" throws out of doInBackground.
        battery = Integer.parseInt(params[3]);
        defaultstorage = params[4];
        brand = Build.BRAND;
        model = Build.MODEL;
        androidversion = Build.VERSION.RELEASE;
        buildnumber = Build.DISPLAY;
        serial = Build.SERIAL;

        // Build.SERIAL can be null, and org.json's put removes a key given a null value; the empty
        // string keeps "serial" present in the request.
        if (serial == null) {
            serial = "";
        }

        // Collects the response body; it stays empty unless the server answers 200, which later
        // makes the JSON parse fail.
        StringBuilder jb = new StringBuilder();

        HttpClient httpclient = new DefaultHttpClient();
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("action", "deviceregister");
            jsonObj.put("key", apikey);
            jsonObj.put("macaddress", macaddress);
            jsonObj.put("brand", brand);
            jsonObj.put("model", model);
            jsonObj.put("androidversion", androidversion);
            jsonObj.put("buildnumber", buildnumber);
            jsonObj.put("serial", serial);
            jsonObj.put("kioskversion", kioskversion);
            jsonObj.put("location", location);
            jsonObj.put("battery", battery);
            jsonObj.put("defaultstorage", defaultstorage);

            String jsonParam = jsonObj.toString();

            // URLEncoder escapes the JSON punctuation and turns spaces into '+', e.g. {"a":"b c"}
            // becomes %7B%22a%22%3A%22b+c%22%7D.
            String newURI = "https://www.remote-service.example/remote/api/index.php?request=" + URLEncoder.encode(jsonParam, "UTF-8");

            HttpGet httpget = new HttpGet(newURI);
            httpget.addHeader(new BasicHeader("Accept", "application/json"));

            HttpResponse response = httpclient.execute(httpget); // Executing the request here
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();

            // apisuccess only means an HTTP 200 arrived, not that registration was accepted; that
            // is decided by the JSON status field.
            if (statusCode == 200) {
                apisuccess = true;
                HttpEntity entity = response.getEntity();
                InputStream content = entity.getContent();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(content));
                String line;
                // Lines are joined without separators, which is harmless for JSON because newlines
                // between tokens are only whitespace.
                while ((line = reader.readLine()) != null) {
                    jb.append(line);
                }
            }
            else {
                Log.d(RemoteLogin.class.toString(), "Failed to get JSON object");
            }
        } catch (Exception e) {
            // Handled below when the response is parsed
        } finally {
            // Releases the client's connections whether the request completed or threw.
            httpclient.getConnectionManager().shutdown();
        }

        newBundle = new Bundle();
        newBundle.putBoolean("apisuccess", apisuccess);

        try {
            // An empty or non-JSON body throws here, e.g. "" after a non-200 reply, giving status
            // "error" and a "Failed to read response" reason.
            JSONObject jsonObject = new JSONObject(jb.toString());
            newBundle.putString("status", jsonObject.getString("status"));

            // Whenever status is not "ok", the Bundle ends up with a reason, either from the
            // server or from the catch below, so onPostExecute can read it.
            if (!jsonObject.getString("status").contentEquals("ok")) {
                String failureReason = jsonObject.getString("reason");
                newBundle.putString("reason", failureReason);
            }

        } catch(Exception ex) {
            newBundle.putString("status", "error");
            newBundle.putString("reason", "Failed to read response: " + ex.getMessage());
        }
        return newBundle;
    }

    @Override
    protected void onPostExecute(Bundle result) {

        try {
            // Checked first: when no 200 arrived, the parse-failure status in the Bundle is
            // ignored and a generic unreachable-API failure is reported instead.
            Boolean apisuccess = result.getBoolean("apisuccess", false);

            if (apisuccess) {
                String status = result.getString("status", "error");

                if (status.contentEquals("ok")) {
                    Log.d(RemoteRegistration.class.toString(), "Device registered! When you return to the home screen your device profile will be downloaded.");
                    if (listener != null) {
                        listener.onRegistrationSuccess();
                    }

                } else {
                    Boolean deviceexists = false;
                    Log.d(RemoteRegistration.class.toString(), result.getString("reason"));
                    String failurereason = result.getString("reason");
                    // Only this exact server text sets deviceexists, letting the listener tell a
                    // duplicate MAC apart from other failures; any other wording, even differing
                    // only in case, counts as a plain failure.
                    if (failurereason.contentEquals("MAC address registered already")) {
                        deviceexists = true;
                    }
                    if (listener != null) {
                        listener.onRegistrationFailure(failurereason, deviceexists);
                    }

                }
            } else {
                if (listener != null) {
                    listener.onRegistrationFailure("Unable to access Kiosk Browser Remote API!", false);
                }
            }
        } catch (Exception ex){
            // Any exception during dispatch, including one thrown by listener code, is logged at
            // debug level and swallowed.
            Timber.d(ex, ex.getMessage());
        }
    }

}
