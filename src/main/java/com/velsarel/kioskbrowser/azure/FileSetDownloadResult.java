/*
 * Mutable holder for the outcome of a file-set download: whether it failed, whether the home page
 * should reload, and the kiosk URL to use. The fields stay false, false and null until set.
 */
package com.velsarel.kioskbrowser.azure;

public class FileSetDownloadResult {
    private boolean downloadFail;
    private boolean reloadHomePage;
    private String kioskUrl;

    public boolean downloadFail() {
        return downloadFail;
    }

    public void setDownloadFail(boolean downloadFail) {
        this.downloadFail = downloadFail;
    }

    public boolean reloadHomePage() {
        return reloadHomePage;
    }

    public void setReloadHomePage(boolean reloadHomePage) {
        this.reloadHomePage = reloadHomePage;
    }

    public String getKioskUrl() {
        return kioskUrl;
    }

    public void setKioskUrl(String kioskUrl) {
        this.kioskUrl = kioskUrl;
    }
}
