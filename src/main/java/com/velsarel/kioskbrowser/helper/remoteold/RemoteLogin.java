/*
 * Logs a user in against the remote API on a background thread and returns the issued API key to a
 * LoginListener. execute takes the username and password. doInBackground posts them as JSON, reads
 * the body of a 200 reply and parses its status. onPostExecute then turns the resulting Bundle
 * into a success or failure call on the main thread, skipped only when no listener is set.
 */
package com.velsarel.kioskbrowser.helper.remoteold;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class RemoteLogin extends AsyncTask<String, Void, Bundle> {

    private final LoginListener listener;

    public RemoteLogin(LoginListener aListener) { listener = aListener; }

    @Override
    protected Bundle doInBackground(String... params) {
        // params must hold at least two values: username, then password.
        String username = params[0];
        String password = params[1];
        Boolean apisuccess = false;
        StringBuilder builder=new StringBuilder();
        Log.d(RemoteLogin.class.getName(), "start");
        HttpClient httpclient = new DefaultHttpClient();

        try {
            JSONObject json = new JSONObject();
            json.put("action", "userlogin");
            json.put("username", username);
            json.put("password", password);
            json.put("source", "kiosk");
            String jsonParam = json.toString();


            // The whole request JSON goes form-encoded in the body of a POST, so the credentials
            // stay out of the URL.
            String newURI = "https://api.kiosk-remote.example/remote/api/index.php";

            HttpPost httppost = new HttpPost(newURI);
            httppost.addHeader(new BasicHeader("Accept","application/json"));
            httppost.setEntity(new UrlEncodedFormEntity(Collections.singletonList(new BasicNameValuePair("request", jsonParam)), "UTF-8"));
            HttpResponse response = httpclient.execute(httppost);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            // Only a 200 reply sets apisuccess and fills builder. Any other status or exception
            // leaves builder empty.
            if(statusCode == HttpStatus.SC_OK){
                apisuccess = true;
                HttpEntity responseBody = response.getEntity();

                InputStream inputstream = responseBody.getContent();

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputstream));
                String line;

                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
            }else{
                Log.d(RemoteLogin.class.toString(), "Failed to get JSON object");
            }
        } catch (Exception e) {
            Log.d(RemoteLogin.class.toString(), e.getMessage());
        } finally {
            // The client is shut down whether the request succeeded or threw.
            httpclient.getConnectionManager().shutdown();
        }

        // Create a bundle with the result values
        Bundle results = new Bundle();
        results.putBoolean("apisuccess", apisuccess);
        try {

            // An empty or non-JSON body throws here, so the bundle gets status "error" with a
            // "Failed to read response" reason.
            JSONObject jsonObject = new JSONObject(builder.toString());
			results.putString("status", jsonObject.getString("status"));

            // A non-ok status must come with a reason, and an ok status with a key. A missing
            // field throws into the catch below and turns the result into an error.
            if (!jsonObject.getString("status").contentEquals("ok")) {
                results.putString("reason", jsonObject.getString("reason"));
            } else {
                results.putString("key", jsonObject.getString("key"));
            }
        } catch(Exception e) {
            results.putString("status", "error");
            results.putString("reason", "Failed to read response: " + e.getMessage());
        }

        return results;
    }

    @Override
    protected void onPostExecute(Bundle results) {
        // apisuccess is checked first, so a network failure reports the fixed unreachable message
        // rather than the parse error reason.
        if (results.getBoolean("apisuccess",false)) {
            if (results.getString("status","error").contentEquals("ok")) {
                String apikey = results.getString("key");
                if (listener != null) listener.onLoginSuccess(apikey);
            } else {
                if (listener != null) listener.onLoginFailure(results.getString("reason"));
            }
        } else {
            if (listener != null) listener.onLoginFailure("Unable to access Kiosk Browser Remote API!");
        }
    }



}
