/*
 * Holds one preference key, named for whether the token was sent.
 */
package com.velsarel.kioskbrowser.fcm;

public class Preferences {

    public static final String SENT_FCM_TOKEN_TO_SERVER = "sentGCMTokenToServer";

}
