/*
 * Robolectric tests that drive the grid page as a user would. newGrid creates a named grid from
 * the launcher's list, and each NFC read then reaches the page through newIntent, using an intent
 * from Phone.tagIntent. Results are read from the page's list adapter and counter, from toasts,
 * dialogs and started activities, and once straight from DbManager. Single-ID and access-control
 * modes are switched in the "MyPref" preferences before the read they must affect.
 */
package com.myapp.utente.nfcapp01;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GridMainPageTest {

    /**
     * Four-byte UID used by most reads; the list shows it as lowercase hex, and access control
     * finds the tag by it.
     */
    private static final byte[] UID = {0x04, (byte) 0xA1, 0x5B, 0x12};

    @Before
    public void setUp() {
        Phone.setUp();
    }

    /** Launcher: create a grid, its page opens. */
    private ActivityController<GridMainPage> newGrid(String name) throws Exception {
        // Assumes the launcher shows the grid list; with a grid remembered it would forward
        // instead, as the reopen test shows.
        Activity list = Phone.launch().get();
        ((EditText) list.findViewById(R.id.nameGrid)).setText(name);
        ((Button) list.findViewById(R.id.newGrid)).performClick();
        // Fails unless create started GridMainPage, and builds the page from that very intent so
        // it gets the extras the list put in.
        return Phone.next(list, GridMainPage.class);
    }

    private static List<String> rows(Activity page) {
        return Phone.rows((ListView) page.findViewById(R.id.listview));
    }

    private static void prefs(String key, boolean value) {
        // commit stores the flag synchronously, so it is in place before the next page or intent
        // reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", Context.MODE_PRIVATE)
                .edit().putBoolean(key, value).commit();
    }

    @Test
    public void tagReadByThePhoneIsSavedIntoTheGridAndListed() throws Exception {
        ActivityController<GridMainPage> page = newGrid("Office");
        assertEquals("Office", ((TextView) page.get().findViewById(R.id.currentGrid)).getText().toString());

        // The page saves the tag and refreshes its list while handling the intent, since the rows
        // are read straight after with no looper run.
        page.newIntent(Phone.tagIntent(UID, "Room 12"));

        List<String> rows = rows(page.get());
        assertEquals(1, rows.size());
        // Row format: the UID in hex, a newline, then text ending with the tag's NDEF text.
        assertTrue(rows.get(0), rows.get(0).startsWith("04a15b12\n"));
        assertTrue(rows.get(0), rows.get(0).endsWith("Room 12"));
        assertEquals("N°: 1", ((TextView) page.get().findViewById(R.id.numberOfTags)).getText().toString());

        // ALLTAGS, tapped in the grid list, shows the tags of every grid
        page.get().onBackPressed();
        Activity grids = Phone.next(page.get(), ChooseGrid.class).get();
        ((ListView) grids.findViewById(R.id.listGrid)).performItemClick(null, 0, 0);
        // Row 0 of the grid list is ALLTAGS, which here shows the one tag saved in the new grid.
        GridMainPage all = Phone.next(grids, GridMainPage.class).get();
        assertEquals(rows, rows(all));
        assertEquals("N°: 1", ((TextView) all.findViewById(R.id.numberOfTags)).getText().toString());
        all.onNavigationItemSelected(((NavigationView) all.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_details));
        String details = ((TextView) Phone.next(all, ViewDetailsGrid.class).get().findViewById(R.id.details)).getText().toString();
        assertTrue(details, details.endsWith(":\n1"));
    }

    @Test
    public void singleIdRefusesTheSecondRead() throws Exception {
        prefs("SingleID", true);
        ActivityController<GridMainPage> page = newGrid("Gate");
        page.newIntent(Phone.tagIntent(UID, "a"));
        // The second read of the same UID is refused with the AlertGridMain7 toast and adds no
        // row.
        page.newIntent(Phone.tagIntent(UID, "a"));
        assertEquals(1, rows(page.get()).size());
        assertEquals(page.get().getString(R.string.AlertGridMain7), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void accessControlSignsKnownTagsAndRefusesUnknownOnes() throws Exception {
        ActivityController<GridMainPage> page = newGrid("Door");
        page.newIntent(Phone.tagIntent(UID, "badge"));
        DbManager db = new DbManager(page.get());
        // The same UID is saved into grid 99 too, so signing must touch only the page's grid.
        db.save("04a15b12", "badge", "01-02-2026 10:00:00", "Hall", 99);   // the same tag in another grid
        // Turned on only after the first read, which therefore saved the tag the normal way.
        prefs("acModOn", true);

        page.newIntent(Phone.tagIntent(UID, "badge"));
        assertEquals(page.get().getString(R.string.ACM2), Phone.dialogText(R.id.alertTitle));
        // idGrid is held as a String, hence the parse.
        assertEquals(1, db.signedQuery(Integer.parseInt(page.get().idGrid)).getCount());
        assertEquals(0, db.signedQuery(99).getCount());

        page.newIntent(Phone.tagIntent(UID, "badge"));
        assertTrue(Phone.dialogText(android.R.id.message).startsWith(page.get().getString(R.string.ACM3)));

        // An unknown UID gets the ACM1 title and is not added to the list.
        page.newIntent(Phone.tagIntent(new byte[]{1, 2, 3, 4}, "stranger"));
        assertEquals(page.get().getString(R.string.ACM1), Phone.dialogText(R.id.alertTitle));
        assertEquals(1, rows(page.get()).size());
    }

    @Test
    public void theLastGridReopensAtTheNextStartUntilTheUserGoesBackToTheList() throws Exception {
        ActivityController<GridMainPage> page = newGrid("Warehouse");
        // Destroyed without pressing back, so the grid stays remembered; the next launch finishes
        // itself and reopens that grid.
        page.pause().stop().destroy();

        Activity start = Phone.launch().get();
        assertTrue(start.isFinishing());
        GridMainPage again = Phone.next(start, GridMainPage.class).get();
        assertEquals("Warehouse", again.nomeGrid);

        // Going back to the list clears that, so the next launch stays open.
        again.onBackPressed();
        assertFalse(Phone.launch().get().isFinishing());
    }

    @Test
    public void longPressOffersDetailsOrDeleteAndTheDrawerReachesTheGridsJobs() throws Exception {
        ActivityController<GridMainPage> page = newGrid("Lab");
        GridMainPage p = page.get();
        page.newIntent(Phone.tagIntent(UID, "probe"));
        ListView list = (ListView) p.findViewById(R.id.listview);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        Phone.click(DialogInterface.BUTTON_POSITIVE);
        // The positive button of the long-press dialog opens ViewDetails for tag id "1", the only
        // tag saved.
        assertEquals("1", Phone.next(p, ViewDetails.class).get().getIntent().getStringExtra("idselected"));

        NavigationView nav = (NavigationView) p.findViewById(R.id.nav_view);
        for (Class<?> cls : new Class<?>[]{EmailPage.class, UpdateDb.class, Bluetooth.class}) {
            int item = cls == EmailPage.class ? R.id.nav_Generate : cls == UpdateDb.class ? R.id.nav_upload : R.id.nav_blue;
            p.onNavigationItemSelected(nav.getMenu().findItem(item));
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // start made by its own menu item.
            Intent i = shadowOf(p).getNextStartedActivity();
            assertEquals(cls.getName(), i.getComponent().getClassName());
            assertEquals("Lab", i.getStringExtra("nomeGrid"));
            assertEquals(p.idGrid, i.getStringExtra("idGrid"));
        }
        p.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_details));
        String details = ((TextView) Phone.next(p, ViewDetailsGrid.class).get().findViewById(R.id.details)).getText().toString();
        // Before any upload the details hold the grid name and a count of 1, and end with the
        // no_upload text.
        assertTrue(details, details.contains("Lab") && details.contains(":\n1\n")
                && details.endsWith(p.getString(R.string.no_upload)));
        p.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_help));
        assertEquals(3, Phone.next(p, Tutorial.class).get().getIntent().getIntExtra("tut", 0));

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // The negative button of the same long-press dialog deletes the tag.
        Phone.click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, rows(p).size());
    }
}
