package com.myapp.utente.nfcapp01;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/**
 * Connessione al lettore vWand: un'unica istanza che tiene il socket RFCOMM (Serial Port Profile)
 * verso il dispositivo scelto.
 */
class VWand {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static VWand instance;
    private BluetoothSocket socket;

    private VWand() {
    }

    static synchronized VWand getInstance() {
        if (instance == null)
            instance = new VWand();
        return instance;
    }

    boolean isConnected() {
        return socket != null && socket.isConnected();
    }

    /** Apre il socket RFCOMM verso il vWand e si connette */
    void createConnection(BluetoothDevice device) throws VWandException {
        disconnect();
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
        } catch (IOException e) {
            disconnect();
            throw new VWandException(e.getMessage());
        }
    }

    /** Chiude la connessione */
    void disconnect() {
        try {
            if (socket != null)
                socket.close();
        } catch (IOException e) {
            // il socket e' comunque da scartare
        }
        socket = null;
    }
}
