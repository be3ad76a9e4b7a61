/*
 * Hands a bound client the running ForegroundService through a weak reference, so getService
 * returns null before onBind or once the service has been collected.
 */
package com.velsarel.kioskbrowser.service;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class ForegroundBinder extends Binder {

    private WeakReference<ForegroundService> weakService;

    public void onBind(ForegroundService service) {
        weakService = new WeakReference<>(service);
    }

    public ForegroundService getService() {
        if (weakService == null) {
            return null;
        }
        return weakService.get();
    }
}
