/*
 * Activates a licence key against a web service on a background thread and reports the outcome to
 * a listener on the main thread. doInBackground takes the key, Android ID, storage folder, XML
 * file name and URL. When the key is null, it takes the key from the first entry in the XML
 * licence file instead. It posts the key, with whitespace removed, as a form, parses the JSON
 * reply, and on success may delete that XML file. The outcome travels in a Bundle to
 * onPostExecute, which calls onActivationSuccess or onActivationFailure.
 */
package com.velsarel.kioskbrowser.helper;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.velsarel.kioskbrowser.util.Parameters;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParserException;

import timber.log.Timber;

public class LicenceActivation extends AsyncTask<String,Void,Bundle> {

    public LicenceActivation(LicenceActivationListener listener){
        this.listener = listener;
    }

    /**
     * Set in doInBackground, possibly from the XML file, and read in onPostExecute to hand the
     * listener the key that was used.
     */
    private String licenceKey;
    private final LicenceActivationListener listener;

    @Override
    protected Bundle doInBackground(String... params)
    {
        licenceKey = params[0];
        String androidID = params[1];
        boolean licenceViaXML = false;
        boolean deleteLicenceFile = false;
        String defaultStorage = "";
        String xml_file = "";
        try
        {
            defaultStorage = params[2];
            xml_file = params[3];
        }
        catch(Exception ex)
        {
            //storage location and xml file name are optional
        }
        String url = params[4];

        HttpURLConnection urlConnection = null;
        Boolean activated = false;
        String resultMessage = "";
        try
        {
            //try and get a valid licence key via any xml licence files
            if(licenceKey == null)
            {
                try
                {
                    // Only the first entry is used. An empty list leaves licenceKey null, so no
                    // request is sent and the result is a failure with an empty message.
                    List<XMLLicence> list = XMLLicences.getCustomXMLLicence(defaultStorage, xml_file);
                    if (!list.isEmpty())
                    {
                        XMLLicence xmlLicence = list.get(0);
                        licenceKey = xmlLicence.getKey();
                        deleteLicenceFile = xmlLicence.getDelete();
                        licenceViaXML = true;
                    }
                }
                catch(IOException ex)
                {
                    // An I/O error while reading the file gives an empty message. A parse error
                    // passes the parser's message on instead.
                    activated = false;
                    resultMessage = "";
                }
                catch(XmlPullParserException ex)
                {
                    activated = false;
                    resultMessage = ex.getMessage();
                }

            }

            if(licenceKey != null)
            {
                // The cast needs an https URL. Any other scheme throws ClassCastException, which
                // the outer catch turns into a failure message.
                urlConnection = (HttpsURLConnection) (new URL(url)).openConnection();
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);

                //set headers
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                //form parameters
                List<Pair<String,String>> parameters = new ArrayList<Pair<String,String>>();
                // Strips all whitespace from the key, so " AB 12 " is sent as "AB12". The email
                // field is always sent empty.
                parameters.add(new Pair<String, String>("licenceKey", licenceKey.replaceAll("\\s+","")));
                parameters.add(new Pair<String, String>("email", ""));
                parameters.add(new Pair<String, String>("androidID", androidID));

                // Closing the writer flushes the form body before the response code is read.
                PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
                out.print(Parameters.getQuery(parameters));
                out.close();

                int statusCode = urlConnection.getResponseCode();

                // Any non-200 status, for example 404, gives the message "HTTP Status Code: 404"
                // without reading the body.
                if (statusCode != 200)
                {
                    Timber.d("Failed to get JSON object");
                    resultMessage = "HTTP Status Code: " + String.valueOf(statusCode);
                }
                else
                {
                    JsonReader reader = new JsonReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                    reader.setLenient(true);

                    Gson gson = new Gson();
                    LicenceResult result = gson.fromJson(reader, LicenceResult.class);

                    // Only a status of exactly "ok" activates the licence. Any other status
                    // returns the server's message as the failure reason.
                    if (result.status.contentEquals("ok"))
                    {
                        activated = true;
                    }
                    else
                    {
                        resultMessage = result.message;
                    }
                }
            }
        }
        catch(Exception ex)
        {
            Timber.d(ex, ex.getMessage());
            resultMessage = ex.getMessage();
        }
        finally
        {
            // Releases the connection on every path, including after exceptions.
            if(urlConnection != null)
            {
                urlConnection.disconnect();
            }
        }

        //if the licence code was found via a file on the sdcard and we are going to delete the licence file then try and do so
        if(activated)
        {
            // The file is deleted only when activation succeeded, the key came from that file and
            // the file's entry asked for deletion. A failed delete does not change the result.
            if(licenceViaXML)
            {
                if(deleteLicenceFile)
                {
                    try
                    {
                        (new File(defaultStorage, xml_file)).delete();
                    }
                    catch(Exception ex)
                    {
                        Timber.d(ex, ex.getMessage());
                    }
                }
            }
        }

        Bundle resultBundle = new Bundle();
        resultBundle.putBoolean("activated", activated );
        resultBundle.putString("resultMessage",resultMessage);
        // Set whenever the XML entry asked for deletion, even if activation failed.
        resultBundle.putBoolean("deleteLicenceFile", deleteLicenceFile);

        return resultBundle;
    }

    @Override
    protected void onPostExecute(Bundle resultBundle)
    {
        try
        {
            if(resultBundle.getBoolean("activated"))
            {
                Timber.d("Licence Activated!");
                if(listener != null)
                {
                    // Passes the key as held in the field, which still has its whitespace.
                    listener.onActivationSuccess(licenceKey, resultBundle.getBoolean("deleteLicenceFile"));
                }
            }
            else
            {
                if(listener != null)
                {
                    // The default text is used only when the message is null, such as an exception
                    // with no message. An empty message is passed on unchanged.
                    listener.onActivationFailure(resultBundle.getString("resultMessage","Activation failed"));
                }
            }
        }
        catch(Exception ex)
        {
            Timber.d(ex, ex.getMessage());
        }
    }
}
