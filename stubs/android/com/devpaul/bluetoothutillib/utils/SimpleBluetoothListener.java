/*
 * Stand-in for com.devpaul.bluetoothutillib's SimpleBluetoothListener (the library is not served
 * by any registry): callbacks of SimpleBluetooth, each empty unless the app overrides it.
 */
package com.devpaul.bluetoothutillib.utils;

import android.bluetooth.BluetoothDevice;

public abstract class SimpleBluetoothListener {
    public void onBluetoothDataReceived(byte[] bytes, String data) {
    }

    public void onDeviceConnected(BluetoothDevice device) {
    }

    public void onDeviceDisconnected(BluetoothDevice device) {
    }

    public void onDiscoveryStarted() {
    }

    public void onDiscoveryFinished() {
    }
}
