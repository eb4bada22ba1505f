/*
 * Robolectric tests of the upload page UpdateDb and the download page DownloadDB, run against a
 * ServerScript on a loopback port that serves a temporary folder. The URL and database name come
 * from the "UrlDB" and "NameDB" preferences. Each test seeds DbManager and DbManagerGrid, presses
 * a page button through press, and compares the status text and the local tables. Error paths come
 * from a wrong database name, a stopped server, a socket that never answers, and a URL changed
 * between two background steps by holding AsyncTask work in a list.
 */
package com.myapp.utente.nfcapp01;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import serverscript.ServerScript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context app;
    private ServerScript server;
    private DbManager db;
    private DbManagerGrid dbG;

    /**
     * Holds a comma, double quotes, a newline and an apostrophe, so a round trip shows the content
     * survives quoting.
     */
    private static final String TEXT = "Hello, \"world\"\nit's me";

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        app = RuntimeEnvironment.getApplication();
        db = new DbManager(app);
        dbG = new DbManagerGrid(app);
        // Port 0 lets the system pick a free port, read back through server.port(); "shop" is the
        // database name the preferences then name.
        server = new ServerScript(0, folder.getRoot(), "shop");
        options("http://127.0.0.1:" + server.port() + "/app/tags.php", "shop");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private void options(String url, String name) {
        app.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
                .putString("UrlDB", url).putString("NameDB", name).commit();
    }

    /** Presses the page's button, which leaves the screen free at once, and waits for its status text to change. */
    private static String press(Activity page, int button, int status) throws InterruptedException {
        TextView stat = (TextView) page.findViewById(status);
        String before = stat.getText().toString();
        long start = System.nanoTime();
        page.findViewById(button).performClick();
        // 500_000_000 ns is half a second, so the click must hand the network work off rather than
        // block the main thread.
        assertTrue("the press waited for the server", System.nanoTime() - start < 500_000_000L);
        // Polls up to 500 times at 10 ms, about five seconds, and idling the looper delivers the
        // result posted back to it. If the text never changes, the old text is returned and the
        // caller's assertion fails on it.
        for (int i = 0; i < 500 && stat.getText().toString().equals(before); i++) {
            Thread.sleep(10);
            Phone.idle();
        }
        return stat.getText().toString();
    }

    private Activity upload(String nomeGrid, String idGrid) {
        Intent i = new Intent(app, UpdateDb.class).putExtra("nomeGrid", nomeGrid).putExtra("idGrid", idGrid);
        return Robolectric.buildActivity(UpdateDb.class, i).setup().get();
    }

    private static String lastUpload(Cursor grid) {
        // A cursor starts before its first row, so it must be moved before reading.
        grid.moveToFirst();
        return grid.getString(grid.getColumnIndex("TimeLastUpG"));
    }

    @Test
    public void uploadThenDownloadBringsTheTagsBackIntoTheirGrids() throws Exception {
        // dbG.save returns the new grid's id; the _NO_UPLOAD time marks a grid that was never
        // uploaded.
        int shelf = dbG.save("Shelf, top", "01-02-2026 09:00:00", "_NO_UPLOAD");
        db.save("04ab", TEXT, "01-02-2026 10:00:00", "Shelf, top", shelf);
        db.save("04cd", "plain", "01-02-2026 10:01:00", "Shelf, top", shelf);

        Activity up = upload("Shelf, top", "" + shelf);
        assertEquals(app.getString(R.string.Update9) + "\n" + app.getString(R.string.Update10) + " 2 tags",
                press(up, R.id.updateB, R.id.status));
        // A successful upload replaces that marker, and a second press on the same page reports
        // Update13.
        assertNotEquals("_NO_UPLOAD", lastUpload(dbG.existGridId(shelf)));
        assertEquals(app.getString(R.string.Update13), press(up, R.id.updateB, R.id.status));

        // Grid and tags are removed, so the download must recreate both from the server.
        dbG.delete(shelf);
        db.deleteTagGrid(shelf);
        Activity down = Robolectric.buildActivity(DownloadDB.class).setup().get();
        String stat = press(down, R.id.downloadB, R.id.statusD);
        // The status starts with Download3 and reports the 2 tags and a count of 1.
        assertTrue(stat, stat.startsWith(app.getString(R.string.Download3)) && stat.contains(": 2 tags") && stat.contains(": 1 "));
        Cursor tags = db.isGridQuery("Shelf, top");
        assertEquals(2, tags.getCount());
        tags.moveToFirst();
        assertEquals("04ab", tags.getString(tags.getColumnIndex("idTag")));
        assertEquals(TEXT, tags.getString(tags.getColumnIndex("Content")));
        assertEquals("01-02-2026 10:00:00", tags.getString(tags.getColumnIndex("Time")));
        // The server's CSV is gone after the download, and downloading again reports Download7.
        assertFalse(new File(folder.getRoot(), "app/Tags.csv").exists());
        assertEquals(app.getString(R.string.Download7), press(down, R.id.downloadB, R.id.statusD));
    }

    @Test
    public void uploadFromAllTagsSendsEveryTagAndSetsEveryGridsTime() throws Exception {
        db.save("01", "a", "01-02-2026 10:00:00", "EmptySheet", 1);
        db.save("02", "b", "01-02-2026 10:00:00", "Other", 9);
        // ALLTAGS with id 0 sends the tags of grids 1 and 9 together.
        String stat = press(upload("ALLTAGS", "0"), R.id.updateB, R.id.status);
        assertTrue(stat, stat.endsWith(" 2 tags"));
        // Grid 0 and grid 1 end up with the same upload time, set by that one upload.
        assertEquals(lastUpload(dbG.existGridId(0)), lastUpload(dbG.existGridId(1)));
        assertNotEquals("no upload", lastUpload(dbG.existGridId(1)));
    }

    @Test
    public void anUnknownDatabaseOrNoServerIsReported() throws Exception {
        // A database name the server does not know gives Update6 on both pages; a stopped server
        // gives Update5.
        options("http://127.0.0.1:" + server.port() + "/app/tags.php", "other");
        assertEquals(app.getString(R.string.Update6), press(upload("EmptySheet", "1"), R.id.updateB, R.id.status));
        assertEquals(app.getString(R.string.Update6),
                press(Robolectric.buildActivity(DownloadDB.class).setup().get(), R.id.downloadB, R.id.statusD));

        server.stop();
        assertEquals(app.getString(R.string.Update5), press(upload("EmptySheet", "1"), R.id.updateB, R.id.status));
    }

    @Test
    public void aSlowServerLeavesThePagesFree() throws Exception {
        for (int button : new int[]{R.id.updateB, R.id.downloadB}) {
            // takes the connection, answers nothing, and is gone after a second
            final ServerSocket slow = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            options("http://127.0.0.1:" + slow.getLocalPort() + "/app/tags.php", "shop");
            new Thread(() -> {
                try {
                    Thread.sleep(1000);
                    slow.close();
                } catch (Exception e) {
                    // closed
                }
            }).start();
            Activity page = button == R.id.updateB ? upload("EmptySheet", "1") : Robolectric.buildActivity(DownloadDB.class).setup().get();
            // The click still returns at once, and the page reports Update5 within press's wait.
            assertEquals(app.getString(R.string.Update5), press(page, button, button == R.id.updateB ? R.id.status : R.id.statusD));
        }
    }

    @Test
    public void aLineDroppedDuringADownloadOrAnUploadIsReportedAndNothingStaleIsImported() throws Exception {
        db.save("01", "a", "01-02-2026 10:00:00", "EmptySheet", 1);
        // a Tags.csv left from an earlier download, and a server that can neither write nor serve a new one
        Files.write(new File(app.getExternalFilesDir(null), "Tags.csv").toPath(),
                "\"1\",\"09\",\"old\",\"01-01-2026 10:00:00\",\"x\",\"Old\"\n".getBytes(StandardCharsets.UTF_8));
        // A directory where the server's Tags.csv would go keeps it from writing that file.
        assertTrue(new File(folder.getRoot(), "app/Tags.csv").mkdirs());
        assertEquals(app.getString(R.string.Download2),
                press(Robolectric.buildActivity(DownloadDB.class).setup().get(), R.id.downloadB, R.id.statusD));
        // Only the seeded tag remains, so the stale local file was not imported.
        assertEquals(1, db.query().getCount());

        // the line drops between the connection check and the tags
        List<Runnable> tasks = new ArrayList<>();
        // Background tasks are collected instead of run, so the test decides when each step
        // happens.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        Activity up = upload("EmptySheet", "1");
        up.findViewById(R.id.updateB).performClick();
        // The first task runs against the live server.
        tasks.remove(0).run();
        Phone.idle();
        ServerSocket gone = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // A port that was just closed, so connecting to it is refused.
        gone.close();   // nothing listens there any more
        options("http://127.0.0.1:" + gone.getLocalPort() + "/app/tags.php", "shop");
        tasks.remove(0).run();
        Phone.idle();
        String stat = ((TextView) up.findViewById(R.id.status)).getText().toString();
        // The second task then fails: Update15, with 0 tags sent.
        assertTrue(stat, stat.startsWith(app.getString(R.string.Update15)) && stat.endsWith(" 0 tags"));
    }
}
