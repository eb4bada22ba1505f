/*
 * Robolectric tests of the export by e-mail. EmailPage is opened with "nomeGrid" and "idGrid"
 * extras, and a checkbox picks the grid's tags, all tags or the signed ones. The send button
 * writes an XLS file and starts a chooser that wraps an ACTION_SEND with every saved address in
 * BCC and the file as its stream. sentRows reads that intent and opens the file with Apache POI,
 * so the tests check the rows that were actually sent.
 */
package com.myapp.utente.nfcapp01;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.CheckBox;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EmailPageTest {

    private DbManager db;

    @Before
    public void setUp() {
        Phone.setUp();
        Context app = RuntimeEnvironment.getApplication();
        db = new DbManager(app);
        // Two addresses, which must appear in BCC in this order.
        new DbManagerEmail(app).save("a@example.com");
        new DbManagerEmail(app).save("b@example.com");
    }

    private static EmailPage open(String nomeGrid, String idGrid) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), EmailPage.class);
        i.putExtra("nomeGrid", nomeGrid);
        i.putExtra("idGrid", idGrid);
        return Robolectric.buildActivity(EmailPage.class, i).setup().get();
    }

    private static void send(Activity page, int... boxes) {
        for (int box : boxes)
            ((CheckBox) page.findViewById(box)).setChecked(true);
        page.findViewById(R.id.invia).performClick();
    }

    /** The e-mail that was sent: its attachment's rows from the fourth on, column 1 and 2 (UID, content). */
    private static List<String> sentRows(Activity page) throws Exception {
        // Takes the started intent off the queue, so each send must be followed by exactly one
        // check.
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"a@example.com", "b@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_BCC));
        Uri file = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // A file URI, so its path can be opened directly.
        assertEquals("file", file.getScheme());
        List<String> rows = new ArrayList<>();
        try (FileInputStream in = new FileInputStream(file.getPath())) {
            Sheet sheet = new HSSFWorkbook(in).getSheetAt(0);
            // Data starts at row index 3; the rows above it are not checked. Column 1 holds the
            // UID and column 2 the content.
            for (int r = 3; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                rows.add(row.getCell(1).getStringCellValue() + " " + row.getCell(2).getStringCellValue());
            }
        }
        return rows;
    }

    @Test
    public void gridAllAndSignedExportsAreSentAsXls() throws Exception {
        // A grid name with a space and brackets, in grid 5; a third tag in grid 1 appears only in
        // the all-tags export.
        db.save("0a", "first", "01-02-2026 10:00:00", "Shelf [top]", 5);
        db.save("0b", "second", "01-02-2026 10:01:00", "Shelf [top]", 5);
        db.save("0c", "other", "01-02-2026 10:02:00", "EmptySheet", 1);
        // Marks 0b as signed in grid 5, so the signed export holds only that tag.
        db.updateSigned("0b", 5, "01-02-2026 11:00:00");

        EmailPage page = open("Shelf [top]", "5");
        send(page, R.id.checkGrid);
        assertEquals(Arrays.asList("0a first", "0b second"), sentRows(page));

        page = open("Shelf [top]", "5");
        send(page, R.id.checkAll);
        assertEquals(Arrays.asList("0a first", "0b second", "0c other"), sentRows(page));

        page = open("Shelf [top]", "5");
        send(page, R.id.checkSigned);
        assertEquals(Arrays.asList("0b second"), sentRows(page));
    }

    @Test
    public void twoBoxesNoBoxNoDataAndNoStorageAreAskedAbout() throws Exception {
        EmailPage page = open("Shelf", "5");
        // Two boxes give AlertEmailPage1, and no box gives AlertEmailPage2.
        send(page, R.id.checkGrid, R.id.checkAll);
        assertEquals(page.getString(R.string.AlertEmailPage1), Phone.dialogText(android.R.id.message));

        page = open("Shelf", "5");
        send(page);
        assertEquals(page.getString(R.string.AlertEmailPage2), Phone.dialogText(android.R.id.message));

        page = open("Shelf", "5");
        send(page, R.id.checkGrid);
        // A grid with no tags starts nothing until the AlertGridMain23 warning is confirmed; an
        // export with no data rows is sent after that.
        assertNull(shadowOf(page).peekNextStartedActivity());
        assertEquals(page.getString(R.string.AlertGridMain23), Phone.dialogText(android.R.id.message));
        Phone.click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(), sentRows(page));

        // no storage to write the file to: the user is told, and no e-mail goes
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        page = open("Shelf", "5");
        send(page, R.id.checkAll);
        // Confirms the all-tags export; the file cannot be written, so ExtStorage1 is shown and no
        // e-mail is started.
        Phone.click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(page.getString(R.string.ExtStorage1), Phone.dialogText(R.id.alertTitle));
        assertNull(shadowOf(page).peekNextStartedActivity());
    }
}
