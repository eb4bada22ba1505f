package com.obvario.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Class for a Gatt Operation
 *
 */
class GattOperation {
    private byte operationType;
    private BluetoothGattCharacteristic characteristic;
    private ByteBuffer buffer;
    private boolean notifyEnabled;

    static final byte GATT_READ = 0;
    static final byte GATT_ENABLE_NOTIFY = 1;
    static final byte GATT_WRITE = 2;

    /**
     * Constructor of a new BluetoothGatt operation (read)
     * 
     * @param operationType Not used; the operation type is always {@link #GATT_READ}
     * @param characteristic Characteristic attached to the operation
     */
    public GattOperation(byte operationType, BluetoothGattCharacteristic characteristic) {
        this.operationType = GATT_READ;
        this.characteristic = characteristic;
    }

    /**
     * Constructor of a new BluetoothGatt operation (change notify)
     * 
     * @param operationType Not used; the operation type is always {@link #GATT_ENABLE_NOTIFY}
     * @param characteristic Characteristic attached to the operation
     * @param enable True if notifications should be enabled
     */
    public GattOperation(byte operationType, BluetoothGattCharacteristic characteristic, boolean enable) {
        this.operationType = GATT_ENABLE_NOTIFY;
        this.characteristic = characteristic;
        notifyEnabled = enable;
    }

    /**
     * Constructor of a new BluetoothGatt operation (write)
     * 
     * @param operationType Not used; the operation type is always {@link #GATT_WRITE}
     * @param value Data to write
     */
    public GattOperation(byte operationType, byte[] value) {
        this.operationType = GATT_WRITE;
        this.buffer = ByteBuffer.wrap(value);
    }
    
    /**
     * Return the BluetoothGatt characteristic that is being operated on.
     * 
     * @return The BluetoothGatt characteristic that is being operated on.
     */
    final BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    /**
     * Return the data that be written to a characteristic.
     * 
     * @return The data that be written to a characteristic.
     */
    final ByteBuffer getBuffer() {
        return buffer;
    }
    
    /**
     * Returns buffer read head to the start of the chunk taken last, so that only that chunk is sent again
     */
    final void rewind() {
        if (buffer != null) {
            ((Buffer) buffer).reset();
        }
    }

    /**
     * Returns if notification/indication should be enabled.
     * 
     * @return True if notifications should be enabled.
     */
    final boolean isNotify() {
        return notifyEnabled;
    }

    /**
     * Returns what kind of operation this is.
     * 
     * @return The operation type, one of {@link #GATT_READ}, {@link #GATT_ENABLE_NOTIFY}
     *         or {@link #GATT_WRITE}
     */
    final byte getOperationType() {
        return operationType;
    }

}
