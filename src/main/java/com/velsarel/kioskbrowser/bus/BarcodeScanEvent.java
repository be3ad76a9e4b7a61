/*
 * Event carrying a scan result. Its constructors choose between a pre-scan form, which keeps the
 * prior data and input, and callback forms, which set the callback flags.
 */
package com.velsarel.kioskbrowser.bus;

public class BarcodeScanEvent {
    public String Result;
    public boolean IsCallback = false;
    public boolean IsCallBackZebraAlternative = false;

    public String PreScanData;
    public String PreScanInput;

    /**
     * No constructor sets Data, so it stays null until assigned directly.
     */
    public String Data;

    public BarcodeScanEvent (String result, String preScanData, String preScanInput) {
        this.Result = result;
        this.PreScanData = preScanData;
        this.PreScanInput = preScanInput;
    }

    /**
     * The Zebra-alternative flag keeps its default of false in this form.
     */
    public BarcodeScanEvent (String result, boolean isCallback) {
        this.Result = result;
        this.IsCallback = isCallback;
    }

    public BarcodeScanEvent (String result, boolean isCallback, boolean isCallBackZebraAlternative) {
        this.Result = result;
        this.IsCallback = isCallback;
        this.IsCallBackZebraAlternative = isCallBackZebraAlternative;
    }
}
