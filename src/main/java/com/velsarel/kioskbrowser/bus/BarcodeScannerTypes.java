/*
 * String constants grouped under scanner-family names, for matching the action of an incoming scan
 * broadcast; by its name, one action is shared by several families.
 */
package com.velsarel.kioskbrowser.bus;

public class BarcodeScannerTypes {
    public static final String RCV_BARCODE_SCAN = "scan.rcv.message";
    public static final String HONEYWELL_M3_MOBILE_BARCODE_SCAN = "com.android.server.scannerservice.broadcast";
    public static final String NEWLAND_BARCODE_SCAN = "nlscan.action.SCANNER_RESULT";
    public static final String GENERIC_RAPTOR_WEPOY_UNITECH_BARCODE_SCAN_DECODE = "android.intent.ACTION_DECODE_DATA";
    public static final String RCV_UROVO_BARCODE_SCAN = "urovo.rcv.message";
    public static final String ZKC_BARCODE_SCAN = "com.zkc.scancode";
}
