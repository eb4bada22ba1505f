package com.obvario.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.List;
import java.util.UUID;

/** Skeleton until its issue is done. */
public class Acr3901us1Reader extends BluetoothReader {
    public Acr3901us1Reader() { }
    Acr3901us1Reader(BluetoothGatt gatt, List<BluetoothGattService> services) { super(gatt, services); }
    public boolean startBonding() { return false; }
    public boolean powerOnCard() { return false; }
    public boolean powerOffCard() { return false; }
    public boolean getCardStatus() { return false; }
    public boolean getDeviceInfo(int infoId) { return false; }
    public boolean authenticate(byte[] masterKey) { return false; }
    public boolean enableNotification(boolean enable) { return false; }
    public boolean transmitApdu(byte[] command) { return false; }
    public boolean transmitEscapeCommand(byte[] command) { return false; }
    void initCharacteristics(List<BluetoothGattService> services) { }
    void onReadComplete(BluetoothGattCharacteristic characteristic, int status) { }
    void handleResponse(byte[] message) { }
    void onStatusReceived(int value) { }
    void onOperationComplete() { }
    boolean isCompletePacket(byte[] rapdu) { return false; }
    boolean verifyResponse(byte[] response, int length) { return false; }
    int getInfoTypeForUuid(UUID temp) { return 0; }
    void resetState() { }
}
