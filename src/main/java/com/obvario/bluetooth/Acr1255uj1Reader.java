package com.obvario.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * ACR1255U-J1 reader.
 * <p>
 * GATT: one service with a command characteristic (written) and a response characteristic
 * (notified). Every message is a {@link CcidCommand} carried in a frame
 * <code>STX, length (2 bytes, big-endian), payload, checksum, ETX</code>, where the checksum is the
 * XOR of the length and payload bytes. Frames are written in 20-byte chunks and answered in 20-byte
 * notifications. The payload is encrypted with the session key (AES-CBC, zero IV, zero-padded) once
 * the reader is authenticated. Authentication is mutual, with two Escape messages and the 16-byte
 * master key K: the reader sends E(K, randomB); the host answers E(K, randomA || randomB); the
 * reader checks randomB and sends E(K, randomA); the session key is the first 8 bytes of randomA
 * followed by the first 8 bytes of randomB. A failed answer carries the error code of
 * {@link BluetoothReader} in bError. Card insertion and removal come as NotifySlotChange messages.
 * <p>
 * The UUIDs and the frame layout were not checked against a device: no reader could be reached.
 */
public class Acr1255uj1Reader extends BluetoothReader {

    static final UUID SERVICE = UUID.fromString("3a1255f0-0000-1000-8000-00805f9b34fb");
    static final UUID COMMAND = UUID.fromString("3a1255f1-0000-1000-8000-00805f9b34fb");
    static final UUID RESPONSE = UUID.fromString("3a1255f2-0000-1000-8000-00805f9b34fb");

    static final byte STX = 0x02;
    static final byte ETX = 0x03;
    /** Escape messages of the authentication (request, answer with E1 instead of E0). */
    static final byte[] AUTH_1 = {(byte) 0xE0, 0x00, 0x00, 0x45, 0x00};
    static final byte[] AUTH_2 = {(byte) 0xE0, 0x00, 0x00, 0x46, 0x00};

    private List<BluetoothGattService> services;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final SecureRandom random = new SecureRandom();
    private boolean authenticated;
    private int seq;

    /**
     * Constructor used by {@link BluetoothReaderManager} to tell the reader by its services.
     */
    public Acr1255uj1Reader() {
        requiredUuids = new UUID[][]{{SERVICE, COMMAND, RESPONSE}};
    }

    Acr1255uj1Reader(BluetoothGatt gatt, List<BluetoothGattService> gattServices) {
        super(gatt, gattServices);
        requiredUuids = new UUID[][]{{SERVICE, COMMAND, RESPONSE}};
    }

    @Override
    void initCharacteristics(List<BluetoothGattService> services) {
        this.services = services;
        for (BluetoothGattService service : services) {
            if (service.getUuid().equals(SERVICE)) {
                writeCharacteristic = service.getCharacteristic(COMMAND);
                notifyCharacteristic = service.getCharacteristic(RESPONSE);
                // every answer completes the pending write through the escape route
                escapeUuid = RESPONSE;
                notifyCharacteristics.add(notifyCharacteristic);
            }
        }
    }

    @Override
    public boolean enableNotification(boolean enable) {
        if (gatt == null || notifyCharacteristics.isEmpty())
            return false;
        notifiedCount = 0;
        notifyPending = true;
        for (BluetoothGattCharacteristic characteristic : notifyCharacteristics)
            mBtQueue.add(new GattOperation(GattOperation.GATT_ENABLE_NOTIFY, characteristic, enable));
        processQueue();
        return true;
    }

    @Override
    void onOperationComplete() {
        if (notificationsReady && enableNotificationListener != null)
            enableNotificationListener.onEnableNotificationComplete(this, ERROR_SUCCESS);
    }

    @Override
    public boolean authenticate(byte[] masterKey) {
        if (masterKey == null || masterKey.length != 16)
            return false;
        resetState();
        System.arraycopy(masterKey, 0, this.masterKey, 0, 16);
        return send(CcidCommand.PC_TO_RDR_ESCAPE, AUTH_1);
    }

    @Override
    public boolean transmitApdu(byte[] command) {
        return send(CcidCommand.PC_TO_RDR_XFR_BLOCK, command);
    }

    @Override
    public boolean transmitEscapeCommand(byte[] command) {
        return send(CcidCommand.PC_TO_RDR_ESCAPE, command);
    }

    @Override
    public boolean powerOnCard() {
        return send(CcidCommand.PC_TO_RDR_ICC_POWER_ON, null);
    }

