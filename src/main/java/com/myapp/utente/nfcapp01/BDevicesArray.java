/*
 * Keeps two parallel vectors, one of Bluetooth devices and one of their "name\naddress" labels.
 * Both are filled in the same order, so a label's index in getDevices also finds its device
 * through getDevice.
 */
package com.myapp.utente.nfcapp01;

import android.bluetooth.BluetoothDevice;

import java.util.Vector;

// vettore di dispositivi bluetooth trovati
class BDevicesArray {
    private Vector<String> stringDevices = new Vector<>();
    private Vector<BluetoothDevice> devices = new Vector<>();

    void saveDevice(BluetoothDevice device) {
        devices.add(device);
        stringDevices.add(device.getName() + "\n" + device.getAddress());
    }

    BluetoothDevice getDevice(int location) {
        return devices.get(location);
    }

    Vector<String> getDevices() {
        return stringDevices;
    }

    void clearDevices() {
        stringDevices.clear();
        devices.clear();
    }

}
