/*
 * Stand-in for com.devpaul.bluetoothutillib's SimpleBluetooth (the library is not served by any
 * registry): discovery and a serial connection over the device's BluetoothAdapter, reported to a
 * SimpleBluetoothListener.
 * Bluetooth is a device, so under test Robolectric's BluetoothAdapter shadow answers.
 */
package com.devpaul.bluetoothutillib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.devpaul.bluetoothutillib.utils.BluetoothUtility;
import com.devpaul.bluetoothutillib.utils.SimpleBluetoothListener;

@SuppressLint("MissingPermission")
public class SimpleBluetooth {
    private final Context context;
    private BluetoothUtility bluetoothUtility;
    private BluetoothAdapter adapter;
    private SimpleBluetoothListener listener = new SimpleBluetoothListener() {
    };
    private boolean receiverRegistered;

    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(intent.getAction()))
                listener.onDiscoveryStarted();
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction()))
                listener.onDiscoveryFinished();
        }
    };

    public SimpleBluetooth(Context context, Activity activity) {
        this.context = context;
    }

    /**
     * Takes the default adapter without asking the user to turn Bluetooth on.
     */
    public boolean initializeSimpleBluetoothSilent() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothUtility = new BluetoothUtility(adapter);
        if (adapter == null) return false;
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(discoveryReceiver, filter);
        receiverRegistered = true;
        return adapter.isEnabled();
    }

    public void setSimpleBluetoothListener(SimpleBluetoothListener listener) {
        this.listener = listener;
    }

    public BluetoothUtility getBluetoothUtility() {
        return bluetoothUtility;
    }

    /**
     * Starts discovery; the listener hears when it starts and ends.
     */
    public void scan() {
        if (adapter.isDiscovering()) adapter.cancelDiscovery();
        adapter.startDiscovery();
    }

    /**
     * Connects to the device with this address on a background thread; the listener hears
     * onDeviceConnected, or onDeviceDisconnected when the connection fails.
     */
    public void connectToBluetoothDevice(String macAddress) {
        final BluetoothDevice device = adapter.getRemoteDevice(macAddress);
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                bluetoothUtility.connect(device);
                main.post(() -> listener.onDeviceConnected(device));
            } catch (Exception e) {
                main.post(() -> listener.onDeviceDisconnected(device));
            }
        }).start();
    }

    public void endSimpleBluetooth() {
        if (receiverRegistered) context.unregisterReceiver(discoveryReceiver);
        receiverRegistered = false;
    }
}
