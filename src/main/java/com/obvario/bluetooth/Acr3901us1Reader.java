package com.obvario.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

import java.util.List;
import java.util.UUID;

/**
 * ACR3901U-S1 reader.
 * <p>
 * It speaks the frames, the {@link CcidCommand} messages and the authentication of the
 * {@link Acr1255uj1Reader}, with other GATT characteristics: commands are written to one
 * characteristic; the card status (one byte, a <code>CARD_STATUS_*</code> value), the answers to
 * the commands and the answers to the escape commands are notified on three others. The device
 * is bonded first ({@link #startBonding()}); the notifications are enabled once it is bonded, and an
 * authentication asked for before that is sent once they are.
 * <p>
 * The UUIDs were not checked against a device: no reader could be reached.
 */
public class Acr3901us1Reader extends Acr1255uj1Reader {

    static final UUID SERVICE = UUID.fromString("3a3901f0-0000-1000-8000-00805f9b34fb");
    static final UUID COMMAND = UUID.fromString("3a3901f1-0000-1000-8000-00805f9b34fb");
    static final UUID CARD_STATUS = UUID.fromString("3a3901f2-0000-1000-8000-00805f9b34fb");
    static final UUID RESPONSE = UUID.fromString("3a3901f3-0000-1000-8000-00805f9b34fb");
    static final UUID ESCAPE = UUID.fromString("3a3901f4-0000-1000-8000-00805f9b34fb");

    /** Master key of an authentication asked for before the notifications were enabled. */
    private byte[] pendingKey;

    /**
     * Constructor used by {@link BluetoothReaderManager} to tell the reader by its services.
     */
    public Acr3901us1Reader() {
        requiredUuids = new UUID[][]{{SERVICE, COMMAND, CARD_STATUS, RESPONSE, ESCAPE}};
    }

    Acr3901us1Reader(BluetoothGatt gatt, List<BluetoothGattService> gattServices) {
        super(gatt, gattServices);
        requiredUuids = new UUID[][]{{SERVICE, COMMAND, CARD_STATUS, RESPONSE, ESCAPE}};
    }

    @Override
    void initCharacteristics(List<BluetoothGattService> services) {
        super.initCharacteristics(services);
        for (BluetoothGattService service : services) {
            if (service.getUuid().equals(SERVICE)) {
                writeCharacteristic = service.getCharacteristic(COMMAND);
                statusCharacteristic = service.getCharacteristic(CARD_STATUS);
                notifyCharacteristic = service.getCharacteristic(RESPONSE);
                escapeCharacteristic = service.getCharacteristic(ESCAPE);
                cardStatusUuid = CARD_STATUS;
                responseUuid = RESPONSE;
                escapeUuid = ESCAPE;
                notifyCharacteristics.add(statusCharacteristic);
                notifyCharacteristics.add(notifyCharacteristic);
                notifyCharacteristics.add(escapeCharacteristic);
            }
        }
    }

    /**
     * Bonds the reader. The caller enables the notifications once
     * {@link BluetoothDevice#ACTION_BOND_STATE_CHANGED} reports it bonded; a reader bonded already
     * has them enabled here.
     *
     * @return <code>true</code> if the bonding was started or the reader is bonded
     */
    public boolean startBonding() {
        if (gatt == null)
            return false;
        BluetoothDevice device = gatt.getDevice();
        if (device.getBondState() == BluetoothDevice.BOND_BONDED)
            return enableNotification(true);
        return device.createBond();
    }

    @Override
    public boolean authenticate(byte[] masterKey) {
        if (masterKey == null || masterKey.length != 16 || gatt == null)
            return false;
        if (!notificationsReady) {
            pendingKey = masterKey.clone();
            return true;
        }
        return super.authenticate(masterKey);
    }

    @Override
    void onOperationComplete() {
        super.onOperationComplete();
        if (notificationsReady && pendingKey != null) {
            byte[] key = pendingKey;
            pendingKey = null;
            super.authenticate(key);
        }
    }
}
