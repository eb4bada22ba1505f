package com.obvario.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * BluetoothGatt APIs for pairing and detecting new BLE readers.
 */
public class BluetoothReaderManager {

    private static final String TAG = BluetoothReaderManager.class.getSimpleName();

    private List<BluetoothReader> readers;
    private OnReaderDetectionListener readerDetectionListener;
    private BluetoothReaderGattCallback gattCallback;

    /**
     * The listener interface for receiving reader detection events.
     */
    public interface OnReaderDetectionListener {

        /**
         * Called when a reader is detected or attached.
         * 
         * @param bluetoothReader Detected {@link BluetoothReader} object, or <code>null</code>
         *            if no supported reader was found.
         */
        public void onReaderDetection(BluetoothReader bluetoothReader);

    }

    /**
     * Constructor of the BluetoothReaderManager class.
     */
    public BluetoothReaderManager() {
        readers = new ArrayList<BluetoothReader>();
        readers.add(new Acr1255uj1Reader());
        readers.add(new Acr3901us1Reader());
    }

    /**
     * Detects the BluetoothGatt Services and hooks up the corresponding BluetoothGatt characteristics.
     * After the GATT services are discovered,
     * {@link OnReaderDetectionListener#onReaderDetection(BluetoothReader)} will be called.
     * 
     * @param gatt The BluetoothGatt object that matches with a Bluetooth reader device address.
     * @param callback Callback object.
     * @return always <code>true</code>.
     */
    public boolean detectReader(BluetoothGatt gatt, BluetoothReaderGattCallback callback) {

        if (gatt == null) {
            throw new IllegalArgumentException("gatt is null!");
        }
        if (callback == null) {
            throw new IllegalArgumentException("callback is null!");
        }

        gattCallback = callback;

        gattCallback.setManager(this);

        gatt.discoverServices();

        return true;
    }

    /**
    * Called once the GATT services have been discovered.
    * @param gatt The BluetoothGatt object belonging to the reader.
    * @param status Status of the discovery (0 implies success)
    */
    final void onServicesFound(BluetoothGatt gatt, int status) {
        if (gatt == null || status != BluetoothGatt.GATT_SUCCESS) {
            return;
        }

        List<BluetoothGattService> gattServices = gatt.getServices();
        if (gattServices == null || gattServices.size() <= 0) {
            return;
        }

        // Get the correct reader type
        boolean found = false;
        BluetoothGattService matchedService = null;
        BluetoothReader detectedReader = null;
        for (BluetoothReader reader : readers) {
            if (reader != null && reader.requiredUuids != null && gattServices != null) {
                found = true;
                for (UUID[] uuidSet : reader.requiredUuids) {
                    matchedService = null;
                    if (uuidSet[0] != null) {
                        for (BluetoothGattService service : gattServices) {
                            if (service.getUuid().equals(uuidSet[0])) {
                                matchedService = service;
                                break;
                            }
                        }
                    }
                    if (matchedService != null) {
                        // Check for characteristics
                        BluetoothGattCharacteristic matchedCharacteristic = null;
                        List<BluetoothGattCharacteristic> chars =
                                matchedService.getCharacteristics();
                        if (chars != null && uuidSet != null) {
                            for (int i = 1; i < uuidSet.length; i++) {
                                matchedCharacteristic = null;
                                if (uuidSet[i] != null) {
                                    for (BluetoothGattCharacteristic characteristic : chars) {
                                        if (characteristic.getUuid().equals(uuidSet[i])) {
                                            matchedCharacteristic = characteristic;
                                            break;
                                        }
                                    }
                                }
                                if (matchedCharacteristic == null) {
                                    found = false;
                                    break;
                                }
                            }
                        } else {
                            found = false;
                        }
                    } else {
                        found = false;
                    }
                    if (!found) {
                        break;
                    }
                }
            }
            if (found) {
                detectedReader = reader;
                break;
            }
        }

        if (detectedReader instanceof Acr3901us1Reader) {
            detectedReader = new Acr3901us1Reader(gatt, gattServices);
        } else if (detectedReader instanceof Acr1255uj1Reader) {
            detectedReader = new Acr1255uj1Reader(gatt, gattServices);
        } else {
            detectedReader = null;
        }
        if (gattCallback != null) {
            gattCallback.setReader(detectedReader);
        }
        if (readerDetectionListener != null) {
            readerDetectionListener.onReaderDetection(detectedReader);
        }
    }

    /**
     * Sets the listener for the {@link OnReaderDetectionListener#onReaderDetection(BluetoothReader)}
     * event.
     * 
     * @param listener Listener object for receiving reader detection events.
     */
    public void setOnReaderDetectionListener(OnReaderDetectionListener listener) {
        readerDetectionListener = listener;
    }
}
