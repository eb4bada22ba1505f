/*
 * STAND-IN for an ACR1255U-J1 or ACR3901U-S1 Bluetooth LE card reader, a device that can't be had
 * here. It plays the reader through Robolectric's Bluetooth shadows, in the protocol that
 * com.obvario.bluetooth.Acr1255uj1Reader and Acr3901us1Reader describe: it is found by the LE scan under its name and
 * address, answers the GATT connection and the service discovery, puts together the frames that
 * the app writes and checks their checksum, holds its own master key and does the mutual
 * authentication, answers escape commands (auto polling on and off) and the APDUs of a card that
 * can be placed and removed, and notifies the card's coming and going while polling is on.
 * Every answer is computed from the command it gets. As on a phone, its GATT callbacks reach the
 * app from a thread of its own, not from the main thread. The ACR3901U-S1 is bonded first: the
 * stand-in plays the phone's part there too, with the ACTION_BOND_STATE_CHANGED broadcasts.
 */
package acrreader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static org.robolectric.Shadows.shadowOf;

public class AcrReader {

    /** Master key of a reader as it comes: the bytes of "ACR1255U-J1 Auth". */
    public static final byte[] DEFAULT_MASTER_KEY = "ACR1255U-J1 Auth".getBytes(StandardCharsets.US_ASCII);

    /** The ACR3901U-S1's characteristics: commands, card status, answers, escape answers. */
    static final UUID[] ACR3901 = uuids("3a3901f", 5);
    /** The ACR1255U-J1's characteristics: commands, answers and card changes. */
    static final UUID[] ACR1255 = uuids("3a1255f", 3);
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final UUID DEVICE_INFO = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    static final UUID MODEL_NUMBER = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");

    private static final byte STX = 0x02, ETX = 0x03;
    private static final int ERROR_INVALID_CHECKSUM = 1, ERROR_UNKNOWN_COMMAND_ID = 4, ERROR_CARD_OPERATION = 5,
            ERROR_AUTHENTICATION_REQUIRED = 6, ERROR_AUTHENTICATION_FAILED = 8;

    public final String name;
    public final String address;
    private final boolean acr3901;
    private final ExecutorService thread = Executors.newSingleThreadExecutor();
    private final AtomicInteger pending = new AtomicInteger();
    private final SecureRandom random = new SecureRandom();
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final byte[] masterKey;

    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic status, response, escape;
    private boolean bonded;
    private final ByteArrayOutputStream in = new ByteArrayOutputStream();
    private byte[] randomB;
    private byte[] session;
    private boolean polling;
    private boolean present;
    private byte[] uid;
    private byte[] memory;

    /** An ACR1255U-J1 or (acr3901) an ACR3901U-S1 with the given master key, ready to be found by a scan. */
    public AcrReader(boolean acr3901, byte[] masterKey) {
        this.acr3901 = acr3901;
        this.masterKey = masterKey.clone();
        name = acr3901 ? "ACR3901U-S1" : "ACR1255U-J1";
        address = acr3901 ? "AC:39:01:00:00:01" : "AC:12:55:00:00:01";
        adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        // createBond() bonds at once; the broadcasts that a phone sends come from bond()
        shadowOf(device).setCreatedBond(acr3901);
    }

    private static UUID[] uuids(String prefix, int count) {
        UUID[] uuids = new UUID[count];
        for (int i = 0; i < count; i++)
            uuids[i] = UUID.fromString(prefix + i + "-0000-1000-8000-00805f9b34fb");
        return uuids;
    }

    /** Answers the scans that are running, as an advertising reader does. */
    public void advertise() {
        for (final BluetoothAdapter.LeScanCallback scan : shadowOf(adapter).getLeScanCallbacks())
            run(() -> scan.onLeScan(device, -60, new byte[0]));
    }

    /** Puts a card on the reader: its UID, and an NDEF text record in its pages from page 4 (a blank card: null). */
    public void placeCard(byte[] uid, String text) {
        byte[] t = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[7 + t.length];
        record[0] = (byte) 0xD1;   // MB, ME, SR, well-known
        record[1] = 1;
        record[2] = (byte) (3 + t.length);
        record[3] = 'T';
        record[4] = 2;
        record[5] = 'e';
        record[6] = 'n';
        System.arraycopy(t, 0, record, 7, t.length);
        byte[] mem = new byte[16 + ((record.length + 3 + 15) / 16 + 1) * 16];
        System.arraycopy(uid, 0, mem, 0, Math.min(uid.length, 8));
        mem[12] = (byte) 0xE1;     // capability container
        mem[13] = 0x10;
        mem[14] = (byte) ((mem.length - 16) / 8);
        mem[16] = 0x03;            // NDEF message TLV
        mem[17] = (byte) record.length;
        System.arraycopy(record, 0, mem, 18, record.length);
        mem[18 + record.length] = (byte) 0xFE;  // terminator TLV
        if (text == null)
            Arrays.fill(mem, 16, mem.length, (byte) 0);
        run(() -> {
            this.uid = uid.clone();
            this.memory = mem;
            present = true;
            if (polling)
                notifySlot();
        });
    }

