/*
 * Receives a downloaded profile, its files, revision, id and flags, or a failure reason.
 */
package com.velsarel.kioskbrowser.helper.remoteold;

public interface RemoteProfileDownloadListener {
    void onDownloadSuccess(String jsonProfile, String jsonProfileFiles, Integer revision, Integer profileid, Boolean updaterequired, Boolean unpairdevices);
    void onDownloadFailure(String reason);
}
