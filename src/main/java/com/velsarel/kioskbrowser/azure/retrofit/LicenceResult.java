/*
 * Licence call response holding the status and message text.
 */
package com.velsarel.kioskbrowser.azure.retrofit;

import com.google.gson.annotations.SerializedName;

// The body of a POST result from retrofit
public class LicenceResult {
    /**
     * SerializedName fixes the JSON keys even if the fields are renamed.
     */
    @SerializedName(value="status")
    public String status;

    @SerializedName(value="message")
    public String message;
}
