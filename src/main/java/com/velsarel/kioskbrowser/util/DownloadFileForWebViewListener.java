package com.velsarel.kioskbrowser.util;

/**
 * Callback for DownloadFileForWebViewAsync. str is the saved file path, or null.
 */
public interface DownloadFileForWebViewListener {

    void onDownloadComplete(String str);
}
