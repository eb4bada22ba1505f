/*
 * Robolectric tests of the Bluetooth page and ConnectvWandActivity, which lists paired devices and
 * connects to the one tapped; the link is held by the VWand singleton. setUp pairs one named fake
 * device with the default adapter and disconnects the singleton, so each test starts unconnected
 * whatever an earlier one left. connect walks the full path and hands the device list's result
 * back to the Bluetooth page by hand with receiveResult.
 */
package com.myapp.utente.nfcapp01;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VWandTest {

    private BluetoothAdapter adapter;
    private BluetoothDevice wand;

    @Before
    public void setUp() {
        Phone.setUp();
        adapter = BluetoothAdapter.getDefaultAdapter();
        wand = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(wand).setName("vWand");
        // The only bonded device, so the list must show exactly one row: name, newline, address.
        shadowOf(adapter).setBondedDevices(Collections.singleton(wand));
        VWand.getInstance().disconnect();
    }

    /** Drawer, Bluetooth, "connect vWand", the paired device tapped: the button's text after the result. */
    private Button connect(Bluetooth blue) throws Exception {
        Button button = (Button) blue.findViewById(R.id.btnConnect);
        assertEquals(blue.getString(R.string.Bluetooth2), button.getText().toString());
        button.performClick();
        // Peeking leaves the intent queued for Phone.next, and keeps it so the result can be
        // matched to its request.
        Intent started = shadowOf(blue).peekNextStartedActivityForResult().intent;
        ConnectvWandActivity list = Phone.next(blue, ConnectvWandActivity.class).get();
        ListView devices = list.getListView();
        assertEquals(Arrays.asList("vWand\n00:11:22:33:44:55"), Phone.rows(devices));
        devices.performItemClick(null, 0, 0);
        // Connecting runs off the main thread, so the list is polled for up to about three seconds
        // until it finishes.
        for (int i = 0; i < 300 && !list.isFinishing(); i++)
            Thread.sleep(10);
        Phone.idle();
        assertTrue(list.isFinishing());
        shadowOf(blue).receiveResult(started, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        return button;
    }

    private static Bluetooth openFromTheDrawer() throws Exception {
        // Relies on no grid being remembered; otherwise the launcher would forward instead of
        // showing ChooseGrid.
        ChooseGrid grids = (ChooseGrid) Phone.launch().get();
        grids.onNavigationItemSelected(((NavigationView) grids.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_blue));
        return Phone.next(grids, Bluetooth.class).get();
    }

    @Test
    public void connectThenDisconnect() throws Exception {
        Bluetooth blue = openFromTheDrawer();
        Button button = connect(blue);
        // Once connected the button reads Bluetooth3, and pressing it again disconnects.
        assertEquals(blue.getString(R.string.Bluetooth3), button.getText().toString());
        assertTrue(VWand.getInstance().isConnected());

        button.performClick();
        assertEquals(blue.getString(R.string.Bluetooth2), button.getText().toString());
        assertFalse(VWand.getInstance().isConnected());
    }

    @Test
    public void aFailingConnectionIsReported() throws Exception {
        // the host's shared socket fails to connect once closed
        BluetoothSocket socket = wand.createRfcommSocketToServiceRecord(UUID.randomUUID());
        // Any connect on this socket then throws IOException.
        shadowOf(socket).setConnectException(new IOException("out of range"));
        socket.close();
        Bluetooth blue = openFromTheDrawer();
        Button button = connect(blue);
        // The failure is shown as the Bluetooth6 toast, and the button stays on Bluetooth2.
        assertEquals(blue.getString(R.string.Bluetooth6), ShadowToast.getTextOfLatestToast());
        assertEquals(blue.getString(R.string.Bluetooth2), button.getText().toString());
        assertFalse(VWand.getInstance().isConnected());
    }

    @Test
    public void withBluetoothOffTheEnableRequestIsMade() throws Exception {
        shadowOf(adapter).setEnabled(false);
        Bluetooth blue = openFromTheDrawer();
        blue.findViewById(R.id.btnConnect).performClick();
        // With the adapter off, the button asks the system to enable it, and the device list opens
        // only after that request returns RESULT_OK.
        Intent request = shadowOf(blue).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

        // the user turns it on: the paired devices are listed
        shadowOf(adapter).setEnabled(true);
        shadowOf(blue).receiveResult(request, Activity.RESULT_OK, null);
        ConnectvWandActivity list = Phone.next(blue, ConnectvWandActivity.class).get();
        assertEquals(Arrays.asList("vWand\n00:11:22:33:44:55"), Phone.rows(list.getListView()));
    }
}
