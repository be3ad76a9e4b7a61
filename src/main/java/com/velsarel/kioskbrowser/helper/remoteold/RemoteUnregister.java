/*
 * Asks the remote API to delete this device's registration by MAC address, off the UI thread, and
 * reports the result to an UnregisterDeviceListener. doInBackground sends the action, key and MAC
 * as one URL-encoded JSON GET parameter and packs apisuccess, status, reason and the MAC into a
 * Bundle. onPostExecute turns that Bundle into a success or failure callback, or nothing when the
 * listener is null. Errors are carried in the Bundle rather than thrown.
 */
package com.velsarel.kioskbrowser.helper.remoteold;

import android.os.AsyncTask;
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

public class RemoteUnregister extends AsyncTask<String, Void, Bundle> {
    /**
     * Nullable; each callback checks it before use.
     */
    private final UnregisterDeviceListener listener;

    public RemoteUnregister(UnregisterDeviceListener l) {
        this.listener = l;
    }

    @Override
    protected Bundle doInBackground(String... params) {
        String apikey, macaddress;
        Boolean apisuccess = false;
        Bundle newBundle;

        // params must hold at least the API key and the MAC address, in that order; extra elements
        // are ignored.
        apikey = params[0];
        macaddress = params[1];

        StringBuilder jb = new StringBuilder();

        HttpClient httpclient = new DefaultHttpClient();
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("action", "devicedelete");
            jsonObj.put("key", apikey);
            jsonObj.put("macaddress", macaddress);

            String jsonParam = jsonObj.toString();
            // The request travels entirely in the URL: action "devicedelete", key and macaddress
            // sit inside one encoded query parameter.
            String newURI = "https://www.remote-service.example/remote/api/index.php?request=" + URLEncoder.encode(jsonParam, "UTF-8");

            HttpGet httpget = new HttpGet(newURI);
            httpget.addHeader(new BasicHeader("Accept", "application/json"));

            HttpResponse response = httpclient.execute(httpget); // Executing the request here
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();

            // Only a 200 reply fills the body buffer; any other code leaves it empty, so the parse
            // below falls into its catch.
            if (statusCode == 200) {
                apisuccess = true;
                HttpEntity entity = response.getEntity();
                InputStream content = entity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                String line;
                while ((line = reader.readLine()) != null) {
                    jb.append(line);
                }
            } else {
                Log.d(RemoteLogin.class.toString(), "Failed to get JSON object");
            }
        } catch (Exception e) {
            // Handled below when the response is parsed
        } finally {
            // Runs after success or any exception so the client's connections are released.
            httpclient.getConnectionManager().shutdown();
        }

        newBundle = new Bundle();
        newBundle.putBoolean("apisuccess", apisuccess);
        // Store the mac address so that, in case of error, it can be included in the failure reason
        newBundle.putString("macaddress", macaddress);
        // As in registration, a parse failure gives status "error" with a "Failed to read
        // response" reason.
        try {
            JSONObject jsonObject = new JSONObject(jb.toString());
            newBundle.putString("status", jsonObject.getString("status"));

            // A non-ok status without a "reason" key throws here, and the catch overwrites status
            // with "error" and gives a reason.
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
            // When the HTTP call failed, the Bundle's status is not consulted and a fixed
            // unreachable-API message goes to the listener.
            Boolean apisuccess = result.getBoolean("apisuccess", false);

            if (apisuccess) {
                // Defaults to "error" when no status is set.
                String status = result.getString("status", "error");
                if (status.contentEquals("ok")) {
                    Log.d(RemoteUnregister.class.toString(), "Device unregistered!");
                    if (listener != null) {
                        listener.onUnregisterSuccess();
                    }

                } else {

                    Log.d(RemoteUnregister.class.toString(), result.getString("reason"));

                    String failurereason = result.getString("reason");
                    // Example: reason "invalid macaddress" with MAC AA:BB:CC:DD:EE:FF becomes
                    // "invalid macaddress AA:BB:CC:DD:EE:FF"; the null check covers a null
                    // params[1], and other reasons pass through unchanged.
                    if (failurereason.contentEquals("invalid macaddress") && (result.getString("macaddress", null) != null)) {
                        failurereason = failurereason + " " + result.getString("macaddress");
                    }

                    if (listener != null) {
                        listener.onUnregisterFailure(failurereason);
                    }

                }
            } else {
                Log.d(RemoteUnregister.class.toString(), "Unable to access Kiosk Browser Remote API!");
                if (listener != null) {
                    listener.onUnregisterFailure("Unable to access Kiosk Browser Remote API!");
                }
            }
        }catch (Exception ex){
            // Exceptions during dispatch, including those from listener code, are logged at debug
            // level and not rethrown.
            Timber.d(ex, ex.getMessage());
        }
    }

}
