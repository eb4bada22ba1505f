package com.myapp.utente.nfcapp01;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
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
import android.os.Handler;
import android.os.Parcelable;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Pagina di una grid: mostra i suoi tags e salva quelli letti con l'NFC del telefono,
 * con le stesse regole di ReaderActivity (SingleID, Seconds, Access Control Mode).
 */
public class GridMainPage extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    private static final String MY_PREFERENCES = "MyPref";

    private NfcAdapter mNfcAdapter;
    private ImageButton imgACM;
    private TextView numberOfTags;

    String idGrid, nomeGrid;
    MediaPlayer mediaTag, mediaErr;
    Vibrator v;

    DbManager db = new DbManager(this);
    Context ctx = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grid_main_page);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarC);
        setSupportActionBar(toolbar);

        nomeGrid = getIntent().getExtras().getString("nomeGrid");
        idGrid = getIntent().getExtras().getString("idGrid");

        // ChooseGrid riaprira' questa grid al prossimo avvio
        saveLastGrid(idGrid, nomeGrid);

        mediaTag = MediaPlayer.create(this, R.raw.tag);
        mediaErr = MediaPlayer.create(this, R.raw.error);
        v = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        TextView currentGrid = (TextView) findViewById(R.id.currentGrid);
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
                askUserACM(!isAcMod());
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
    }

    @Override
    public void onResume() {
        super.onResume();
        viewList();
        imgACM.setBackground(ContextCompat.getDrawable(this, isAcMod() ? R.drawable.accmodon : R.drawable.buttonfcoff));

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        mNfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
    }

    // Tag letto dall'NFC del telefono
    @Override
    protected void onNewIntent(Intent intent) {
        String action = intent.getAction();
        if (!NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) && !NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                && !NfcAdapter.ACTION_TAG_DISCOVERED.equals(action))
            return;
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null)
            return;
        String uid = Util.toHexString(tag.getId()).replace(" ", "").toLowerCase();
        if (isAcMod())
            signTag(uid);
        else
            saveTag(uid, ndefText(intent));
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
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
            details.putExtra("tagNumber", db.gridQuery(Integer.parseInt(idGrid)).getCount());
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

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private void startForGrid(Class<?> activity) {
        Intent i = new Intent(getApplicationContext(), activity);
        i.putExtra("nomeGrid", nomeGrid);
        i.putExtra("idGrid", idGrid);
        startActivity(i);
    }

    // Torna alla lista delle grid, che al prossimo avvio non riaprira' questa grid
    private void backToGrids() {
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
                    int lang = payload[0] & 0x3F;
                    String charset = (payload[0] & 0x80) == 0 ? "UTF-8" : "UTF-16";
                    text.append(new String(payload, 1 + lang, payload.length - 1 - lang, Charset.forName(charset)));
                } else {
                    text.append(new String(payload, Charset.forName("UTF-8")));
                }
            }
        }
        return text.toString();
    }

    // Salva il tag nella grid se le opzioni SingleID e Seconds lo permettono
    private void saveTag(String uid, String content) {
        Cursor cursort = db.idTimeQuery(uid, Integer.parseInt(idGrid));
        if (isSingleId() && cursort.getCount() != 0) {
            soundError(getString(R.string.AlertGridMain7));
        } else if (!isSingleId() && cursort.getCount() != 0 && !timeOk(cursort)) {
            soundError(getString(R.string.AlertGridMain9));
        } else {
            db.save(uid, content, getSystemTime(), nomeGrid, Integer.parseInt(idGrid));
            soundOk();
            viewList();
        }
    }

    // Access Control Mode: firma un tag della grid, rifiuta quelli sconosciuti
    private void signTag(String uid) {
        Cursor cursors = db.gridQuery(Integer.parseInt(idGrid));
        while (cursors.moveToNext()) {
            if (uid.equals(cursors.getString(cursors.getColumnIndex("idTag")))) {
                soundOk();
                if (cursors.getInt(cursors.getColumnIndex("Signed")) == 1) {
                    showAcm(R.string.ACM2, getString(R.string.ACM3) + "\n" + cursors.getString(cursors.getColumnIndex("SignedTime")), R.drawable.ok_acm_button);
                } else {
                    db.updateSigned(uid, getSystemTime());
                    showAcm(R.string.ACM2, null, R.drawable.ok_acm_button);
                }
                return;
            }
        }
        soundError("");
        showAcm(R.string.ACM1, "", R.drawable.error_acm_button);
    }

    // Dialog ACM che si chiude da sola dopo 3 secondi
    private void showAcm(int title, String message, int image) {
        ImageView img = new ImageView(getApplicationContext());
        img.setImageResource(image);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(getString(title));
        if (message != null)
            builder.setMessage(message);
        builder.setView(img);
        final AlertDialog alert = builder.create();
        alert.show();
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (alert.isShowing()) {
                    alert.dismiss();
                }
            }
        };
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                handler.removeCallbacks(runnable);
            }
        });
        handler.postDelayed(runnable, 3000);
    }

    private void viewList() {
        ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(this, R.layout.mytextview);
        ListView mList = (ListView) findViewById(R.id.listview);

        mList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        mList.setAdapter(mAdapter);

        final Cursor cursor = db.gridQuery(Integer.parseInt(idGrid));
        numberOfTags.setText("N°: " + cursor.getCount());

        while (cursor.moveToNext()) {
            String idTag = cursor.getString(cursor.getColumnIndex("idTag"));
            String content = cursor.getString(cursor.getColumnIndex("Content"));
            String data = cursor.getString(cursor.getColumnIndex("Time"));
            mAdapter.add(idTag + "\n" + data + "\n" + getString(R.string.AlertGridMain11) + " " + buildContentList(content));
        }

        mList.setSelection(mAdapter.getCount() - 1); //scroll to end

        mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                cursor.moveToPosition(i);
                final String idselected = cursor.getString(cursor.getColumnIndex("_id"));
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setTitle(R.string.AlertGridMain13);
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.AlertGridMain14, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent details = new Intent(getApplicationContext(), ViewDetails.class);
                        details.putExtra("idselected", idselected);
                        startActivity(details);
                    }
                });
                builder.setNegativeButton(R.string.AlertGridMain15, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        db.delete(Integer.parseInt(idselected));
                        viewList();
                    }
                });
                builder.show();
                return true;
            }
        });
    }

    private String buildContentList(String content) {
        if (content.contains("\n")) {
            content = content.substring(0, content.indexOf("\n")) + "...";
        } else if (content.length() >= 16) {
            content = content.substring(0, 16) + "...";
        }
        return content;
    }

    private String getSystemTime() {
        SimpleDateFormat formatta = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
        return formatta.format(Calendar.getInstance().getTime());
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(MY_PREFERENCES, MODE_PRIVATE);
    }

    private boolean isSingleId() {
        return prefs().getBoolean("SingleID", false);
    }

    private boolean isAcMod() {
        return prefs().getBoolean("acModOn", false);
    }

    // true se dall'ultima lettura del tag sono passati almeno i secondi delle opzioni
    private boolean timeOk(Cursor cursor) {
        cursor.moveToLast();
        DateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
        try {
            Date dateLast = format.parse(cursor.getString(cursor.getColumnIndex("Time")));
            Date dateIn = format.parse(getSystemTime());
            long secondsPass = (dateIn.getTime() - dateLast.getTime()) / 1000;
            return secondsPass >= prefs().getInt("Seconds", 0);
        } catch (ParseException e1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(getString(R.string.AlertGridMain17) + " " + getString(R.string.AlertGridMain30));
            builder.setMessage(getString(R.string.AlertGridMain31));
            builder.setPositiveButton("OK", null);
            builder.show();
        }
        return true;
    }

    private void soundOk() {
        Integer idAlarm = prefs().getInt("spinnerPos", 0);
        if (idAlarm == 0) {
            v.vibrate(400);
        }
        if (idAlarm == 1) {
            mediaTag.seekTo(0);
            mediaTag.start();
        }
    }

    private void soundError(String mex) {
        Integer idAlarm = prefs().getInt("spinnerPos", 0);
        if (!mex.equals("")) {
            Toast.makeText(getApplicationContext(), mex, Toast.LENGTH_SHORT).show();
        }
        if (idAlarm == 0) {
            long[] pattern = {0, 100, 200, 200, 200};
            v.vibrate(pattern, -1);
        }
        if (idAlarm == 1) {
            mediaErr.seekTo(0);
            mediaErr.start();
        }
    }

    // Attiva (on) o disattiva l'Access Control Mode dopo conferma
    private void askUserACM(final boolean on) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(on ? R.string.AlertGridMain26 : R.string.AlertGridMain28);
        builder.setMessage(R.string.AlertGridMain27);
        builder.setCancelable(false);
        builder.setPositiveButton(on ? R.string.AlertBlueMes5 : R.string.AlertBlueMes6, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                prefs().edit().putBoolean("acModOn", on).apply();
                imgACM.setBackground(ContextCompat.getDrawable(ctx, on ? R.drawable.accmodon : R.drawable.buttonfcoff));
            }
        });
        builder.setNegativeButton(R.string.Cancel, null);
        builder.show();
    }
}
