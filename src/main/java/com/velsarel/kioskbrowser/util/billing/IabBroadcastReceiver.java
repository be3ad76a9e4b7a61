/*
 * Stand-in for Google Play in-app billing, which this build cannot reach: the receiver for the
 * store's purchases-updated broadcast, which hands each broadcast on to its listener so that it
 * can query the inventory again.
 */
package com.velsarel.kioskbrowser.util.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IabBroadcastReceiver extends BroadcastReceiver {

    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    private final IabBroadcastListener listener;

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.receivedBroadcast();
        }
    }
}
