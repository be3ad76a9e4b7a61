/*
 * Receives the scan broadcasts of the hardware scanner families named in BarcodeScannerTypes and
 * hands the scanned text on as every scan goes: a BarcodeScanEvent on the bus, which
 * KioskActivity.onBarcodeScanEvent passes to the page. KioskActivity registers it for as long as
 * it exists. Each family puts the text in its own extra; the byte-array families also send its
 * length.
 */
package com.velsarel.kioskbrowser.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.velsarel.kioskbrowser.bus.BarcodeScanEvent;
import com.velsarel.kioskbrowser.bus.BarcodeScannerTypes;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class BarcodeScannerReceiver extends BroadcastReceiver {

    public static IntentFilter intentFilter() {
        IntentFilter filter = new IntentFilter(BarcodeScannerTypes.RCV_BARCODE_SCAN);
        filter.addAction(BarcodeScannerTypes.HONEYWELL_M3_MOBILE_BARCODE_SCAN);
        filter.addAction(BarcodeScannerTypes.NEWLAND_BARCODE_SCAN);
        filter.addAction(BarcodeScannerTypes.GENERIC_RAPTOR_WEPOY_UNITECH_BARCODE_SCAN_DECODE);
        filter.addAction(BarcodeScannerTypes.RCV_UROVO_BARCODE_SCAN);
        filter.addAction(BarcodeScannerTypes.ZKC_BARCODE_SCAN);
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String data = scanData(intent);
        Timber.d("%s: %s", intent.getAction(), data);
        // A broadcast without the family's extra carries no scan.
        if (data != null) {
            EventBus.getDefault().post(new BarcodeScanEvent(data, null, null));
        }
    }

    private static String scanData(Intent intent) {
        String action = String.valueOf(intent.getAction());
        switch (action) {
            case BarcodeScannerTypes.RCV_BARCODE_SCAN:
            case BarcodeScannerTypes.RCV_UROVO_BARCODE_SCAN:
                byte[] barcode = intent.getByteArrayExtra("barocode");
                if (barcode == null) return null;
                int length = Math.min(intent.getIntExtra("length", barcode.length), barcode.length);
                return new String(barcode, 0, length);
            case BarcodeScannerTypes.HONEYWELL_M3_MOBILE_BARCODE_SCAN:
                return intent.getStringExtra("m3scannerdata");
            case BarcodeScannerTypes.NEWLAND_BARCODE_SCAN:
                return intent.getStringExtra("SCAN_BARCODE1");
            case BarcodeScannerTypes.GENERIC_RAPTOR_WEPOY_UNITECH_BARCODE_SCAN_DECODE:
                return intent.getStringExtra("barcode_string");
            case BarcodeScannerTypes.ZKC_BARCODE_SCAN:
                return intent.getStringExtra("code");
            default:
                return null;
        }
    }
}
