/*
 * Carries a result code and an array of file URIs. The array is stored as passed, with no null
 * check.
 */
package com.velsarel.kioskbrowser.bus;

import android.net.Uri;

public class FileUploadEvent {
    public int ResultCode;
    public Uri[] Results;

    public FileUploadEvent(int resultCode, Uri[] results) {
        this.ResultCode = resultCode;
        this.Results = results;
    }
}
