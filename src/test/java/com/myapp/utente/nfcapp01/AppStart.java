package com.myapp.utente.nfcapp01;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under its host (not a test: surefire runs it only when asked, see README).
 * Robolectric creates the launcher activity that the manifest names on a phone-like device
 * and this prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Phone.setUp();
        Activity first = Phone.launch().get();
        System.out.println("Started " + first.getClass().getSimpleName() + ": " + first.getTitle());
        System.out.println("Grids:");
        for (String row : Phone.rows((ListView) first.findViewById(R.id.listGrid)))
            System.out.println("  " + row);
    }
}
