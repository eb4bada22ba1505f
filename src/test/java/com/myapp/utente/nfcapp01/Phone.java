/*
 * Static helpers shared by the activity tests. setUp fakes a phone's NFC, Bluetooth and mounted
 * storage through Robolectric shadows, launch builds whichever activity the manifest's launch
 * intent names, and next builds the activity another one started last. tagIntent builds an NFC
 * discovery intent, rows reads a list's adapter, and dialogText and click work on the most recent
 * dialog only. click runs the main looper afterwards, so work the button posts is done before the
 * caller asserts.
 */
package com.myapp.utente.nfcapp01;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: a device with what a phone has, and the launcher activity the manifest names. */
public class Phone {

    public static void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        // The NFC feature is declared before the default adapter is fetched and switched on.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @SuppressWarnings("unchecked")
    public static ActivityController<Activity> launch() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Class.forName yields Class<?>, hence the unchecked casts.
        Class<? extends Activity> cls =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // The launch intent itself is passed, so the activity sees what a real launch gives it;
        // setup runs it through create, start and resume.
        return (ActivityController<Activity>) Robolectric.buildActivity(cls, launch).setup();
    }

    /** What the phone's NFC hands to the foreground activity for a tag with this UID and NDEF text. */
    public static Intent tagIntent(byte[] uid, String text) throws Exception {
        // Tag has no public constructor, so its createMockTag factory, not public API, is called
        // by reflection with no tech lists or extras.
        Tag tag = (Tag) Tag.class.getMethod("createMockTag", byte[].class, int[].class, Bundle[].class, long.class)
                .invoke(null, uid, new int[0], new Bundle[0], 0L);
        Intent i = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
        i.putExtra(NfcAdapter.EXTRA_TAG, tag);
        // The UID goes into both the Tag and EXTRA_ID, and the text goes in as one NDEF text
        // record.
        i.putExtra(NfcAdapter.EXTRA_ID, uid);
        i.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                new NdefMessage[]{new NdefMessage(NdefRecord.createTextRecord("en", text))});
        return i;
    }

    /** The activity that the given one started last, created as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> expected) {
        // This removes the intent from the queue, so a second call sees the following start; with
        // none, i is null and the next line throws.
        Intent i = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertEquals(expected.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(expected, i).setup();
    }

    public static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Reads adapter items, so rows not drawn on screen are counted too.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(String.valueOf(list.getAdapter().getItem(i)));
        return rows;
    }

    /** Text of a view of the dialog shown last (R.id.alertTitle, android.R.id.message). */
    public static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** Presses a button of the dialog shown last. */
    public static void click(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
