/*
 * Holds only the action strings for requesting an upgrade to the beta, alpha, current or previous
 * version; it receives nothing itself.
 */
package com.velsarel.kioskbrowser.receiver;

public class InternalReceiver {

    public static final String UPGRADE_BETA_VERSION = "com.velsarel.kioskbrowser.intent.UPGRADE_BETA_VERSION";
    public static final String UPGRADE_ALPHA_VERSION = "com.velsarel.kioskbrowser.intent.UPGRADE_ALPHA_VERSION";
    public static final String UPGRADE_CURRENT_VERSION = "com.velsarel.kioskbrowser.intent.UPGRADE_CURRENT_VERSION";
    public static final String UPGRADE_PREVIOUS_VERSION = "com.velsarel.kioskbrowser.intent.UPGRADE_PREVIOUS_VERSION";

}