    @Override
    public boolean powerOffCard() {
        return send(CcidCommand.PC_TO_RDR_ICC_POWER_OFF, null);
    }

    @Override
    public boolean getCardStatus() {
        return send(CcidCommand.PC_TO_RDR_GET_SLOT_STATUS, null);
    }

    @Override
    public boolean getDeviceInfo(int infoId) {
        if (gatt == null || services == null)
            return false;
        for (BluetoothGattService service : services) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if (getInfoTypeForUuid(characteristic.getUuid()) == infoId) {
                    mBtQueue.add(new GattOperation(GattOperation.GATT_READ, characteristic));
                    processQueue();
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    int getInfoTypeForUuid(UUID uuid) {
        int type = (int) (uuid.getMostSignificantBits() >>> 32);
        return type >= DEVICE_INFO_SYSTEM_ID && type <= DEVICE_INFO_MANUFACTURER_NAME_STRING
                && uuid.getLeastSignificantBits() == 0x800000805F9B34FBL ? type : 0;
    }

    @Override
    void onReadComplete(BluetoothGattCharacteristic characteristic, int status) {
        if (deviceInfoListener == null)
            return;
        int infoId = getInfoTypeForUuid(characteristic.getUuid());
        byte[] value = characteristic.getValue();
        Object info = infoId == DEVICE_INFO_SYSTEM_ID || value == null ? value : new String(value);
        deviceInfoListener.onDeviceInfoAvailable(this, infoId, info,
                status == BluetoothGatt.GATT_SUCCESS ? ERROR_SUCCESS : ERROR_READ_CHARACTERISTIC_FAILED);
    }

    @Override
    void onStatusReceived(int value) {
        if (cardStatusChangeListener != null)
            cardStatusChangeListener.onCardStatusChange(this, value);
    }

    @Override
    void resetState() {
        synchronized (received) {
            received.reset();
        }
        mCcidQueue.clear();
        authenticated = false;
        Arrays.fill(sessionKey, (byte) 0);
    }

    /**
     * Frames a message, encrypted once authenticated, and queues it for writing.
     */
    boolean send(byte type, byte[] data) {
        if (gatt == null || writeCharacteristic == null)
            return false;
        CcidCommand command = new CcidCommand(type, (byte) seq++, data);
        byte[] payload = command.toBytes();
        try {
            if (authenticated)
                payload = aesEncrypt(sessionKey, payload);
        } catch (GeneralSecurityException e) {
            return false;
        }
        byte[] frame = new byte[payload.length + 5];
        frame[0] = STX;
        frame[1] = (byte) (payload.length >> 8);
        frame[2] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 3, payload.length);
        frame[frame.length - 2] = xorChecksum(frame, 1, payload.length + 2);
        frame[frame.length - 1] = ETX;
        mCcidQueue.add(command);
        enqueueWrite(frame);
        return true;
    }

    /**
     * Puts the notified chunks together; handles a whole frame.
     *
     * @return <code>true</code> if the frame answered the pending command, so that the next write goes out
     */
    @Override
    boolean isCompletePacket(byte[] rapdu) {
        byte[] frame;
        int length;
        synchronized (received) {
            received.write(rapdu, 0, rapdu.length);
            frame = received.toByteArray();
            if (frame.length > 0 && frame[0] != STX)
                received.reset();
            if (frame.length < 3 || frame[0] != STX)
                return false;
            length = ((frame[1] & 0xFF) << 8 | frame[2] & 0xFF) + 5;
            if (frame.length < length)
                return false;
            received.reset();
        }
        if (!verifyResponse(frame, length))
            return answer(null, ERROR_INVALID_CHECKSUM);
        return handlePayload(Arrays.copyOfRange(frame, 3, length - 2));
    }

    @Override
    boolean verifyResponse(byte[] response, int length) {
        return length >= 5 && response.length >= length && response[0] == STX && response[length - 1] == ETX
                && xorChecksum(response, 1, length - 3) == response[length - 2];
    }

    /**
     * A chunk notified on the response characteristic (a reader that answers there and not on the
     * escape characteristic): once its frame is whole and answers the pending command, the write of
     * that command is done and the next one goes out.
     */
    @Override
    void handleResponse(byte[] message) {
        if (isCompletePacket(message))
            completeOperation();
    }

    /**
     * Handles the payload of a frame: decrypts it, and hands the message to its listener.
     *
     * @return <code>true</code> if it answered a command (a NotifySlotChange does not)
     */
    private boolean handlePayload(byte[] message) {
        CcidCommand answer;
        try {
            if (authenticated && message.length % 16 == 0)
                message = decrypt(sessionKey, message);
            answer = CcidCommand.parse(message);
        } catch (GeneralSecurityException e) {
            answer = null;
        }
        if (answer == null)
            return answer(null, ERROR_INVALID_DATA_LENGTH);
        if (answer.type == CcidCommand.RDR_TO_PC_NOTIFY_SLOT_CHANGE) {
            onStatusReceived((answer.status & 0x01) != 0 ? CARD_STATUS_PRESENT : CARD_STATUS_ABSENT);
            return false;
        }
        return answer(answer, answer.failed() ? (answer.error == 0 ? ERROR_UNDEFINED : answer.error) : ERROR_SUCCESS);
    }

    /**
     * Gives the answer (or the error) to the listener of the oldest pending command.
     *
     * @return <code>true</code> if a command was pending
     */
    private boolean answer(CcidCommand answer, int error) {
        CcidCommand pending = mCcidQueue.poll();
        if (pending == null)
            return false;
        byte[] data = answer == null ? null : answer.data;
        switch (pending.type) {
            case CcidCommand.PC_TO_RDR_XFR_BLOCK:
                if (responseApduListener != null)
                    responseApduListener.onResponseApduAvailable(this, data, error);
                break;
            case CcidCommand.PC_TO_RDR_ICC_POWER_ON:
                if (atrListener != null)
                    atrListener.onAtrAvailable(this, data, error);
                break;
            case CcidCommand.PC_TO_RDR_ICC_POWER_OFF:
                if (powerOffListener != null)
                    powerOffListener.onCardPowerOffComplete(this, error);
                break;
            case CcidCommand.PC_TO_RDR_GET_SLOT_STATUS:
                if (cardStatusAvailableListener != null)
                    cardStatusAvailableListener.onCardStatusAvailable(this, cardStatus(answer), error);
                break;
            default:
                boolean first = Arrays.equals(pending.data, AUTH_1);
                if (first || pending.data.length == 37 && Arrays.equals(Arrays.copyOf(pending.data, 5), AUTH_2)) {
                    authenticationStep(first, data, error);
                } else if (escapeResponseListener != null) {
                    escapeResponseListener.onEscapeResponseAvailable(this, data, error);
                }
        }
        return true;
    }

    private static int cardStatus(CcidCommand answer) {
        if (answer == null)
            return CARD_STATUS_UNKNOWN;
        switch (answer.status & 0x03) {
            case 0:
                return CARD_STATUS_POWERED;
            case 1:
                return CARD_STATUS_PRESENT;
            case 2:
                return CARD_STATUS_ABSENT;
            default:
                return CARD_STATUS_UNKNOWN;
        }
    }

    /**
     * The two answers of the mutual authentication.
     */
    private void authenticationStep(boolean first, byte[] data, int error) {
        try {
            if (error != ERROR_SUCCESS || data == null || data.length != 21)
                throw new GeneralSecurityException("authentication answer");
            byte[] cipher = Arrays.copyOfRange(data, 5, 21);
            if (first) {
                randomB = decrypt(masterKey, cipher);
                random.nextBytes(randomA);
                byte[] both = new byte[32];
                System.arraycopy(randomA, 0, both, 0, 16);
                System.arraycopy(randomB, 0, both, 16, 16);
                byte[] request = Arrays.copyOf(AUTH_2, 37);
                System.arraycopy(aesEncrypt(masterKey, both), 0, request, 5, 32);
                send(CcidCommand.PC_TO_RDR_ESCAPE, request);
                return;
            }
            if (!Arrays.equals(decrypt(masterKey, cipher), randomA))
                throw new GeneralSecurityException("the reader does not hold the master key");
            System.arraycopy(randomA, 0, sessionKey, 0, 8);
            System.arraycopy(randomB, 0, sessionKey, 8, 8);
            authenticated = true;
            if (authenticationListener != null)
                authenticationListener.onAuthenticationComplete(this, ERROR_SUCCESS);
        } catch (GeneralSecurityException e) {
            if (authenticationListener != null)
                authenticationListener.onAuthenticationComplete(this, ERROR_AUTHENTICATION_FAILED);
        }
    }

    private static byte[] decrypt(byte[] key, byte[] cipher) throws GeneralSecurityException {
        byte[] plain = new byte[cipher.length];
        aesDecrypt(key, cipher, 0, cipher.length, plain, 0);
        return plain;
    }
}
