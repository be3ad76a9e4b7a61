/*
 * Models a status report about the device or an application install, stamped with its creation
 * time, which can be read from JSON with Gson or turned into a Gson JsonObject. The status field
 * is meant to hold one of the STATUS_ strings and purpose one of the PURPOSE_ strings, though
 * nothing here checks either value.
 */
package com.velsarel.kioskbrowser.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.Serializable;

public class DeviceStatusMessage implements Serializable {

    public static final String STATUS_SUCCESS = "success";
    public static final String STATUS_FAILURE = "failure";
    public static final String STATUS_INFO = "info";
    public static final String STATUS_DOWNLOADED = "downloaded";
    public static final String STATUS_DOWNLOADING = "downloading";
    public static final String STATUS_DOWNLOAD_FAILED = "download failed";
    public static final String STATUS_INSTALLING = "installing";
    public static final String STATUS_INSTALLED = "installed";
    public static final String STATUS_INSTALL_FAILED = "install failed";
    public static final String STATUS_UNINSTALLING = "uninstalling";
    public static final String STATUS_UNINSTALLED = "uninstalled";

    public static final String PURPOSE_DEVICE_STATUS = "devicestatus";
    public static final String PURPOSE_APPLICATION_INSTALL_STATUS = "applicationinstallstatus";

    public String message;
    public String status;
    public long timestamp;
    public String purpose;
    public String uniquedata;

    public DeviceStatusMessage(String status, String message, String purpose, String uniquedata) {
        this.status = status;
        this.message = message;
        // The timestamp is wall-clock milliseconds taken at construction, never a value the caller
        // passes in.
        this.timestamp = System.currentTimeMillis();
        this.purpose = purpose;
        this.uniquedata = uniquedata;
    }

    /**
     * Gson matches JSON keys to these public field names, so the keys must be message, status,
     * timestamp, purpose and uniquedata.
     */
    public static DeviceStatusMessage deserializeFromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, DeviceStatusMessage.class);
    }

    /**
     * The property names here are the field names, so a JsonObject built here can be read back
     * through deserializeFromJson.
     */
    public JsonObject toJsonObject() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("message", this.message);
        jsonObject.addProperty("uniquedata", this.uniquedata);
        jsonObject.addProperty("timestamp", this.timestamp);
        jsonObject.addProperty("status", this.status);
        jsonObject.addProperty("purpose", this.purpose);
        return jsonObject;
    }
}