    public void removeCard() {
        run(() -> {
            present = false;
            if (polling)
                notifySlot();
        });
    }

    public boolean isPolling() {
        return polling;
    }

    /**
     * For tests on the main thread: lets this reader's thread and the main looper run until
     * neither has anything left to do. The main looper only runs while this reader is quiet.
     */
    public void settle() throws InterruptedException {
        for (int i = 0; i < 2000; i++) {
            while (pending.get() > 0)
                Thread.sleep(2);
            if (shadowOf(Looper.getMainLooper()).isIdle())
                return;
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void run(Runnable task) {
        pending.incrementAndGet();
        thread.execute(() -> {
            try {
                task.run();
            } finally {
                pending.decrementAndGet();
            }
        });
    }

    /** The app's connectGatt: the reader offers its services and reports the connection. */
    private void connected(BluetoothGatt gatt) {
        this.gatt = gatt;
        UUID[] uuids = acr3901 ? ACR3901 : ACR1255;
        BluetoothGattService service = new BluetoothGattService(uuids[0], BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(uuids[1],
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        response = notifying(service, uuids[acr3901 ? 3 : 2]);
        status = acr3901 ? notifying(service, uuids[2]) : response;
        escape = acr3901 ? notifying(service, uuids[4]) : response;
        BluetoothGattService info = new BluetoothGattService(DEVICE_INFO, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic model = new BluetoothGattCharacteristic(MODEL_NUMBER,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        model.setValue(name);
        info.addCharacteristic(model);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).addDiscoverableService(info);
        app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new HandOn());
        run(() -> shadowOf(gatt).notifyConnection(address));
    }

    private BluetoothGattCharacteristic notifying(BluetoothGattService service, UUID uuid) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(c);
        shadowOf(gatt).allowCharacteristicNotification(c);
        return c;
    }

    /** The phone's part once the app asked for the bond: BONDING, then BONDED, each broadcast. */
    private void bond() {
        if (!acr3901 || bonded || device.getBondState() != BluetoothDevice.BOND_BONDED)
            return;
        bonded = true;
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            bondState(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);
            main.post(() -> bondState(BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING));
        });
    }

    private void bondState(int state, int previous) {
        shadowOf(device).setBondState(state);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous));
    }

    /** Sits between the host's GATT and the app: hands every callback on from the reader's thread. */
    private class HandOn extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            run(() -> {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    session = null;
                    polling = false;
                }
                app.onConnectionStateChange(g, status, newState);
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            run(() -> {
                app.onServicesDiscovered(g, status);
                bond();
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            run(() -> app.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            run(() -> app.onCharacteristicRead(g, c, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] chunk = c.getValue().clone();
            run(() -> {
                app.onCharacteristicWrite(g, c, status);
                received(chunk);
            });
        }
    }

    /** A chunk written by the app; a whole frame is handled. */
    private void received(byte[] chunk) {
        in.write(chunk, 0, chunk.length);
        byte[] frame = in.toByteArray();
        if (frame[0] != STX) {
            in.reset();
            return;
        }
        if (frame.length < 3)
            return;
        int length = ((frame[1] & 0xFF) << 8 | (frame[2] & 0xFF)) + 5;
        if (frame.length < length)
            return;
        in.reset();
        byte checksum = 0;
        for (int i = 1; i < length - 2; i++)
            checksum ^= frame[i];
        if (checksum != frame[length - 2] || frame[length - 1] != ETX) {
            answer((byte) 0x81, (byte) 0, 0x40 | slot(), ERROR_INVALID_CHECKSUM, new byte[0]);
            return;
        }
        byte[] message = Arrays.copyOfRange(frame, 3, length - 2);
        try {
            if (session != null)
                message = aes(Cipher.DECRYPT_MODE, session, message);
        } catch (GeneralSecurityException e) {
            answer((byte) 0x81, (byte) 0, 0x40 | slot(), ERROR_INVALID_CHECKSUM, new byte[0]);
            return;
        }
        int dataLength = (message[1] & 0xFF) | (message[2] & 0xFF) << 8 | (message[3] & 0xFF) << 16;
        command(message[0], message[6], Arrays.copyOfRange(message, 10, 10 + dataLength));
    }

    /** bmICCStatus: 1 a card is present (not powered), 2 no card. */
    private int slot() {
        return present ? 1 : 2;
    }

    private void command(byte type, byte seq, byte[] data) {
        try {
            if (type == 0x6B && data.length == 5 && data[0] == (byte) 0xE0 && data[3] == 0x45) {
                session = null;
                randomB = new byte[16];
                random.nextBytes(randomB);
                escapeAnswer(seq, data, aes(Cipher.ENCRYPT_MODE, masterKey, randomB));
            } else if (type == 0x6B && data.length == 37 && data[0] == (byte) 0xE0 && data[3] == 0x46) {
                byte[] plain = aes(Cipher.DECRYPT_MODE, masterKey, Arrays.copyOfRange(data, 5, 37));
                if (randomB == null || !Arrays.equals(Arrays.copyOfRange(plain, 16, 32), randomB)) {
                    answer((byte) 0x83, seq, 0x40 | slot(), ERROR_AUTHENTICATION_FAILED, new byte[0]);
                    return;
                }
                byte[] randomA = Arrays.copyOf(plain, 16);
                escapeAnswer(seq, Arrays.copyOf(data, 5), aes(Cipher.ENCRYPT_MODE, masterKey, randomA));
                session = new byte[16];
                System.arraycopy(randomA, 0, session, 0, 8);
                System.arraycopy(randomB, 0, session, 8, 8);
            } else if (session == null) {
                answer((byte) 0x81, seq, 0x40 | slot(), ERROR_AUTHENTICATION_REQUIRED, new byte[0]);
            } else if (type == 0x6B && data.length == 5 && data[0] == (byte) 0xE0 && data[3] == 0x40) {
                polling = data[4] == 1;
                escapeAnswer(seq, data, new byte[0]);
                if (polling && present)
                    notifySlot();
            } else if (type == 0x6F) {
                answer((byte) 0x80, seq, present ? 0 : 2, 0, apdu(data));
            } else if (type == 0x62 && present) {
                answer((byte) 0x80, seq, 0, 0, new byte[]{0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01});
            } else if (type == 0x63 || type == 0x65) {
                answer((byte) 0x81, seq, slot(), 0, new byte[0]);
            } else {
                answer(type == 0x6B ? (byte) 0x83 : (byte) 0x81, seq, 0x40 | slot(),
                        type == 0x62 ? ERROR_CARD_OPERATION : ERROR_UNKNOWN_COMMAND_ID, new byte[0]);
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** UID (FF CA 00 00 00) and 16-byte reads (FF B0 00 pp 10) of the card; 63 00 for the rest. */
    private byte[] apdu(byte[] apdu) {
        byte[] data = null;
        if (present && Arrays.equals(apdu, new byte[]{(byte) 0xFF, (byte) 0xCA, 0, 0, 0})) {
            data = uid;
        } else if (present && apdu.length == 5 && apdu[0] == (byte) 0xFF && apdu[1] == (byte) 0xB0 && apdu[2] == 0
                && apdu[4] == 0x10 && (apdu[3] & 0xFF) * 4 + 16 <= memory.length) {
            data = Arrays.copyOfRange(memory, (apdu[3] & 0xFF) * 4, (apdu[3] & 0xFF) * 4 + 16);
        }
        if (data == null)
            return new byte[]{0x63, 0x00};
        byte[] out = Arrays.copyOf(data, data.length + 2);
        out[data.length] = (byte) 0x90;
        return out;
    }

    private void escapeAnswer(byte seq, byte[] request, byte[] more) {
        byte[] data = Arrays.copyOf(request, 5 + more.length);
        data[0] = (byte) 0xE1;
        System.arraycopy(more, 0, data, 5, more.length);
        answer((byte) 0x83, seq, slot(), 0, data);
    }

    private void notifySlot() {
        if (acr3901)
            notify(status, new byte[]{(byte) (present ? 2 : 1)});
        else
            send(new byte[]{0x50, (byte) (present ? 0x03 : 0x02)});
    }

    private void answer(byte type, byte seq, int status, int error, byte[] data) {
        byte[] message = new byte[10 + data.length];
        message[0] = type;
        message[1] = (byte) data.length;
        message[2] = (byte) (data.length >> 8);
        message[6] = seq;
        message[7] = (byte) status;
        message[8] = (byte) error;
        System.arraycopy(data, 0, message, 10, data.length);
        send(message);
    }

    /** Frames a message (encrypted once authenticated) and notifies it in 20-byte chunks. */
    private void send(byte[] message) {
        BluetoothGattCharacteristic to = message[0] == (byte) 0x83 ? escape : response;
        try {
            if (session != null)
                message = aes(Cipher.ENCRYPT_MODE, session, Arrays.copyOf(message, (message.length + 15) / 16 * 16));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        byte[] frame = new byte[message.length + 5];
        frame[0] = STX;
        frame[1] = (byte) (message.length >> 8);
        frame[2] = (byte) message.length;
        System.arraycopy(message, 0, frame, 3, message.length);
        for (int i = 1; i < frame.length - 2; i++)
            frame[frame.length - 2] ^= frame[i];
        frame[frame.length - 1] = ETX;
        for (int off = 0; off < frame.length; off += 20)
            notify(to, Arrays.copyOfRange(frame, off, Math.min(frame.length, off + 20)));
    }

    private void notify(BluetoothGattCharacteristic c, byte[] value) {
        run(() -> {
            c.setValue(value);
            app.onCharacteristicChanged(gatt, c);
        });
    }

    private static byte[] aes(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return cipher.doFinal(data);
    }
}
