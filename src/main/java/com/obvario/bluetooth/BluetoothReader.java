package com.obvario.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * BluetoothGatt APIs for BLE reader communication. This is a parent class used
 * to perform communication between a smartphone and an Android BLE reader. The
 * supported readers are ACR1255U-J1 and ACR3901-S1.
 * 
 * Usage Guidelines:
 * Once {@link BluetoothReaderGattCallback} is opened and {@link BluetoothReader} is attached using 
 * {@link BluetoothReaderGattCallback#onServicesDiscovered(android.bluetooth.BluetoothGatt, int)}, it is 
 * necessary that data communication be performed as follows: <br>
 *  
 * 1. Enable Notification.
 * {@link #enableNotification(boolean)} <br>
 *  
 * 2. Authenticate.
 * {@link #authenticate(byte[])}<br>
 *  
 * 3. Communication APIs.
 */
public abstract class BluetoothReader {

    /**
     * Constants related to the battery status supported by the reader.
     */  

    /**
     * There is no battery available on the reader.
     */
    public static final int BATTERY_STATUS_NONE = 0x0000;
    
    /**
     * The battery of the reader is full.
     */
    public static final int BATTERY_STATUS_FULL = 0x00FE;
    
    /**
     * The USB of the reader is connected an external power supply.
     */
    public static final int BATTERY_STATUS_USB_PLUGGED = 0x00FF;

    /**
     * Constants related to the card status supported by the reader.
     */

    /**
     * Unknown card status.
     */
    public static final int CARD_STATUS_UNKNOWN = 0x00;
    
    /**
     * No card is present in the reader.
     */
    public static final int CARD_STATUS_ABSENT = 0x01;
    
    /**
     * A card is present in the reader but not powered.
     */
    public static final int CARD_STATUS_PRESENT = 0x02;
    
    /**
     * A card is present in the reader and powered.
     */
    public static final int CARD_STATUS_POWERED = 0x03;
    
    /**
     * <p>A card is present in the reader but in power saving mode.</p>
     * <p>It will be waken up without the needs for re-activating the card nor sending a
     * new ATR to the host.</p>
     */
    public static final int CARD_STATUS_POWER_SAVING_MODE = 0xFF;

    /**
     * Device information service.
     */
    public static final int DEVICE_INFO_SYSTEM_ID                  = 0x2A23;
    public static final int DEVICE_INFO_MODEL_NUMBER_STRING        = 0x2A24;
    public static final int DEVICE_INFO_SERIAL_NUMBER_STRING       = 0x2A25;
    public static final int DEVICE_INFO_FIRMWARE_REVISION_STRING   = 0x2A26;
    public static final int DEVICE_INFO_HARDWARE_REVISION_STRING   = 0x2A27;
    public static final int DEVICE_INFO_SOFTWARE_REVISION_STRING   = 0x2A28;
    public static final int DEVICE_INFO_MANUFACTURER_NAME_STRING   = 0x2A29;
    
    /**
     * Constants related to GATT operation errors.
     */

    /**
     * The operation is successful.
     */
    public static final int ERROR_SUCCESS = 0;

    /**
     * Timeout error.
     */
    public static final int ERROR_TIMEOUT = 1002;
    
    /**
     * Error occurred while enabling the notification.
     */
    public static final int ERROR_SET_NOTIFCIATION_FAILED = 1003;
    
    /**
     * Error occurred while reading data from the reader.
     */
    public static final int ERROR_READ_CHARACTERISTIC_FAILED = 1004;
    
    /**
     * Undefined error.
     */
    public static final int ERROR_UNDEFINED = 1005;
    
    /**
     * The device information does not exist on the reader.
     */
    public static final int ERROR_INVALID_DATA = 1006;

    /**
     * Constants related to smart card errors.
     */

    /**
     * Wrong checksum received by the reader.
     */
    public static final int ERROR_INVALID_CHECKSUM = 1;
    
    /**
     * Wrong data length for the received command.
     */    
    public static final int ERROR_INVALID_DATA_LENGTH = 2;
    
    /**
     * Invalid command format for the received command.
     */
    public static final int ERROR_INVALID_COMMAND = 3;
    
    /**
     * Invalid or not supported command ID.
     */
    public static final int ERROR_UNKNOWN_COMMAND_ID = 4;
    
    /**
     * Card operation error.
     */
    public static final int ERROR_CARD_OPERATION = 5;

    /**
     * Unknown or unsupported characteristic uuid error.
     */
    public static final int ERROR_CHARACTERISTIC_NOT_FOUND = 1000;
    
    /**
     * The authentication is required (the reader is not authenticated).
     */
    public static final int ERROR_AUTHENTICATION_REQUIRED = 6;
    
    /**
     * The battery of the reader is too low for certain operations (eg. firmware upgrading).
     */
    public static final int ERROR_LOW_BATTERY = 7;
    
    /**
     * Error occurred during the authentication process of the reader.
     */
    public static final int ERROR_AUTHENTICATION_FAILED = 8;

    /**
     * Error occurred while writing data to the reader.
     */
    public static final int ERROR_WRITE_DATA                              = 1001;
    
    /**
     * Constants defining a state while the reader is opening connection.
     */
    public static final int STATE_CONNECTING                    = 1;
    
    /**
     * Constants defining a state when the reader has opened connection.
     */
    public static final int STATE_CONNECTED                     = 2;

    /**
     * Constants defining a state while the reader is closing connection.
     */
    public static final int STATE_DISCONNECTING                 = 3;
    
    /**
     * Constants defining a state when the reader has closed connection.
     */
    public static final int STATE_DISCONNECTED                  = 0;

    private static final String TAG = BluetoothReader.class.getSimpleName(); 

    private static UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"); 

    UUID[][] requiredUuids;

    // Manager <--> Reader
    BluetoothGatt gatt;
    boolean readerReady;

    // Reader <--> Gatt
    boolean notificationsReady = false;
    boolean notifyPending;
    int state;

    BluetoothGattCharacteristic authCharacteristic;
    BluetoothGattCharacteristic writeCharacteristic;
    BluetoothGattCharacteristic notifyCharacteristic;
    BluetoothGattCharacteristic readCharacteristic;
    BluetoothGattCharacteristic statusCharacteristic;
    BluetoothGattCharacteristic powerCharacteristic;
    BluetoothGattCharacteristic infoCharacteristic;
    BluetoothGattCharacteristic escapeCharacteristic;
    BluetoothGattCharacteristic atrCharacteristic;
    BluetoothGattCharacteristic controlCharacteristic;

    UUID cardStatusUuid;
    UUID responseUuid;
    UUID escapeUuid;

    byte[] masterKey = new byte[16];
    byte[] randomA = new byte[16];
    byte[] randomB = new byte[16];
    byte[] sessionKey = new byte[16];

    List<BluetoothGattCharacteristic> notifyCharacteristics = new ArrayList<BluetoothGattCharacteristic>();
    int notifiedCount = 0;

    protected final Queue<CcidCommand> mCcidQueue = new ConcurrentLinkedQueue<CcidCommand>();

    protected final Queue<GattOperation> mBtQueue = new ConcurrentLinkedQueue<GattOperation>();

    private int retryCount;
    protected boolean mReaderBusy;
    // a chunk of the current write is waiting for its write callback
    private boolean mWritePending;

    /**
     * The listener interface for receiving ATR available events.
     */
    public interface OnAtrAvailableListener {

        /**
         * Called when the ATR is available.
         * 
         * @param bluetoothReader Reader which sent the ATR.
         * @param atr ATR sent from the reader.
         * @param errorCode Error code of this event. <code>ERROR_SUCCESS</code> means no error.
         */
        public void onAtrAvailable(BluetoothReader bluetoothReader, byte[] atr, int errorCode);

    }

    /**
     * The listener interface for receiving authentication complete events.
     */
    public interface OnAuthenticationCompleteListener {

        /**
         * Called when the authentication is complete.
         * 
         * @param bluetoothReader Reader which completed authentication.
         * @param errorCode Error code of this event. <code>ERROR_SUCCESS</code> means no error.
         */
        public void onAuthenticationComplete(BluetoothReader bluetoothReader, int errorCode);

    }

    /**
     * The listener interface for receiving card power off complete events.
     */
    public interface OnCardPowerOffCompleteListener {

        /**
         * Called when the card is powered off.
         * 
         * @param bluetoothReader Reader which powered off the card.
         * @param errorCode Error code of this event. <code>ERROR_SUCCESS</code> means no error.
         */
        public void onCardPowerOffComplete(BluetoothReader bluetoothReader, int errorCode);

    }

    /**
     * The listener interface for receiving card status available events.
     */
    public interface OnCardStatusAvailableListener {

        /**
         * Called when the card status is available.
         * 
         * @param bluetoothReader Reader which sent the card status.
         * @param cardStatus Card status sent from the reader.
         * @param errorCode Error code of this event. <code>ERROR_SUCCESS</code> means no error.
         */
        public void onCardStatusAvailable(BluetoothReader bluetoothReader, int cardStatus, int errorCode);

    }

    /**
     * The listener interface for receiving card status (card insertion/removal) change events.
     */
    public interface OnCardStatusChangeListener {

        /**
         * Called when the card status changes (eg. card insertion/removal).
         * 
         * @param bluetoothReader Reader which sent the change event.
         * @param cardStatus Latest card status sent from the reader.
         */
        public void onCardStatusChange(BluetoothReader bluetoothReader, int cardStatus);

    }

    /**
     * The listener interface for receiving device information available events.
     */
    public interface OnDeviceInfoAvailableListener {

        /**
         * Called when device information is available.
         * 
         * @param bluetoothReader Reader which reported device information.
         * @param infoId ID of the device information.
         * Type {@link BluetoothReader} constants in the infoId field to check the reported device information.
         * @param info Device information sent from the reader.
         * @param errorCode Error code of this event. <code>ERROR_SUCCESS</code> means no error.
         */
        public void onDeviceInfoAvailable(BluetoothReader bluetoothReader, int infoId,
                Object info, int errorCode);

    }

    /**
     * The listener interface for receiving enable notification complete events.
     */
    public interface OnEnableNotificationCompleteListener {

        /**
         * Called when the enabling notification is complete.
         * 
         * @param bluetoothReader Reader which reported enabling notification.
         * @param errorCode Error code of this event. <code>ERROR_SUCCESS</code> means no error.
         */
        public void onEnableNotificationComplete(BluetoothReader bluetoothReader, int errorCode);

    }

    /**
     * The listener interface for receiving escape response available events.
     */
    public interface OnEscapeResponseAvailableListener {

        /**
         * Called when escape response is available.
         * 
         * @param bluetoothReader Reader which reported the escape response.
         * @param response Escape command response sent from the reader.
         * @param errorCode Error code of this event. <code>ERROR_SUCCESS</code> means no error.
         */
        public void onEscapeResponseAvailable(BluetoothReader bluetoothReader, byte[] response,
                int errorCode);

    }

    /**
     * The listener interface for receiving response APDU available events.
     */
    public interface OnResponseApduAvailableListener {

        /**
         * Called when response APDU is available.
         * 
         * @param bluetoothReader Reader which reported the response APDU.
         * @param apdu Response APDU sent from the reader.
         * @param errorCode Error code of this event. <code>ERROR_SUCCESS</code> means no error.
         */
        public void onResponseApduAvailable(BluetoothReader bluetoothReader, byte[] apdu, int errorCode);

    }

    OnAtrAvailableListener atrListener;

    OnAuthenticationCompleteListener authenticationListener;

    OnCardPowerOffCompleteListener powerOffListener;

    OnCardStatusAvailableListener cardStatusAvailableListener;

    OnCardStatusChangeListener cardStatusChangeListener;

    OnDeviceInfoAvailableListener deviceInfoListener;

    OnEnableNotificationCompleteListener enableNotificationListener;

    OnEscapeResponseAvailableListener escapeResponseListener;

    OnResponseApduAvailableListener responseApduListener;

    /**
     * Default constructor.
     */
    public BluetoothReader() {
        // Do nothing.
    }

    /**
     * Constructor of the BluetoothReader class. This class can only be created by
     * {@link BluetoothReaderManager#detectReader(BluetoothGatt, BluetoothReaderGattCallback)}
     * 
     * @param gatt The BluetoothGatt object that matches with Bluetooth reader
     *            device physical address.
     * @param gattServices <code>BluetoothGattServices</code> that contains the necessary bluetooth reader services.
     */
    BluetoothReader(BluetoothGatt gatt, List<BluetoothGattService> gattServices) {
        this.gatt = gatt;
        initCharacteristics(gattServices);
        notifiedCount = 0;
    }

    /**
     * Called when the GATT operation is finished. Removes the finished operation from the
     * queue, if any, and processes the next one.
     */
    void completeOperation() {
        synchronized(this) {
            mReaderBusy = false;
            mWritePending = false;
        }
        if (mBtQueue.size() > 0)
            mBtQueue.remove();
        retryCount = 0;
        processQueue();
    }

    /**
     * If there is a GATT error, retry the current operation up to five times before dropping it.
     */
    private void retry() {
        if (retryCount >= 5) {
            completeOperation();
            return;
        } else {
            retryCount++;
        }
        synchronized(this) {
            mReaderBusy = false;
        }
        GattOperation op = mBtQueue.peek();
        if (op != null) {
            op.rewind();
            processQueue();
        }
    }

    /**
     * Processes the current operation if no current operation is already in process.
     */
    final void processQueue() {
        if (gatt == null)
            return;

        GattOperation op = mBtQueue.peek();
        if (op == null)
            return;
        switch (op.getOperationType()) {


        case GattOperation.GATT_READ:
            synchronized(this) {
                if (!mReaderBusy) {
                    mReaderBusy = true;
                } else {
                    break;
                }
            }
            if (op.getCharacteristic() != null) {
                if (!gatt.readCharacteristic(op.getCharacteristic())) {
                    if (deviceInfoListener != null) {
                        deviceInfoListener.onDeviceInfoAvailable(this, 
                                getInfoTypeForUuid(op.getCharacteristic().getUuid()), "", ERROR_READ_CHARACTERISTIC_FAILED);
                    }
                    completeOperation();
                }
            }
            break;

        case GattOperation.GATT_WRITE:
            // Following chunks of the same write are sent while the reader is still busy,
            // each one once the previous one is written.
            synchronized(this) {
                if (!mReaderBusy) {
                    mReaderBusy = true;
                }
                if (mWritePending) {
                    break;
                }
            }

            ByteBuffer inBuf = op.getBuffer();
            if (inBuf != null && inBuf.remaining() > 0 && gatt != null && writeCharacteristic != null) {
                int len;
                if (inBuf.remaining() > 20) {
                    len = 20;
                } else {
                    len = inBuf.remaining();
                }
                final byte[] tmp = new byte[len];
                ((Buffer) inBuf).mark();
                inBuf.get(tmp, 0, len);
                writeCharacteristic.setValue(tmp);
                mWritePending = true;
                if (!gatt.writeCharacteristic(writeCharacteristic)) {
                    // refused (another GATT operation is pending): the chunk goes at the queue's next turn
                    ((Buffer) inBuf).reset();
                    mWritePending = false;
                }
            }
            break;

        case GattOperation.GATT_ENABLE_NOTIFY:
            synchronized(this) {
                if (!mReaderBusy) {
                    mReaderBusy = true;
                } else {
                    break;
                }
            }
            boolean enable = op.isNotify();
            if (op.getCharacteristic() != null) {
                if (!gatt.setCharacteristicNotification(op.getCharacteristic(), enable)) {
                    if (enableNotificationListener != null) {
                        enableNotificationListener.onEnableNotificationComplete(this, ERROR_SET_NOTIFCIATION_FAILED);
                    }
                    completeOperation();
                    break;
                }
                BluetoothGattDescriptor descriptor = op.getCharacteristic().getDescriptor(clientConfigUuid);
                if (descriptor == null) {
                    if (enableNotificationListener != null) {
                        enableNotificationListener.onEnableNotificationComplete(this, ERROR_CHARACTERISTIC_NOT_FOUND);
                    }
                    completeOperation();
                    break;
                }
                if (op.isNotify()) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                } else {
                    descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                }
                gatt.writeDescriptor(descriptor);
            }
            break;
        }

    }

    /**
     * Handles a characteristic update.
     * 
     * @param characteristic The modified characteristic.
     */
    final void handleCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        UUID charUuid = characteristic.getUuid();

        if (cardStatusUuid != null && charUuid.compareTo(cardStatusUuid) == 0) {
            onStatusReceived(value[0] & 0xFF);
        } else if (responseUuid != null && charUuid.compareTo(responseUuid) == 0) {
            handleResponse(value);
        } else if (escapeUuid != null && charUuid.compareTo(escapeUuid) == 0) {
            if (isCompletePacket(value))
                completeOperation();
        }
    }

    /**
     * Handles a characteristic read operation status.
     * 
     * @param characteristic The read characteristic.
     * @param status The result of the read operation.
     */
    final void handleReadResult(BluetoothGattCharacteristic characteristic, int status) {
        if (characteristic == null)
            return;

        if (status != BluetoothGatt.GATT_SUCCESS) {
            retry();
            return;
        } else if (!notificationsReady) {
            notifyPending = false;
            enableNotification(true);
            return;
        }
        onReadComplete(characteristic, status);
        completeOperation();
    }

    /**
     * Handles a characteristic write operation status.
     * 
     * @param characteristic The written characteristic.
     * @param status The result of the write operation.
     */
    final void handleWriteResult(BluetoothGattCharacteristic characteristic, int status) {
        if (characteristic == null)
            return;
        synchronized(this) {
            mWritePending = false;
        }

        if (status != BluetoothGatt.GATT_SUCCESS) {
            retry();
        } else {
            processQueue();
        }
    }

    /**
     * Handles a descriptor write operation status.
     * 
     * @param descriptor The written descriptor.
     * @param status The result of the write operation.
     */
    final boolean handleDescriptorWrite(BluetoothGattDescriptor descriptor, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            notifiedCount = 0;
            notificationsReady = false;
        } else {
            byte[] value = descriptor.getValue();
            if (value == null || Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                notifiedCount++;
                notificationsReady = notifiedCount == notifyCharacteristics.size();
                if (notificationsReady) {
                    notifyPending = false;
                }
            }
        }

        onOperationComplete();
        completeOperation();
        return notificationsReady;
    }

    /**
     * Sets the listener object for receiving ATR available events.
     * 
     * @param listener Listener object for receiving ATR available events.
     */
    public void setOnAtrAvailableListener(OnAtrAvailableListener listener) {
        atrListener = listener;
    }

    /**
     * Sets the listener object for receiving authentication complete events.
     * 
     * @param listener Listener object for receiving authentication complete events.
     */
    public void setOnAuthenticationCompleteListener(OnAuthenticationCompleteListener listener) {
        authenticationListener = listener;
    }

    /**
     * Sets the listener object for receiving card power off complete events.
     * 
     * @param listener Listener object for receiving card power off complete events.
     */
    public void setOnCardPowerOffCompleteListener(OnCardPowerOffCompleteListener listener) {
        powerOffListener = listener;
    }

    /**
     * Sets the listener object for receiving card status available events.
     * 
     * @param listener Listener object for receiving card status available events.
     */
    public void setOnCardStatusAvailableListener(OnCardStatusAvailableListener listener) {
        cardStatusAvailableListener = listener;
    }

    /**
     * Sets the listener object for receiving card status change events.
     * 
     * @param listener Listener object for receiving card status change events.
     */
    public void setOnCardStatusChangeListener(OnCardStatusChangeListener listener) {
        cardStatusChangeListener = listener;
    }

    /**
     * Sets the listener object for receiving device information available events.
     * 
     * @param listener Listener object for receiving device information available events.
     */
    public void setOnDeviceInfoAvailableListener(OnDeviceInfoAvailableListener listener) {
        deviceInfoListener = listener;
    }

    /**
     * Sets the listener object for receiving enable notification complete events.
     * 
     * @param listener Listener object for receiving enable notification complete events.
     */
    public void setOnEnableNotificationCompleteListener(OnEnableNotificationCompleteListener listener) {
        enableNotificationListener = listener;
    }


    /**
     * Sets the listener object for receiving escape response available events.
     * 
     * @param listener Listener object for receiving escape response available events.
     */
    public void setOnEscapeResponseAvailableListener(OnEscapeResponseAvailableListener listener) {
        escapeResponseListener = listener;
    }

    /**
     * Sets the listener object for receiving response APDU available events.
     * 
     * @param listener Listener object for receiving response APDU available events.
     */
    public void setOnResponseApduAvailableListener(OnResponseApduAvailableListener listener) {
        responseApduListener = listener;
    }

    /**
     * Powers on the card in the reader's card slot. After the card is powered on,
     * {@link OnAtrAvailableListener#onAtrAvailable(BluetoothReader, byte[], int)} will be called.
     * 
     * @return <code>true</code> if the power on card command is issued
     *         successfully, <code>false</code> otherwise.
     */
    public abstract boolean powerOnCard();

    /**
     * Powers off the card in the reader's card slot. After the card is powered off,
     * {@link OnCardPowerOffCompleteListener#onCardPowerOffComplete(BluetoothReader, int)}
     * will be called.
     * 
     * @return <code>true</code> if the power off card command is issued
     *         successfully, <code>false</code> otherwise.
     */
    public abstract boolean powerOffCard();

    /**
     * Gets the card status. After the card status is received, {@link OnCardStatusAvailableListener#onCardStatusAvailable(BluetoothReader, int, int)}
     * will be called.
     * 
     * @return <code>true</code> if the get card status command is issued
     *         successfully, <code>false</code> otherwise.
     */
    public abstract boolean getCardStatus();

    /**
     * Queries for the reader's specified device information. This may include the System ID, Model
     * Number String, Serial Number String, Firmware Revision String, Hardware Revision String, 
     * Software Revision String, and Manufacturer Name String. After each devicde information is received,
     * {@link OnDeviceInfoAvailableListener#onDeviceInfoAvailable(BluetoothReader, int, Object, int)}
     * will be called.
     * 
     * @param infoId ID of the device information to be queried.
     * Type {@link BluetoothReader} constants in the infoId field to check the reported device information.
     * @return <code>true</code> if the get device information command is issued
     *         successfully, <code>false</code> otherwise.
     */

    public abstract boolean getDeviceInfo(int infoId);

    /**
     * Authenticates the reader.
     * 
     * @param masterKey Master key
     * @return <code>true</code> if the authenticate command is issued
     *         successfully, <code>false</code> otherwise.
     */
    public abstract boolean authenticate(byte[] masterKey);

    /**
     * Starts the BLE connection and waits for the basic characteristic reads to happen. These operations
     * happen automatically.
     * Proceed to Authentication step.
     * 
     * @param enable <code>true</code> to start receiving notifications,
     *            <code>false</code> to stop receiving notifications.
     * @return <code>true</code>, if it already has the access to the
     *         characteristics and it could enable the notifications successfully,
     *         <code>false</code> otherwise.
     */
    public abstract boolean enableNotification(boolean enable);

    /**
     * Transmits APDU to the card through the reader.
     * 
     * @param command APDU command.
     * @return <code>true</code> the transmit APDU command is issued
     *         successfully, <code>false</code> otherwise.
     */
    public abstract boolean transmitApdu(byte[] command);

    /**
     * Sends escape (vendor-specific) command to the reader. After the escape command is received, 
     * {@link OnEscapeResponseAvailableListener#onEscapeResponseAvailable(BluetoothReader, byte[], int)} 
     * will be called.
     * 
     * @param command Vendor-specific command.
     * @return <code>true</code> if the escape command is issued successfully,
     *         <code>false</code> otherwise.
     */
    public abstract boolean transmitEscapeCommand(byte[] command);

    /**
     * Initializes all the required characteristics
     * @param services List of services offered by the current device
     */
    abstract void initCharacteristics(List<BluetoothGattService> services);

    /**
     * Responds to a 'Read' operation result
     * @param characteristic Characteristic that was read
     * @param status Status of the read operation
     */
    abstract void onReadComplete(BluetoothGattCharacteristic characteristic, int status);

    /**
     * Handles the characteristic change. Parses and sends the data to the correct callback.
     * @param message The byte[] that was returned
     */
    abstract void handleResponse(byte[] message);

    /**
     * Responds to status information sent back from the reader.
     * @param value Status information returned from the reader.
     */
    abstract void onStatusReceived(int value);

    /**
     * Responds to the completion of a descriptor write sent to the reader.
     */
    abstract void onOperationComplete();

    /**
     * Check if the response packet is complete.
     * 
     * @param rapdu The response packet to be checked.
     * @return <code>true</code> if the response packet is complete, <code>false</code> otherwise.
     */
    abstract boolean isCompletePacket(byte[] rapdu);

    /**
     * Verifies the checksum of the response.
     * 
     * @param response The response packet to be checked.
     * @param length The length of the response packet.
     * @return <code>true</code> if the checksum is correct, <code>false</code> otherwise.
     */
    abstract boolean verifyResponse(byte[] response, int length);

    /**
     * Get the Device Information type of a given characteristic
     * @param uuid UUID of the characteristic
     * @return The corresponding device information type
     */
    abstract int getInfoTypeForUuid(UUID uuid);

    /**
     * Resets the current state of a reader
     */
    abstract void resetState();

    /**
     * Enqueue an operation to write data to the write characteristic
     * @param message Data to write
     */
    final void enqueueWrite(byte[] message) {
        GattOperation op = new GattOperation(GattOperation.GATT_WRITE, message);
        mBtQueue.add(op);
        processQueue();
    }

    /**
     * Computes the XOR of <code>length</code> bytes of the message starting at
     * <code>offset</code>.
     *
     * @param message
     *            the input byte[] to calculate the checksum
     * @param offset
     *            Initial position
     * @param length
     *            number of bytes to include
     * @return the checksum of the message with size 1 byte
     */
    static byte xorChecksum(byte[] message, int offset, int length) {
        byte checksum = 0;
        for (int i = 0; i < length; i++) {
            checksum ^= message[offset + i];
        }

        return checksum;
    }

    /**
     * Performs AES-CBC encryption with a zero initial vector. The plaintext is
     * zero-padded to a multiple of the block size.
     *
     * @param keyAes
     *            the AES key used for the encryption
     * @param plainText
     *            the plaintext of the data which is expected to be
     *            encrypted
     * @return the cipher of the encryption result
     * @throws GeneralSecurityException
     */
    final byte[] aesEncrypt(byte[] keyAes, byte[] plainText) throws GeneralSecurityException {

        // Zero-pad to a multiple of the block size
        byte[] plainPadText = new byte[((plainText.length + 15) / 16) << 4];
        byte[] cipherText = new byte[plainPadText.length];
        System.arraycopy(plainText, 0, plainPadText, 0, plainText.length);

        SecretKeySpec skeySpec = new SecretKeySpec(keyAes, "AES");

        // CBC_NoPadding AES
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        IvParameterSpec ivSpec = new IvParameterSpec(new byte[16]);

        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
        cipher.doFinal(plainPadText, 0, plainPadText.length, cipherText, 0);

        return cipherText;
    }

    /**
     * Performs AES-CBC decryption with a zero initial vector. There is no padding
     * removal after this operation. The result is always written from the start of
     * the output array.
     *
     * @param keyAes
     *            the AES key used for the decryption
     * @param input
     *            the cipher data to be decrypted
     * @param inputOffset           
     *            the input offset for the decryption
     * @param inputLen
     *            the length of the cipher (bytes number to be decrypted)
     * @param output the decryption result output
     * @param outputOffset
     *            not used
     * @return the length of the output result
     * @throws GeneralSecurityException
     */
    static int aesDecrypt(byte[] keyAes, byte[] input, int inputOffset, int inputLen, byte[] output,
            int outputOffset) throws GeneralSecurityException {
        SecretKeySpec skeySpec = new SecretKeySpec(keyAes, "AES");

        // CBC_NoPadding AES
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        IvParameterSpec ivSpec = new IvParameterSpec(new byte[16]);

        cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);

        return cipher.doFinal(input, inputOffset, inputLen, output, 0);
    }

}
