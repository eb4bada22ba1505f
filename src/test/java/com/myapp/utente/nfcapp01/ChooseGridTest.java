/*
 * Robolectric tests of the launcher's grid list: the two default grids, the rules for new grid
 * names, opening a grid, renaming through Dialog0R, deleting, the protected ALLTAGS entry, the
 * first-start tutorial chain, the NFC prompts and the drawer items. Each test starts from
 * Phone.setUp(). Most call notFirstTime() before launching so the tutorial stays closed; the two
 * that skip it check the first launch itself. Positions 0 and 1 of the list are ALLTAGS and
 * EmptySheet throughout.
 */
package com.myapp.utente.nfcapp01;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChooseGridTest {

    private Context app;

    @Before
    public void setUp() {
        Phone.setUp();
        app = RuntimeEnvironment.getApplication();
    }

    private void notFirstTime() {
        // commit() writes the flag before the launch reads it.
        app.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit().putBoolean("firstTime", false).commit();
    }

    private static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.listGrid);
    }

    private static void longPress(Activity a, int position) {
        ListView l = list(a);
        // Calls the list's long-click listener directly, with no row view, as a long press on that
        // row.
        l.getOnItemLongClickListener().onItemLongClick(l, null, position, position);
    }

    @Test
    public void launcherListsTheDefaultGrids() throws Exception {
        Activity first = Phone.launch().get();
        assertTrue(first instanceof ChooseGrid);
        // ALLTAGS comes first and EmptySheet second; the other tests rely on this order.
        assertEquals(Arrays.asList("ALLTAGS", "EmptySheet"), Phone.rows(list(first)));
    }

    @Test
    public void newGridNamesThatAreEmptyMultilineOrUsedAreRefused() throws Exception {
        notFirstTime();
        // A tag in grid "Legacy" (id 7). This name belongs to no listed grid but must still be
        // refused, as the last case shows.
        new DbManager(app).save("01", "x", "01-01-2026 10:00:00", "Legacy", 7);
        Activity a = Phone.launch().get();
        EditText name = (EditText) a.findViewById(R.id.nameGrid);
        // Each pair is a name and the expected refusal: a blank or multi-line name gives
        // AlertChoose2, and the name of an existing grid or of a tag's grid gives AlertChoose1.
        String[][] cases = {{" ", "AlertChoose2"}, {"a\nb", "AlertChoose2"}, {"EmptySheet", "AlertChoose1"}, {"Legacy", "AlertChoose1"}};
        for (String[] c : cases) {
            name.setText(c[0]);
            ((Button) a.findViewById(R.id.newGrid)).performClick();
            int msg = c[1].equals("AlertChoose2") ? R.string.AlertChoose2 : R.string.AlertChoose1;
            // The tried name is the failure message, so a failing case names itself.
            assertEquals(c[0], a.getString(msg), Phone.dialogText(android.R.id.message));
            // Closes the refusal so that the next case's dialog is the latest one.
            Phone.click(DialogInterface.BUTTON_POSITIVE);
        }
        // No page was opened and the list still holds only the two defaults.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(2, list(a).getAdapter().getCount());
    }

    @Test
    public void tappingAGridOpensItsPage() throws Exception {
        notFirstTime();
        Activity a = Phone.launch().get();
        // Tapping EmptySheet opens its page with idGrid "1" and finishes the launcher.
        list(a).performItemClick(null, 1, 1);
        GridMainPage page = Phone.next(a, GridMainPage.class).get();
        assertEquals("1", page.idGrid);
        assertEquals("EmptySheet", page.nomeGrid);
        assertTrue(a.isFinishing());
    }

    @Test
    public void renameThroughDialog0RRenamesTheGridAndItsTags() throws Exception {
        notFirstTime();
        DbManager db = new DbManager(app);
        // A tag in EmptySheet (id 1), so the rename must also move it to the new name.
        db.save("01", "x", "01-01-2026 10:00:00", "EmptySheet", 1);
        Activity a = Phone.launch().get();
        longPress(a, 1);
        // The long-press dialog's positive button leads to renaming; the delete test uses the
        // negative one.
        Phone.click(DialogInterface.BUTTON_POSITIVE);
        Dialog0R d = Phone.next(a, Dialog0R.class).get();
        EditText newName = (EditText) d.findViewById(R.id.newName);
        Button ok = (Button) d.findViewById(R.id.rinominaGridOK);

        newName.setText("");
        ok.performClick();
        // Rename errors appear as toasts and the dialog stays open until a valid name is given.
        assertEquals(d.getString(R.string.AlertChoose2), ShadowToast.getTextOfLatestToast());
        newName.setText("ALLTAGS");
        ok.performClick();
        assertEquals(d.getString(R.string.AlertChoose1), ShadowToast.getTextOfLatestToast());
        assertFalse(d.isFinishing());

        // The name is trimmed: the tag is then found under "Shelf" and the dialog closes.
        newName.setText(" Shelf ");
        ok.performClick();
        assertTrue(d.isFinishing());
        assertEquals(1, db.isGridQuery("Shelf").getCount());
        // A new launch reads the list again, with the renamed grid in EmptySheet's place.
        assertEquals(Arrays.asList("ALLTAGS", "Shelf"), Phone.rows(list(Phone.launch().get())));
    }

    @Test
    public void deleteAfterConfirmationRemovesTheGridAndItsTags() throws Exception {
        notFirstTime();
        DbManager db = new DbManager(app);
        db.save("01", "x", "01-01-2026 10:00:00", "EmptySheet", 1);
        Activity a = Phone.launch().get();
        longPress(a, 1);
        Phone.click(DialogInterface.BUTTON_NEGATIVE);
        // Deleting asks for confirmation with AlertChoose3; confirming removes the grid from the
        // list and its tag from the database.
        assertEquals(a.getString(R.string.AlertChoose3), Phone.dialogText(R.id.alertTitle));
        Phone.click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("ALLTAGS"), Phone.rows(list(a)));
        assertEquals(0, db.query().getCount());
    }

    @Test
    public void allTagsCanBeNeitherRenamedNorDeleted() throws Exception {
        notFirstTime();
        Activity a = Phone.launch().get();
        // ALLTAGS answers a long press with the AlertChoose7/AlertChoose8 notice instead of the
        // rename or delete choice.
        longPress(a, 0);
        assertEquals(a.getString(R.string.AlertChoose7), Phone.dialogText(R.id.alertTitle));
        assertEquals(a.getString(R.string.AlertChoose8), Phone.dialogText(android.R.id.message));
    }

    @Test
    public void firstStartShowsTutorialOneWhoseNextButtonLeadsToTwo() throws Exception {
        // firstTime is not set, so the first launch opens tutorial page 1 on top of the launcher.
        Activity a = Phone.launch().get();
        Tutorial t1 = Phone.next(a, Tutorial.class).get();
        assertEquals(1, t1.getIntent().getIntExtra("tut", 0));
        t1.findViewById(R.id.cont1).performClick();
        Tutorial t = Phone.next(t1, Tutorial.class).get();
        assertEquals(2, t.getIntent().getIntExtra("tut", 0));
        t.findViewById(R.id.cont2).performClick();

        // the walkthrough goes on on the grid page (3 -> 4 -> 5), whose last page ends it
        list(a).performItemClick(null, 1, 1);
        t = Phone.next(Phone.next(a, GridMainPage.class).get(), Tutorial.class).get();
        assertEquals(3, t.getIntent().getIntExtra("tut", 0));
        for (int next : new int[]{R.id.cont3, R.id.cont4}) {
            t.findViewById(next).performClick();
            t = Phone.next(t, Tutorial.class).get();
        }
        // Closing page 5 stores firstTime as false.
        t.findViewById(R.id.clos5).performClick();
        assertFalse(app.getSharedPreferences("MyPref", Context.MODE_PRIVATE).getBoolean("firstTime", true));
    }

    @Test
    public void withNfcOffThePromptLeadsToTheNfcSettings() throws Exception {
        notFirstTime();
        // With NFC turned off, the launcher asks to turn it on, and the positive button opens the
        // NFC settings.
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false);
        Activity a = Phone.launch().get();
        assertEquals(a.getString(R.string.AlertNFCMes1), Phone.dialogText(R.id.alertTitle));
        Phone.click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void withoutNfcHardwareTheScreensStillOpen() throws Exception {
        notFirstTime();
        // Without NFC hardware the adapter is null, yet the grid page and Options still build, and
        // Options shows the NFC switch as "OFF".
        ShadowNfcAdapter.setNfcHardwareExists(false);
        Activity a = Phone.launch().get();
        assertNull(NfcAdapter.getDefaultAdapter(a));
        list(a).performItemClick(null, 1, 1);
        Phone.next(a, GridMainPage.class);
        Button nfc = (Button) Robolectric.buildActivity(Options.class).setup().get().findViewById(R.id.switchNFC);
        assertEquals("OFF", nfc.getText().toString());
    }

    @Test
    public void drawerItemsStartTheirScreens() throws Exception {
        notFirstTime();
        ChooseGrid a = (ChooseGrid) Phone.launch().get();
        NavigationView nav = (NavigationView) a.findViewById(R.id.nav_view);
        // Each row holds the item id, the activity it must start and the expected "nomeGrid"
        // extra. Null means the extra is absent; Bluetooth gets an empty name because the launcher
        // has no current grid.
        Object[][] items = {
                {R.id.nav_Generate, EmailPage.class, "ALLTAGS"}, {R.id.nav_manage, Options.class, null},
                {R.id.nav_blue, Bluetooth.class, ""}, {R.id.nav_upload, UpdateDb.class, "ALLTAGS"},
                {R.id.nav_down, DownloadDB.class, null}, {R.id.nav_help, Tutorial.class, null},
                {R.id.nav_info, Tutorial.class, null}};
        for (Object[] item : items) {
            a.onNavigationItemSelected(nav.getMenu().findItem((Integer) item[0]));
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals(((Class<?>) item[1]).getName(), i.getComponent().getClassName());
            assertEquals(item[2], i.getStringExtra("nomeGrid"));
        }
        // The buy item opens a web page through an ACTION_VIEW intent.
        a.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_buy));
        Intent buy = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        assertEquals(Uri.parse("http://www.shopnfc.it/it/"), buy.getData());

        // Both the exit item and the back key ask with AlertExit1, and the negative answer keeps
        // the launcher open.
        a.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_exit));
        assertEquals(a.getString(R.string.AlertExit1), Phone.dialogText(R.id.alertTitle));
        Phone.click(DialogInterface.BUTTON_NEGATIVE);
        a.onBackPressed();
        assertEquals(a.getString(R.string.AlertExit1), Phone.dialogText(R.id.alertTitle));
        Phone.click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(a.isFinishing());
    }
}
