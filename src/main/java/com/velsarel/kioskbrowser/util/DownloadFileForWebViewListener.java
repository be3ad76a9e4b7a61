package com.velsarel.kioskbrowser.util;

/**
 * Callback for DownloadFileForWebViewAsync. filePath is the saved file path, or null.
 */
public interface DownloadFileForWebViewListener {

    void onDownloadComplete(String filePath);
}
