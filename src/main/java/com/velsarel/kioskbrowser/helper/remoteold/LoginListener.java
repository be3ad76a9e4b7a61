/*
 * Receives a remote login result: an API key, or a failure reason.
 */
package com.velsarel.kioskbrowser.helper.remoteold;

public interface LoginListener {

    void onLoginSuccess(String apikey);
    void onLoginFailure(String reason);

}
