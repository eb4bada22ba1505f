/*
 * Robolectric tests of the settings page. Fields are filled and save is pressed, and the checks
 * read both the dialog shown and the "MyPref" values written; a newly built Options then loads
 * those values back into its views. Other tests cover the email list edited through
 * DialogAddEmailAddress, the NFC, Bluetooth and access-control buttons, and help. Phone.dialogText
 * and Phone.click act on the latest dialog only, so each check follows the action that opened it.
 */
package com.myapp.utente.nfcapp01;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

    /**
     * The same preference file the page writes, read directly to see what save stored.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Phone.setUp();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
    }

    private static String text(Options o, int id) {
        return ((EditText) o.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsAreSavedAndShownAtTheNextOpen() {
        Options o = Robolectric.buildActivity(Options.class).setup().get();
        ((CheckBox) o.findViewById(R.id.checkbox)).setChecked(true);
        ((CheckBox) o.findViewById(R.id.checkboxMex)).setChecked(false);
        ((EditText) o.findViewById(R.id.editSeconds)).setText("30");
        ((EditText) o.findViewById(R.id.editUrl)).setText("http://127.0.0.1:8080/tags.php");
        ((EditText) o.findViewById(R.id.editNameDB)).setText("shop");
        ((Spinner) o.findViewById(R.id.alarmspinner)).setSelection(2);
        // With all values valid, save shows AlertOptions4, and confirming it finishes the page.
        o.findViewById(R.id.save).performClick();
        assertEquals(o.getString(R.string.AlertOptions4), Phone.dialogText(android.R.id.message));
        Phone.click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(o.isFinishing());

        // A second instance can only show what was stored, so this proves persistence rather than
        // views kept in memory.
        Options again = Robolectric.buildActivity(Options.class).setup().get();
        assertTrue(((CheckBox) again.findViewById(R.id.checkbox)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.checkboxMex)).isChecked());
        assertEquals("30", text(again, R.id.editSeconds));
        assertEquals("http://127.0.0.1:8080/tags.php", text(again, R.id.editUrl));
        assertEquals("shop", text(again, R.id.editNameDB));
        assertEquals(2, ((Spinner) again.findViewById(R.id.alarmspinner)).getSelectedItemPosition());
    }

    @Test
    public void secondsOver3600OrTooLongAndAUrlNotEndingInPhpAreRefused() {
        Options o = Robolectric.buildActivity(Options.class).setup().get();
        // 3601 is one past the accepted limit of 3600; both values are reported with AlertOptions1
        // instead of throwing.
        for (String seconds : new String[]{"3601", "99999999999"}) {   // the second does not fit an int
            ((EditText) o.findViewById(R.id.editSeconds)).setText(seconds);
            o.findViewById(R.id.save).performClick();
            assertEquals(o.getString(R.string.AlertOptions1), Phone.dialogText(android.R.id.message));
            // Dismissing each dialog makes the next one the latest, which the loop then checks.
            Phone.click(DialogInterface.BUTTON_POSITIVE);
        }

        ((EditText) o.findViewById(R.id.editSeconds)).setText("3600");
        ((EditText) o.findViewById(R.id.editUrl)).setText("http://127.0.0.1/tags.html");
        // 3600 itself passes, but a URL not ending in .php brings AlertOptions2. By then the
        // seconds are already stored, while UrlDB stays empty and the page stays open.
        o.findViewById(R.id.save).performClick();
        assertEquals(o.getString(R.string.AlertOptions2), Phone.dialogText(android.R.id.message));
        assertEquals(3600, prefs.getInt("Seconds", 0));
        assertEquals("", prefs.getString("UrlDB", ""));
        assertFalse(o.isFinishing());
    }

    @Test
    public void emailAddressesAreAddedAndDeletedByLongPress() {
        // The controller is kept so the page can be paused and resumed later.
        ActivityController<Options> c = Robolectric.buildActivity(Options.class).setup();
        Options o = c.get();
        o.findViewById(R.id.addEmail).performClick();
        DialogAddEmailAddress d = Phone.next(o, DialogAddEmailAddress.class).get();
        EditText address = (EditText) d.findViewById(R.id.newEmailEdit);
        address.setText("not an address");
        d.findViewById(R.id.nuovaEmail).performClick();
        // An invalid address brings the AlertDialogEmail toast and the dialog stays open; a valid
        // one closes it.
        assertEquals(d.getString(R.string.AlertDialogEmail), ShadowToast.getTextOfLatestToast());
        assertFalse(d.isFinishing());
        address.setText("office@example.com");
        d.findViewById(R.id.nuovaEmail).performClick();
        assertTrue(d.isFinishing());

        // The address list is checked only after a pause and resume, which is when the page shows
        // the new entry.
        c.pause().resume();
        ListView list = (ListView) o.findViewById(R.id.listAddress);
        assertEquals(Arrays.asList("office@example.com"), Phone.rows(list));
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // Confirming the long-press dialog deletes the address.
        Phone.click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Collections.emptyList(), Phone.rows((ListView) o.findViewById(R.id.listAddress)));
    }

    /** The drawable behind a button that has no text, whose art must carry a word: more than one colour. */
    private static String faceWithAWord(View button) throws IOException {
        // Maps the background drawable back to the resource it was created from, to find its PNG.
        String name = button.getResources().getResourceEntryName(shadowOf(button.getBackground()).getCreatedFromResId());
        // The path is relative to the working directory, so the test expects to run from the
        // module root.
        BufferedImage art = ImageIO.read(new File("src/main/res/drawable/" + name + ".png"));
        Set<Integer> colours = new HashSet<>();
        // Counts distinct ARGB values; a single colour means a blank face with no word drawn on
        // it.
        for (int x = 0; x < art.getWidth(); x++)
            for (int y = 0; y < art.getHeight(); y++)
                colours.add(art.getRGB(x, y));
        assertTrue(name, colours.size() > 1);
        // Returned so the caller can assert which face is shown.
        return name;
    }

    @Test
    public void switchesAndHelp() throws IOException {
        Options o = Robolectric.buildActivity(Options.class).setup().get();
        Button nfc = (Button) o.findViewById(R.id.switchNFC);
        // Reads ON because Phone.setUp enabled NFC; the dialog's positive button sends the user to
        // the system NFC settings.
        assertEquals("ON", nfc.getText().toString());
        nfc.performClick();
        assertEquals(o.getString(R.string.AlertNFCMes3), Phone.dialogText(R.id.alertTitle));
        Phone.click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(o).getNextStartedActivity().getAction());

        Button blue = (Button) o.findViewById(R.id.switchBlue);
        blue.performClick();
        // Turning Bluetooth off is done by the page itself, while turning it on goes through the
        // system enable request.
        Phone.click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals("OFF", blue.getText().toString());
        blue.performClick();
        Phone.click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(o).getNextStartedActivity().getAction());

        o.findViewById(R.id.switchACM).performClick();
        Phone.click(DialogInterface.BUTTON_POSITIVE);
        // Each confirmed press flips acModOn and swaps the button face between accmodon and
        // buttonfcoff.
        assertTrue(prefs.getBoolean("acModOn", false));
        assertEquals("accmodon", faceWithAWord(o.findViewById(R.id.switchACM)));
        o.findViewById(R.id.switchACM).performClick();
        Phone.click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs.getBoolean("acModOn", true));
        assertEquals("buttonfcoff", faceWithAWord(o.findViewById(R.id.switchACM)));

        o.findViewById(R.id.parametHelp).performClick();
        // Help opens the tutorial with tut set to 9.
        assertEquals(9, Phone.next(o, Tutorial.class).get().getIntent().getIntExtra("tut", 0));
    }
}
