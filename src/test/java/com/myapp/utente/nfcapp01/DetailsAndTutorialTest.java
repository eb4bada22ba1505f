/*
 * Robolectric tests that build ViewDetails, ViewDetailsGrid and every Tutorial page directly from
 * an intent, without going through the launcher, and check the text in their details view and
 * where their buttons lead.
 */
package com.myapp.utente.nfcapp01;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DetailsAndTutorialTest {

    private Context app;

    @Before
    public void setUp() {
        Phone.setUp();
        app = RuntimeEnvironment.getApplication();
    }

    private static <T extends Activity> T open(Class<T> cls, Intent i) {
        // setup() runs the activity through create, start and resume, so its views are filled
        // before they are read.
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    private static String details(Activity a) {
        return ((TextView) a.findViewById(R.id.details)).getText().toString();
    }

    @Test
    public void viewDetailsShowsTheTag() {
        new DbManager(app).save("04ab", "Room 12", "01-02-2026 10:00:00", "Shelf", 5);
        // The only saved tag is looked up with idselected "1", and its UID, content, time and grid
        // must all be shown.
        ViewDetails v = open(ViewDetails.class, new Intent(app, ViewDetails.class).putExtra("idselected", "1"));
        String text = details(v);
        assertTrue(text, text.contains("04ab") && text.contains("Room 12") && text.contains("01-02-2026 10:00:00") && text.contains("Shelf"));
        v.findViewById(R.id.indietro).performClick();
        assertTrue(v.isFinishing());
    }

    @Test
    public void viewDetailsGridShowsCountAndLastUploadForGridsAndAllTags() {
        // Gives grid 1 (EmptySheet) an upload time; its details must show the count after ":\n"
        // and end with that time.
        new DbManagerGrid(app).updateGridUpload(1, "02-02-2026 09:00:00");
        String grid = details(open(ViewDetailsGrid.class,
                new Intent(app, ViewDetailsGrid.class).putExtra("nomeGrid", "EmptySheet").putExtra("tagNumber", 3)));
        assertTrue(grid, grid.contains("EmptySheet") && grid.contains(":\n3\n") && grid.endsWith("02-02-2026 09:00:00"));

        String all = details(open(ViewDetailsGrid.class,
                new Intent(app, ViewDetailsGrid.class).putExtra("nomeGrid", "ALLTAGS").putExtra("tagNumber", 0)));
        // ALLTAGS shows no upload time: its text ends right after the count.
        assertTrue(all, all.contains("ALLTAGS") && all.endsWith(":\n0"));
    }

    @Test
    public void everyTutorialPageOpensAndItsButtonsGoWhereTheCodeSays() {
        // Indexed by page number, with index 0 unused: pages 1, 3 and 4 have a next button that
        // opens page tut+1 and finishes the current page.
        int[] next = {0, R.id.cont1, 0, R.id.cont3, R.id.cont4};
        // Indexed by page minus one: pages 3 and 4 have no closing button under test. Page 2's
        // cont2 closes the page without starting another one, and so does every other listed
        // button.
        int[] close = {R.id.clos1, R.id.cont2, 0, 0, R.id.clos5, R.id.clos6, R.id.clos7, R.id.clos8, R.id.clos9, R.id.clos10, R.id.clos11};
        for (int tut = 1; tut <= 11; tut++) {
            Intent i = new Intent(app, Tutorial.class).putExtra("tut", tut);
            if (tut < next.length && next[tut] != 0) {
                Tutorial t = open(Tutorial.class, i);
                t.findViewById(next[tut]).performClick();
                assertEquals(tut + 1, Phone.next(t, Tutorial.class).get().getIntent().getIntExtra("tut", 0));
                assertTrue(t.isFinishing());
            }
            if (close[tut - 1] != 0) {
                Tutorial t = open(Tutorial.class, i);
                t.findViewById(close[tut - 1]).performClick();
                assertTrue(t.isFinishing());
                assertNull(shadowOf(t).getNextStartedActivity());
            }
        }
        // At least one of the closing buttons stores firstTime as false.
        assertFalse(app.getSharedPreferences("MyPref", Context.MODE_PRIVATE).getBoolean("firstTime", true));
    }
}
