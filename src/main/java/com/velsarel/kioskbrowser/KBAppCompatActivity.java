/*
 * Base class for the app's activities. It returns the UI mode service from the application
 * context, and gives helpers that log exceptions from receiver unregistration and from runnables
 * instead of letting them crash.
 */
package com.velsarel.kioskbrowser;

import android.content.BroadcastReceiver;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import timber.log.Timber;

public abstract class KBAppCompatActivity extends AppCompatActivity {

    @Override
    public Object getSystemService(@NonNull String name) {
        if (UI_MODE_SERVICE.equals(name)) {
            return getApplicationContext().getSystemService(name);
        }
        return super.getSystemService(name);
    }

    protected void unregisterSafely(BroadcastReceiver receiver) {
        // A null receiver is ignored. An exception, such as from a receiver that was never
        // registered, is logged instead of thrown.
        if (receiver == null) return;

        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
            Timber.d(e);
        }
    }

    protected void runSafely(Runnable runnable) {
        try {
            runnable.run();
        } catch (Exception e) {
            Timber.d(e);
        }
    }
}
