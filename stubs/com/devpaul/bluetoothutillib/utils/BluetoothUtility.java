/*
 * Stand-in for com.devpaul.bluetoothutillib's BluetoothUtility (the library is not served by any
 * registry): the device's Bluetooth adapter as SimpleBluetooth uses it. Bluetooth is a device,
 * so this works over BluetoothAdapter (Robolectric's shadow under test).
 */
package com.devpaul.bluetoothutillib.utils;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;

@SuppressLint("MissingPermission")
public class BluetoothUtility {
    private final BluetoothAdapter adapter;

    public BluetoothUtility(BluetoothAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * The bonded devices, or an empty list without an adapter.
     */
    public ArrayList<BluetoothDevice> getPairedDevices() {
        ArrayList<BluetoothDevice> devices = new ArrayList<>();
        if (adapter != null && adapter.getBondedDevices() != null)
            devices.addAll(adapter.getBondedDevices());
        return devices;
    }

    public void closeConnections() {
        if (adapter != null && adapter.isDiscovering()) adapter.cancelDiscovery();
    }
}
