/*
 * Stand-in for com.devpaul.bluetoothutillib's BluetoothUtility (the library is not served by any
 * registry): the device's Bluetooth adapter as SimpleBluetooth uses it, with one serial (RFCOMM)
 * connection at a time. Bluetooth is a device, so this works over BluetoothAdapter (Robolectric's
 * shadow under test).
 */
package com.devpaul.bluetoothutillib.utils;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

@SuppressLint("MissingPermission")
public class BluetoothUtility {
    /**
     * The well-known Serial Port Profile service id.
     */
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothAdapter adapter;
    private BluetoothSocket socket;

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

    /**
     * Opens a serial connection to the device, closing any earlier one; blocks until connected.
     */
    public synchronized void connect(BluetoothDevice device) throws IOException {
        closeConnections();
        BluetoothSocket newSocket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
        newSocket.connect();
        socket = newSocket;
    }

    /**
     * Writes the bytes to the open connection; false without one or when the write fails.
     */
    public synchronized boolean sendData(byte[] data) {
        if (socket == null) return false;
        try {
            socket.getOutputStream().write(data);
            socket.getOutputStream().flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public synchronized void closeConnections() {
        if (adapter != null && adapter.isDiscovering()) adapter.cancelDiscovery();
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
    }
}
