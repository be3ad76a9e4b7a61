/*
 * Reports a file download batch as success or a failure reason.
 */
package com.velsarel.kioskbrowser.helper.remoteold;

public interface RemoteFileDownloadListener {

    void onDownloadSuccess();
    void onDownloadFailure(String reason);

}
