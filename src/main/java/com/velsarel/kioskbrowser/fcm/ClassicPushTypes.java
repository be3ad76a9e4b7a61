/*
 * Class that declares no constants, fields or methods.
 */
package com.velsarel.kioskbrowser.fcm;

public class ClassicPushTypes {

}
