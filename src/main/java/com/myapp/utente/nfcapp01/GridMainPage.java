/*
 * Shows the tags stored for one grid and records NFC tags read by the phone into it. onCreate
 * takes the grid id and name from the intent and remembers them in shared preferences. onResume
 * refreshes the list and turns on NFC foreground dispatch, so each tag comes back through
 * onNewIntent. When access control mode is on, the tag UID goes to ReaderActivity.signTag.
 * Otherwise it is checked against the SingleID and Seconds rules and saved with its NDEF text,
 * using ReaderActivity for the list, sounds and time.
 */
package com.myapp.utente.nfcapp01;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Pagina di una grid: mostra i suoi tags e salva quelli letti con l'NFC del telefono,
 * con le stesse regole di ReaderActivity (SingleID, Seconds, Access Control Mode).
 */
public class GridMainPage extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Preferences file read and written here for lastIdGrid, lastNameGrid, firstTime, SingleID and
     * acModOn.
     */
    private static final String MY_PREFERENCES = "MyPref";

    private NfcAdapter mNfcAdapter;
    private ImageButton imgACM;
    private TextView numberOfTags;

    String idGrid, nomeGrid;
    MediaPlayer mediaTag, mediaErr;
    Vibrator vibrator;

    DbManager db = new DbManager(this);
    Context ctx = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grid_main_page);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarC);
        setSupportActionBar(toolbar);

        // Both extras are required: getExtras() must be non-null, and idGrid must hold a decimal
        // integer because saveTag parses it.
        nomeGrid = getIntent().getExtras().getString("nomeGrid");
        idGrid = getIntent().getExtras().getString("idGrid");

        // ChooseGrid riaprira' questa grid al prossimo avvio
        saveLastGrid(idGrid, nomeGrid);

        mediaTag = MediaPlayer.create(this, R.raw.tag);
        mediaErr = MediaPlayer.create(this, R.raw.error);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        TextView currentGrid = (TextView) findViewById(R.id.currentGrid);
        // Names of up to 19 characters are shown whole; longer ones keep their first 19 characters
        // plus "...", so a 25-character name becomes 22 characters.
        if (nomeGrid.length() < 20) {
            currentGrid.setText(nomeGrid);
        } else {
            String tmp = nomeGrid.substring(0, 19) + "...";
            currentGrid.setText(tmp);
        }
        numberOfTags = (TextView) findViewById(R.id.numberOfTags);

        imgACM = (ImageButton) findViewById(R.id.imgAcm);
        imgACM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button reads the current mode from preferences on each click and asks to
                // turn it off when on, or on when off.
                if (isAcMod()) {
                    ReaderActivity.askUserACMDeactivation(ctx, imgACM);
                } else {
                    ReaderActivity.askUserACMActivation(ctx, imgACM);
                }
            }
        });

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

        // il tutorial del primo avvio prosegue qui, come ChooseGrid apre il tutorial 1
        if (prefs().getBoolean("firstTime", true)) {
            Intent openTut = new Intent(getApplicationContext(), Tutorial.class);
            openTut.putExtra("tut", 3);
            startActivity(openTut);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        viewList();
        // The icon is reset from preferences on every resume, since the mode may have changed
        // while another screen was open.
        imgACM.setBackground(ContextCompat.getDrawable(this, isAcMod() ? R.drawable.accmodon : R.drawable.buttonfcoff));

        // The PendingIntent targets this class with SINGLE_TOP, so a tag read while this page is
        // on top arrives in onNewIntent of this instance instead of opening a new one. The null
        // filters and tech lists let every tag through.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        if (mNfcAdapter != null)
            mNfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mediaTag != null)   // MediaPlayer.create da null se non riesce
            mediaTag.release();
        if (mediaErr != null)
            mediaErr.release();
    }

    // Tag letto dall'NFC del telefono
    @Override
    protected void onNewIntent(Intent intent) {
        String action = intent.getAction();
        // Intents that are not one of the three NFC discovery actions are ignored.
        if (!NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) && !NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                && !NfcAdapter.ACTION_TAG_DISCOVERED.equals(action))
            return;
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null)
            return;
        // The UID becomes lowercase hex without spaces: bytes 0x04 0xA1 give "04 A1" from
        // Util.toHexString, then "04a1".
        String uid = Util.toHexString(tag.getId()).replace(" ", "").toLowerCase();
        if (isAcMod())
            ReaderActivity.signTag(ctx, db, idGrid, uid, vibrator, mediaTag, mediaErr);
        else
            saveTag(uid, ndefText(intent));
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // With the drawer closed, back always goes to the grid list and clears the remembered
            // grid, instead of returning to the previous screen.
            backToGrids();
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.nav_grids) {
            backToGrids();
        } else if (id == R.id.nav_Generate) {
            startForGrid(EmailPage.class);
        } else if (id == R.id.nav_upload) {
            startForGrid(UpdateDb.class);
        } else if (id == R.id.nav_blue) {
            startForGrid(Bluetooth.class);
        } else if (id == R.id.nav_details) {
            Intent details = new Intent(getApplicationContext(), ViewDetailsGrid.class);
            details.putExtra("nomeGrid", nomeGrid);
            details.putExtra("tagNumber", ReaderActivity.gridTags(db, idGrid).getCount());
            startActivity(details);
        } else if (id == R.id.nav_manage) {
            startActivity(new Intent(getApplicationContext(), Options.class));
        } else if (id == R.id.nav_help) {
            Intent i = new Intent(getApplicationContext(), Tutorial.class);
            i.putExtra("tut", 3);
            startActivity(i);
        } else if (id == R.id.nav_info) {
            Intent i = new Intent(getApplicationContext(), Tutorial.class);
            i.putExtra("tut", 11);
            startActivity(i);
        } else if (id == R.id.nav_buy) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.shopnfc.it/it/")));
        }

        // The drawer is closed after any item, including ids that match no branch.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Opens the given activity with this page's grid name and id as extras.
     */
    private void startForGrid(Class<?> activity) {
        Intent i = new Intent(getApplicationContext(), activity);
        i.putExtra("nomeGrid", nomeGrid);
        i.putExtra("idGrid", idGrid);
        startActivity(i);
    }

    // Torna alla lista delle grid, che al prossimo avvio non riaprira' questa grid
    private void backToGrids() {
        // Stores "_e" and a single space as the last grid, so the saved pair no longer names this
        // grid. Finishing keeps this page out of the back stack.
        saveLastGrid("_e", " ");
        startActivity(new Intent(getApplicationContext(), ChooseGrid.class));
        finish();
    }

    private void saveLastGrid(String id, String nome) {
        SharedPreferences.Editor editor = getSharedPreferences(MY_PREFERENCES, MODE_PRIVATE).edit();
        editor.putString("lastIdGrid", id);
        editor.putString("lastNameGrid", nome);
        editor.apply();
    }

    // Testo dei record NDEF portati dall'intent
    private String ndefText(Intent intent) {
        // Joins the text of every record of every NDEF message, adding a newline before each
        // record after the first. Returns an empty string when the intent carries no messages.
        StringBuilder text = new StringBuilder();
        Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (messages == null)
            return "";
        for (Parcelable message : messages) {
            for (NdefRecord record : ((NdefMessage) message).getRecords()) {
                byte[] payload = record.getPayload();
                if (text.length() > 0)
                    text.append("\n");
                if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)
                        && payload.length > 0) {
                    // In an NFC Forum Text record, the low six bits of the first payload byte give
                    // the language code length, and bit 7 selects UTF-16 over UTF-8. For example,
                    // status 0x02 with language "en" makes the text start at index 3.
                    int lang = payload[0] & 0x3F;
                    String charset = (payload[0] & 0x80) == 0 ? "UTF-8" : "UTF-16";
                    text.append(new String(payload, 1 + lang, payload.length - 1 - lang, Charset.forName(charset)));
                } else {
                    // Any other record, and a Text record with an empty payload, is decoded whole
                    // as UTF-8.
                    text.append(new String(payload, Charset.forName("UTF-8")));
                }
            }
        }
        return text.toString();
    }

    private void viewList() {
        ReaderActivity.viewList(ctx, db, idGrid, (ListView) findViewById(R.id.listview), numberOfTags);
    }

    // Salva il tag nella grid se le opzioni SingleID e Seconds lo permettono
    private void saveTag(String uid, String content) {
        // Looks up earlier reads of this UID in the grid; the cursor stays open through all three
        // branches and is closed after them.
        Cursor cursort = db.idTimeQuery(uid, Integer.parseInt(idGrid));
        // With SingleID on, any earlier read rejects the tag. With it off, an earlier read rejects
        // it only when ReaderActivity.timeOk returns false for that cursor. A first read is always
        // saved.
        if (isSingleId() && cursort.getCount() != 0) {
            ReaderActivity.soundError(ctx, vibrator, mediaErr, getString(R.string.AlertGridMain7));
        } else if (!isSingleId() && cursort.getCount() != 0 && !ReaderActivity.timeOk(ctx, cursort)) {
            ReaderActivity.soundError(ctx, vibrator, mediaErr, getString(R.string.AlertGridMain9));
        } else {
            // The row stores the UID, the NDEF text, the current system time, the grid name and
            // the numeric grid id; the list is then refreshed so the new tag shows at once.
            db.save(uid, content, ReaderActivity.getSystemTime(), nomeGrid, Integer.parseInt(idGrid));
            ReaderActivity.soundOk(ctx, vibrator, mediaTag);
            viewList();
        }
        cursort.close();
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(MY_PREFERENCES, MODE_PRIVATE);
    }

    /**
     * Both options default to false when never stored.
     */
    private boolean isSingleId() {
        return prefs().getBoolean("SingleID", false);
    }

    private boolean isAcMod() {
        return prefs().getBoolean("acModOn", false);
    }
}
