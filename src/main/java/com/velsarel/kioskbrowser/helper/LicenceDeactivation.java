/*
 * Sends a licence key and device ID as a form-encoded POST to a licence server on a background
 * thread, and reports whether the server accepted the deactivation. doInBackground does all the
 * network work and packs the outcome into a Bundle under the keys deactivated and resultMessage.
 * onPostExecute then runs on the main thread, reads that Bundle and calls the listener. Callers
 * must pass the key, the device ID and the server URL as the first three execute arguments, in
 * that order.
 */
package com.velsarel.kioskbrowser.helper;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.velsarel.kioskbrowser.util.Parameters;

import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import timber.log.Timber;

public class LicenceDeactivation extends AsyncTask<String, Void, Bundle> {

    private final LicenceDeactivationListener listener;

    public LicenceDeactivation(LicenceDeactivationListener listener) {
        this.listener = listener;
    }

    @Override
    protected Bundle doInBackground(String... params) {
        HttpURLConnection urlConnection = null;
        Boolean deactivated = false;
        String resultMessage = "";
        final String licenceKey = params[0];
        final String androidID = params[1];
        final String licenceServer = params[2];
        try {
            URL url = new URL(licenceServer);
            // The cast needs an https URL. Any other scheme throws here, and the exception message
            // becomes the result message.
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            List<Pair<String, String>> parms = new ArrayList<>();
            // All whitespace is stripped from the key, so "AB12 CD34" is sent as "AB12CD34".
            parms.add(new Pair<>("licenceKey", licenceKey.replaceAll("\\s+", "")));
            parms.add(new Pair<>("androidID", androidID));

            PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
            out.print(Parameters.getQuery(parms));
            out.close();

            int statusCode = urlConnection.getResponseCode();

            // Any status other than 200, including other 2xx codes, is reported as e.g. "HTTP
            // Status Code: 404", and the body is not read.
            if (statusCode != 200) {
                Timber.d("Failed to get JSON object");
                resultMessage = "HTTP Status Code: "+String.valueOf(statusCode);
            } else {
                JsonReader jsonReader = new JsonReader(new InputStreamReader((urlConnection.getInputStream()), "UTF-8"));
                // Lenient mode lets Gson accept slightly malformed JSON from the server.
                jsonReader.setLenient(true);
                Gson gson = new Gson();
                LicenceResult result = gson.fromJson(jsonReader, LicenceResult.class);
                // Only a status of exactly "ok" counts as deactivated. Otherwise the server's
                // message is passed on.
                if (result.status.contentEquals("ok")) {
                    deactivated = true;
                } else {
                    resultMessage = result.message;
                }
            }
        } catch (Exception ex) {
            Timber.d(ex, ex.getMessage());
            resultMessage = ex.getMessage();

        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }
        Bundle resultBundle = new Bundle();
        resultBundle.putBoolean("deactivated", deactivated);
        resultBundle.putString("resultMessage", resultMessage);
        return resultBundle;
    }

    @Override
    protected void onPostExecute(Bundle resultBundle) {
        try {
            if (resultBundle.getBoolean("deactivated")) {
                Timber.d("Licence Deactivated!");
                if (listener != null)
                    listener.onDeactivationSuccess();
            } else {
                // Bundle.getString returns the default for a null value, so a null message, from
                // the server or from an exception without one, becomes "Deactivation failed". An
                // empty message is passed on as is.
                if (listener != null)
                    listener.onDeactivationFailure(resultBundle.getString("resultMessage","Deactivation failed"));
            }
        } catch (Exception ex) {
            Timber.d(ex, ex.getMessage());
        }
    }
}
