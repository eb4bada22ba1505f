package com.obvario.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Listens to Bluetooth GATT events. This is used to perform detection of the Bluetooth Reader's
 * GATT services during the first connection. The resulting BluetoothReader object can be used to send
 * and receive messages over the Bluetooth LE interface.
 * <p>
 * Usage Guidance:<br>
 * Once {@link BluetoothGatt} is opened and connects to a GATT server, it is necessary to call 
 * {@link BluetoothReaderManager#detectReader(BluetoothGatt, BluetoothReaderGattCallback)} to initialize all the necessary 
 * characteristics. After which, the reader can be used for the desired communications.<br>
 * 
 */
public class BluetoothReaderGattCallback extends BluetoothGattCallback {

    private BluetoothReader reader;
    private BluetoothReaderManager readerManager;
    private OnConnectionStateChangeListener connectionStateListener;

    /**
     * Default constructor.
     */
    public BluetoothReaderGattCallback() {
        // Do nothing.
    }

    /**
     * Constructor of the {@link BluetoothReaderGattCallback} class to listen to Bluetooth GATT
     * events.
     * 
     * @param readerManager The {@link BluetoothReaderManager} object used for the auto detection of
     * a {@link BluetoothReader} object.
     */
    public BluetoothReaderGattCallback(BluetoothReaderManager readerManager) {
        this.readerManager = readerManager;
    }

    /**
     * Sets a {@link BluetoothReader} to the {@code BluetoothReaderGattCallback} object.
     * 
     * @param reader A {@link BluetoothReader} object to be set.
     */
    final void setReader(BluetoothReader reader) {
        this.reader = reader;
    }

    /**
     * Sets a {@link BluetoothReaderManager} to the {@code BluetoothReaderGattCallback} object.
     * 
     * @param readerManager A {@link BluetoothReaderManager} object to be set.
     */
    final void setManager(BluetoothReaderManager readerManager) {
        this.readerManager = readerManager;
    }

    /**
     * The listener interface for receiving connection state change events.
     */
    public interface OnConnectionStateChangeListener {

        /**
         * Called when connection state change.
         * 
         * @param gatt Current BluetoothGatt object.
         * @param status Current GATT status.
         * @param newState Current connection state (eg. disconnected, connecting).
         */
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);

    }

    /**
     * Called when connection state change.
     * 
     * @param gatt Current BluetoothGatt object.
     * @param status Current GATT status.
     * @param newState Current connection state (eg. disconnected, connecting).
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (connectionStateListener != null) {
            connectionStateListener.onConnectionStateChange(gatt, status, newState);
        }
    }

    /**
     * Called when a set of GATT services are discovered. It is necessary to first call {@link BluetoothReaderManager#detectReader(BluetoothGatt, BluetoothReaderGattCallback)}
     * when handling this callback. Otherwise, no {@link BluetoothReader} object will be detected.
     * 
     * @param gatt Current BluetoothGatt object.
     * @param status Current GATT status.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (readerManager != null) {
            readerManager.onServicesFound(gatt, status);
        }
    }

    /**
     * Called when a particular GATT characteristic is read. Note this is used internally by the 
     * {@link BluetoothReader} so this would have no effect if not called.
     * 
     * @param gatt Current BluetoothGatt object.
     * @param characteristic Characteristic that was read.
     * @param status Current GATT status.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic, int status) {
        if (reader != null) {
            reader.handleReadResult(characteristic, status);
        }
    }

    /**
     * Called when a particular GATT characteristic is written. Note this is used internally by the 
     * {@link BluetoothReader} so this would have no effect if not called.
     * 
     * @param gatt Current BluetoothGatt object.
     * @param characteristic Characteristic that was written.
     * @param status Current GATT status.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic, int status) {
        if (reader != null) {
            reader.handleWriteResult(characteristic, status);
        }
    }

    /**
     * Called when a particular GATT characteristic dispatches a notification. Note this is used
     * internally by the {@link BluetoothReader} so this would have no effect if not called.
     * 
     * @param gatt Current BluetoothGatt object.
     * @param characteristic Characteristic that changed.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic) {
        if (reader != null) {
            reader.handleCharacteristicChanged(characteristic);
        }
    }

    /**
     * Called when the BLE descriptor for the GATT connection is written. Note this is used internally by the
     * {@link BluetoothReader} so this would have no effect if not called.
     * 
     * @param gatt Current BluetoothGatt object.
     * @param descriptor Writable descriptor.
     * @param status Current GATT status.
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
            int status) {
        if (reader != null) {
            reader.handleDescriptorWrite(descriptor, status);
        }
    }

    /**
     * Sets the listener object for receiving connection state change events.
     * 
     * @param listener Listener object for receiving connection state change events.
     */
    public void
    setOnConnectionStateChangeListener(OnConnectionStateChangeListener listener) {
        connectionStateListener = listener;
    }

}
