/*
 * Holds the status and message fields that Gson reads from the licence server's reply.
 */
package com.velsarel.kioskbrowser.helper;

import com.google.gson.annotations.SerializedName;

class LicenceResult {
    @SerializedName("status")
    public String status;
    @SerializedName("message")
    public String message;
}
