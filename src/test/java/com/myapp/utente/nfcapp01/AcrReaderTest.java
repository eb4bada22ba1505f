/*
 * Robolectric tests that drive the Bluetooth reader screen against the simulated AcrReader, from
 * the launcher to card reads, access control and disconnect. The open helper creates a grid named
 * "Shelf", goes through the Bluetooth page and the scan list, and taps the advertised reader. Each
 * test then places or removes cards and calls settle() before it checks the screen texts, the list
 * rows and the database. setUp resets the phone, opens a DbManager on the same application the
 * activities use, and turns off the first-start flag.
 */
package com.myapp.utente.nfcapp01;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.database.Cursor;
import android.support.design.widget.NavigationView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import acrreader.AcrReader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AcrReaderTest {

    /**
     * Seven bytes. Rows are expected to begin with them in lowercase hex, "04a15b127f6180", and
     * the access control test saves that same string so this card counts as known.
     */
    private static final byte[] UID = {0x04, (byte) 0xA1, 0x5B, 0x12, 0x7F, 0x61, (byte) 0x80};

    private Context app;
    /**
     * Reads the same database the reader screen writes to, so saved cards and signatures can be
     * checked through it.
     */
    private DbManager db;

    @Before
    public void setUp() {
        Phone.setUp();
        app = RuntimeEnvironment.getApplication();
        db = new DbManager(app);
        // With firstTime false the launch shows the grid list rather than the first-start
        // tutorial, which the navigation in open relies on.
        app.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit().putBoolean("firstTime", false).commit();
    }

    /** Grid page "Shelf", Bluetooth, "connect ACR", the reader found by the scan tapped. */
    private ReaderActivity open(AcrReader reader) throws Exception {
        // Launcher, then a new grid named "Shelf", its page, the drawer's Bluetooth item, the
        // connect button and the scan list, each reached with Phone.next.
        Activity grids = Phone.launch().get();
        ((TextView) grids.findViewById(R.id.nameGrid)).setText("Shelf");
        // Creating the grid makes "Shelf" the current grid; later checks look up saved cards by
        // this name.
        grids.findViewById(R.id.newGrid).performClick();
        GridMainPage grid = Phone.next(grids, GridMainPage.class).get();
        grid.onNavigationItemSelected(((NavigationView) grid.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_blue));
        Bluetooth blue = Phone.next(grid, Bluetooth.class).get();
        blue.findViewById(R.id.btnConnectACR).performClick();
        ConnectAcrActivity scan = Phone.next(blue, ConnectAcrActivity.class).get();
        // The reader advertises only once the scan screen exists; settle() lets the scan result
        // arrive, after which the list must hold exactly one row, "name\naddress".
        reader.advertise();
        reader.settle();
        ListView found = scan.getListView();
        assertEquals(Arrays.asList(reader.name + "\n" + reader.address), Phone.rows(found));
        found.performItemClick(null, 0, 0);
        ReaderActivity activity = Phone.next(scan, ReaderActivity.class).get();
        // The grid name is carried through every screen to the reader screen.
        assertEquals("Shelf", activity.nomeGrid);
        // Lets the connection and authentication run to their end, so callers can check the reader
        // state at once.
        reader.settle();
        return activity;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static List<String> rows(Activity a) {
        return Phone.rows((ListView) a.findViewById(R.id.listviewAcr));
    }

    @Test
    public void aCardPutOnTheReaderIsSavedIntoTheGrid() throws Exception {
        // For the reader that needs no bonding, the expected state text is a leading space
        // followed by the connected string.
        readACard(new AcrReader(false, AcrReader.DEFAULT_MASTER_KEY), " " + RuntimeEnvironment.getApplication().getString(R.string.connected));
    }

    @Test
    public void anAcr3901IsBondedFirstThenReadsLikeTheAcr1255() throws Exception {
        AcrReader reader = new AcrReader(true, AcrReader.DEFAULT_MASTER_KEY);
        readACard(reader, "BOND BONDED");
        // the last escape answer (auto polling off) comes encrypted on the escape characteristic:
        // 16 bytes in a 21-byte frame, whose second notification holds ETX alone
        BluetoothGatt gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(reader.address)).getBluetoothGatts().get(0);
        BluetoothGattCharacteristic escape = gatt.getService(UUID.fromString("3a3901f0-0000-1000-8000-00805f9b34fb"))
                .getCharacteristic(UUID.fromString("3a3901f4-0000-1000-8000-00805f9b34fb"));
        assertArrayEquals(new byte[]{0x03}, escape.getValue());
    }

    /**
     * One full cycle: connect, read a card with text, remove it, read a blank card, remove it,
     * then disconnect with the connect button.
     */
    private void readACard(AcrReader reader, String readerState) throws Exception {
        ReaderActivity activity = open(reader);
        assertEquals(readerState, text(activity, R.id.textView_ReaderState));
        assertEquals(app.getString(R.string.authentication_success), text(activity, R.id.textView_Authentication));
        // Polling starts only after a successful authentication; the wrong-key test checks that it
        // stays off.
        assertTrue(reader.isPolling());

        reader.placeCard(UID, "Room 12 east");
        reader.settle();
        List<String> rows = rows(activity);
        assertEquals(1, rows.size());
        // The row's text is the failure message; the row must begin with the UID in hex and a
        // newline.
        assertTrue(rows.get(0), rows.get(0).startsWith("04a15b127f6180\n"));
        Cursor tag = db.isGridQuery("Shelf");
        tag.moveToFirst();
        // Only the end of Content is checked, so the stored value may hold more before the card's
        // text.
        assertTrue(tag.getString(tag.getColumnIndex("Content")).endsWith("Room 12 east"));
        // card_status2 is shown while a card lies on the reader and card_status1 once it is
        // removed.
        assertEquals(app.getString(R.string.card_status2), text(activity, R.id.textView_IccState));
        reader.removeCard();
        reader.settle();
        assertEquals(app.getString(R.string.card_status1), text(activity, R.id.textView_IccState));

        // a blank card: its first page is the zero padding, so it holds no text
        reader.placeCard(new byte[]{1, 2, 3, 4, 5, 6, 7}, null);
        reader.settle();
        // The blank card adds a second row; the first row stays.
        assertEquals(2, rows(activity).size());
        assertTrue(rows(activity).get(1), rows(activity).get(1).startsWith("01020304050607\n"));
        reader.removeCard();
        reader.settle();

        // While connected, the button disconnects: polling stops and the label goes back to the
        // connect text.
        activity.findViewById(R.id.button_connect).performClick();
        reader.settle();
        assertFalse(reader.isPolling());
        assertEquals(app.getString(R.string.connect), text(activity, R.id.button_connect));
    }

    @Test
    public void aWrongMasterKeyFailsTheAuthentication() throws Exception {
        // A 16-character key that differs from the default one, so authentication fails and
        // polling never starts.
        AcrReader reader = new AcrReader(false, "another master k".getBytes(StandardCharsets.US_ASCII));
        ReaderActivity activity = open(reader);
        assertEquals(app.getString(R.string.authentication_failed), text(activity, R.id.textView_Authentication));
        assertFalse(reader.isPolling());
    }

    @Test
    public void accessControlWithTheReaderSignsKnownCardsAndRefusesOthers() throws Exception {
        AcrReader reader = new AcrReader(false, AcrReader.DEFAULT_MASTER_KEY);
        ReaderActivity activity = open(reader);
        // Stores the known UID in the current grid before access control is switched on.
        db.save("04a15b127f6180", "badge", "01-02-2026 10:00:00", "Shelf", Integer.parseInt(activity.idGrid));
        // With acModOn set, a card on the reader is checked against the grid's tags instead of
        // being saved.
        app.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit().putBoolean("acModOn", true).commit();

        reader.placeCard(UID, "badge");
        reader.settle();
        // A known card shows ACM2 and adds one signed row for the grid.
        assertEquals(app.getString(R.string.ACM2), Phone.dialogText(R.id.alertTitle));
        assertEquals(1, db.signedQuery(Integer.parseInt(activity.idGrid)).getCount());

        reader.removeCard();
        // Removal and the next card are queued together; the single settle() below processes both.
        reader.placeCard(new byte[]{1, 2, 3, 4, 5, 6, 7}, "stranger");
        reader.settle();
        assertEquals(app.getString(R.string.ACM1), Phone.dialogText(R.id.alertTitle));
        // The unknown card shows ACM1 and is not saved: the table still holds only the badge.
        assertEquals(1, db.query().getCount());

        // The back button stops polling and closes the screen.
        activity.findViewById(R.id.backacr).performClick();
        reader.settle();
        assertFalse(reader.isPolling());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutACurrentGridTheAcrReaderIsRefused() throws Exception {
        // No grid was created, so there is no current grid: the connect button shows
        // nocurrentgrid1 and starts no activity.
        ChooseGrid grids = (ChooseGrid) Phone.launch().get();
        grids.onNavigationItemSelected(((NavigationView) grids.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_blue));
        Bluetooth blue = Phone.next(grids, Bluetooth.class).get();
        blue.findViewById(R.id.btnConnectACR).performClick();
        assertEquals(app.getString(R.string.nocurrentgrid1), Phone.dialogText(R.id.alertTitle));
        assertNull(shadowOf(blue).getNextStartedActivity());
    }
}
