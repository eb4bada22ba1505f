/*
 * Drives the reader class in Robolectric with answer frames built by hand. setUp builds a GATT
 * service holding the reader's command and response characteristics, hands it to the reader and
 * sends one APDU, so each test starts with a command waiting for its answer. Tests feed answer
 * frames through handleCharacteristicChanged in chosen slices and read what the listener got. The
 * GATT callback records only the length of each written chunk, so the last test moves the write
 * queue on itself through handleWriteResult and processQueue.
 */
package com.obvario.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ACR1255U-J1 frames as the reader class receives them. */
@RunWith(RobolectricTestRunner.class)
public class FrameRulesTest {

    private Acr1255uj1Reader reader;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic command, response;
    /**
     * Each entry is the listener's pair, the APDU (or null) and the error code, in the order they
     * arrived.
     */
    private final List<Object[]> answers = new ArrayList<>();
    private final List<Integer> written = new ArrayList<>();   // the length of each chunk written

    @Before
    public void setUp() {
        gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AC:12:55:00:00:09")
                .connectGatt(RuntimeEnvironment.getApplication(), false, new BluetoothGattCallback() {
                    @Override
                    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                        written.add(c.getValue().length);   // the reader is told by the test, when it wants
                    }
                });
        BluetoothGattService service = new BluetoothGattService(Acr1255uj1Reader.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        command = new BluetoothGattCharacteristic(Acr1255uj1Reader.COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        service.addCharacteristic(command);
        response = new BluetoothGattCharacteristic(Acr1255uj1Reader.RESPONSE, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        service.addCharacteristic(response);
        reader = new Acr1255uj1Reader(gatt, Collections.singletonList(service));
        reader.setOnResponseApduAvailableListener(new BluetoothReader.OnResponseApduAvailableListener() {
            @Override
            public void onResponseApduAvailable(BluetoothReader r, byte[] apdu, int errorCode) {
                answers.add(new Object[]{apdu, errorCode});
            }
        });
        // This UID command leaves the reader waiting for an answer, which the frame tests then
        // deliver.
        assertTrue(reader.transmitApdu(new byte[]{(byte) 0xFF, (byte) 0xCA, 0, 0, 0}));
    }

    /** A DataBlock answer in a frame: STX, length, payload, XOR of length and payload, ETX. */
    private static byte[] frame(byte[] data) {
        byte[] payload = new CcidCommand(CcidCommand.RDR_TO_PC_DATA_BLOCK, (byte) 0, data).toBytes();
        // Five framing bytes: STX, two length bytes, checksum and ETX.
        byte[] frame = new byte[payload.length + 5];
        frame[0] = 0x02;
        // frame[1] stays 0, so the length is written into one byte only and payloads must stay
        // below 256 bytes.
        frame[2] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 3, payload.length);
        frame[frame.length - 2] = BluetoothReader.xorChecksum(frame, 1, payload.length + 2);
        frame[frame.length - 1] = 0x03;
        return frame;
    }

    private void notifyChunk(byte[] frame, int from, int to) {
        response.setValue(Arrays.copyOfRange(frame, from, to));
        reader.handleCharacteristicChanged(response);
    }

    @Test
    public void aFrameSplitOverSeveral20ByteNotificationsIsPutTogether() {
        byte[] data = new byte[18];
        data[16] = (byte) 0x90;
        data[3] = 0x42;
        byte[] frame = frame(data);
        // 33 minus the five framing bytes leaves a 28-byte payload, the 18 data bytes plus 10 more
        // that CcidCommand adds.
        assertEquals(33, frame.length);
        notifyChunk(frame, 0, 20);
        // After 20 of 33 bytes the frame is incomplete, so nothing reaches the listener yet.
        assertEquals(0, answers.size());
        notifyChunk(frame, 20, 33);
        assertEquals(1, answers.size());
        // The listener gets only the data bytes, without the CCID header or the framing.
        assertArrayEquals(data, (byte[]) answers.get(0)[0]);
        assertEquals(BluetoothReader.ERROR_SUCCESS, answers.get(0)[1]);
    }

    @Test
    public void aFrameWithABadChecksumIsRefused() {
        byte[] frame = frame(new byte[]{(byte) 0x90, 0x00});
        // Flipping the lowest bit of the checksum byte leaves the length, payload and ETX intact,
        // so only the checksum fails.
        frame[frame.length - 2] ^= 0x01;
        notifyChunk(frame, 0, frame.length);
        assertEquals(1, answers.size());
        // On a checksum error the listener gets a null APDU, with the error carried in the code.
        assertNull(answers.get(0)[0]);
        assertEquals(BluetoothReader.ERROR_INVALID_CHECKSUM, answers.get(0)[1]);
    }

    @Test
    public void aLongCommandIsWrittenAChunkAtATimeAndARefusedChunkGoesAgain() {
        byte[] answer = frame(new byte[]{(byte) 0x90, 0x00});
        notifyChunk(answer, 0, answer.length);          // setUp's command is answered: the queue goes on
        written.clear();
        // 16 data bytes plus 10 CCID bytes plus 5 framing bytes make 31, written as 20 then 11.
        assertTrue(reader.transmitApdu(new byte[16]));   // a 31-byte frame: 20 bytes, then 11
        assertTrue(reader.transmitApdu(new byte[5]));    // queued while the first chunk waits for its write callback
        // Only the first chunk has gone: the next one, and the second command, wait for the reader
        // to get a write result.
        assertEquals(Arrays.asList(20), written);

        shadowOf(gatt).setWriteCharacteristicResult(1);  // the platform refuses the second chunk ...
        // Reporting success for the first chunk makes the reader try the second, which the shadow
        // now refuses, so no write callback adds a length.
        reader.handleWriteResult(command, BluetoothGatt.GATT_SUCCESS);
        shadowOf(gatt).setWriteCharacteristicResult(0);
        reader.processQueue();                           // ... which goes at the queue's next turn
        // The refused attempt recorded nothing, so the list shows the first chunk and the retried
        // second one only.
        assertEquals(Arrays.asList(20, 11), written);
    }
}
