/*
 * Entry screen that lists saved grids, creates new ones and routes to the app's other screens
 * through a navigation drawer. onCreate reads shared preferences first. If a last grid id is
 * stored, it goes straight to GridMainPage and finishes; otherwise, when launched from ACTION_MAIN
 * with NFC off, it may prompt for NFC. Both the grid table (DbManagerGrid) and the tag table
 * (DbManager) are checked for duplicate names and are both cleared on delete. viewListGrid keeps
 * one open cursor whose row order matches the list positions, and its click handlers read that
 * cursor. onResume rebuilds the list and turns on NFC foreground dispatch.
 */
package com.myapp.utente.nfcapp01;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ChooseGrid extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Name of the private SharedPreferences file holding firstTime, noNFC, lastIdGrid and
     * lastNameGrid.
     */
    private static final String MY_PREFERENCES = "MyPref";

    /**
     * Built at field initialisation with this activity as context, before onCreate runs.
     */
    DbManagerGrid dbManagerG = new DbManagerGrid(this);
    DbManager dbManager = new DbManager(this);

    private NfcAdapter mNfcAdapter;

    Context ctx = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_grid);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarC);
        setSupportActionBar(toolbar);

        // Visualizzo le grid presenti nel database
        viewListGrid();

        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        Intent i = getIntent();
        // onNewIntent is empty below, so this call has no effect.
        onNewIntent(i);

        SharedPreferences sharedPref = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
        Boolean firstTime = sharedPref.getBoolean("firstTime", true);
        Boolean noNFC = sharedPref.getBoolean("noNFC", true);
        // The defaults "_e" and " " are what a missing saved grid yields; "0" is the id the drawer
        // uses with "ALLTAGS".
        String idLastG = sharedPref.getString("lastIdGrid", "_e");
        String nomeLastG = sharedPref.getString("lastNameGrid", " ");

        if (firstTime) {
            Intent openTut = new Intent(getApplicationContext(), Tutorial.class);
            openTut.putExtra("tut", 1);
            startActivity(openTut);
        }

        // The tutorial, if due, has already been started; return skips the NFC prompt, the create
        // button and the drawer setup, since this activity is finishing.
        if ((!idLastG.equals("_e") && !idLastG.equals("0"))) {   // riapre automaticamente l'ultima grid usata
            Intent main = new Intent(getApplicationContext(), GridMainPage.class);
            main.putExtra("idGrid", idLastG);
            main.putExtra("nomeGrid", nomeLastG);
            main.putExtra("autoStart", "yes");    // questo extra indica che l'avvio non è manuale
            startActivity(main);
            finish();
            return;
        }

        // If the intent has no action or the device has no NFC adapter, the NullPointerException
        // is caught and printed, so the prompt is simply skipped.
        try {
            String action = getIntent().getAction();
            if (action.equals(Intent.ACTION_MAIN)) {
                if (!mNfcAdapter.isEnabled() && noNFC)
                    askUserActivation();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        final EditText nomeGrid = (EditText) findViewById(R.id.nameGrid);

        Button creaGrid = (Button) findViewById(R.id.newGrid);
        creaGrid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Strips at most one space from each end and turns every ' into ", so "  Bob's  "
                // becomes " Bob"s ".
                String nome = removeFirstLastSpace(nomeGrid.getText().toString()).replace("'", "\"");
                // Empty or multi-line names are rejected and the field text turns to the error
                // colour.
                if (nome.equals("") || nome.contains("\n")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    builder.setMessage(R.string.AlertChoose2);
                    builder.setCancelable(false);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                    nomeGrid.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.editTextErrata));

                } else if (isPresente(dbManager, dbManagerG, nome)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    builder.setMessage(R.string.AlertChoose1);
                    builder.setCancelable(false);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                    nomeGrid.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.editTextErrata));
                } else {

                    // save returns the new row id; it is passed on as a String because every
                    // screen reads idGrid as a String extra.
                    Integer idCreatedGrid = dbManagerG.save(nome, getSystemTime(), "_NO_UPLOAD");

                    Intent goMain = new Intent(getApplicationContext(), GridMainPage.class);
                    goMain.putExtra("idGrid", Integer.toString(idCreatedGrid));
                    goMain.putExtra("nomeGrid", nome);
                    startActivity(goMain);
                    finish();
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
    }

    @Override
    public void onResume(){
        super.onResume();

        // Rebuilding here shows grids created or deleted while another screen was on top.
        viewListGrid();

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        if (mNfcAdapter != null)
            mNfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
    }

    @Override
    protected void onNewIntent(Intent i) {
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only a closed drawer leads to the exit confirmation.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(R.string.AlertExit1);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.AlertExit2, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // If the Bluetooth screen was never opened, vWand is still null; that
                    // exception is ignored, and System.exit then ends the whole process.
                    try {
                        Bluetooth.vWand.disconnect();
                    } catch (Exception ex) {
                        // do nothing
                    }
                    System.exit(0);
                }
            });
            builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // doNothing
                }
            });
            builder.show();
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_Generate) {
            Intent email = new Intent(getApplicationContext(), EmailPage.class);
            // "ALLTAGS" with id "0" targets all tags rather than one grid.
            email.putExtra("nomeGrid", "ALLTAGS");
            email.putExtra("idGrid", "0");
            startActivity(email);
        } else if (id == R.id.nav_manage) {
            Intent opt = new Intent(getApplicationContext(), Options.class);
            startActivity(opt);
        } else if (id == R.id.nav_blue) {
            Intent blue = new Intent(getApplicationContext(), Bluetooth.class);
            // An empty name and "_e" tell the Bluetooth screen that there is no current grid, so
            // its ACR button only shows an alert.
            blue.putExtra("nomeGrid", "");
            blue.putExtra("idGrid", "_e");
            startActivity(blue);
        }
        else if (id == R.id.nav_upload) {
            Intent upload = new Intent(getApplicationContext(), UpdateDb.class);
            upload.putExtra("nomeGrid", "ALLTAGS");
            upload.putExtra("idGrid", "0");
            startActivity(upload);
        } else if (id == R.id.nav_down) {
            Intent down = new Intent(getApplicationContext(), DownloadDB.class);
            startActivity(down);
        } else if (id == R.id.nav_help) {
            Intent i = new Intent(getApplicationContext(), Tutorial.class);
            i.putExtra("tut", 1);
            startActivity(i);
        } else if (id == R.id.nav_info) {
            Intent i = new Intent(getApplicationContext(), Tutorial.class);
            i.putExtra("tut", 11);
            startActivity(i);
        } else if (id == R.id.nav_buy) {
            Uri uri = Uri.parse("http://www.shopnfc.it/it/");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } else if (id == R.id.nav_exit) {

            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(R.string.AlertExit1);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.AlertExit2, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        Bluetooth.vWand.disconnect();
                    } catch (Exception ex) {
                        // do nothing
                    }
                    System.exit(0);
                }
            });
            builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // doNothing
                }
            });
            builder.show();
        }

        // Runs for every item, including exit while its dialog is still showing.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    // Visualizza la lista delle grid salvate nell'interfaccia
    private void viewListGrid() {

        // create an adapter
        final ArrayAdapter<String> mAdapter = new ArrayAdapter<>(this, R.layout.mytextview);

        final ListView mList = (ListView) findViewById(R.id.listGrid);

        mList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Asks the parent not to intercept touches so the list can scroll inside a
                // scrolling parent; returning false lets the list handle the event itself.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        mList.setAdapter(mAdapter);

        // The cursor stays open because the click listeners below read it by position.
        final Cursor cursor = dbManagerG.query();

        for (int i = 0; i < cursor.getCount(); i++) {
            // A new cursor starts before the first row, so the first move(1) lands on row 0 and
            // the loop reads each row once, in the order the adapter shows them.
            cursor.move(1);
            String nome = cursor.getString(cursor.getColumnIndex("Content"));
            mAdapter.add(nome);
        }

        // create a click listener for list items
        AdapterView.OnItemClickListener ClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Works only because list positions equal cursor rows, as filled above.
                cursor.moveToPosition(position);

                String idGrid = cursor.getString(cursor.getColumnIndex("_id"));
                String nomeGrid = cursor.getString(cursor.getColumnIndex("Content"));

                Intent goMain = new Intent(getApplicationContext(), GridMainPage.class);
                goMain.putExtra("idGrid", idGrid);
                goMain.putExtra("nomeGrid", nomeGrid);
                startActivity(goMain);
                finish();
            }
        };
        // se premiamo un elemento della lista si apre la grid corrispondente
        mList.setOnItemClickListener(ClickListener);

        AdapterView.OnItemLongClickListener LongClickListener = new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // The first row cannot be deleted or sent to Dialog0R; pressing it shows the
                // AlertChoose7 alert instead.
                if (position != 0) {
                    cursor.moveToPosition(position);

                    // Captured as finals so the dialog buttons still use this grid even after
                    // viewListGrid swaps in a new cursor.
                    final String idGrid = cursor.getString(cursor.getColumnIndex("_id"));
                    final String nomeGrid = cursor.getString(cursor.getColumnIndex("Content"));

                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    builder.setTitle(getString(R.string.ChooseGrid4) + ": " + nomeGrid);
                    // bottone 0R
                    builder.setPositiveButton(R.string.AlertChoose5, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // richiamo la dialog 0R
                            Intent d0R = new Intent(getApplicationContext(), Dialog0R.class);
                            d0R.putExtra("idGrid", idGrid);
                            d0R.putExtra("nomeGrid", nomeGrid);
                            startActivity(d0R);
                        }
                    });
                    // bottone delete
                    builder.setNegativeButton(R.string.AlertChoose6, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                            builder.setTitle(R.string.AlertChoose3);
                            builder.setMessage(R.string.AlertChoose4);
                            builder.setPositiveButton(R.string.AlertChoose6, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Removes the grid row and then its tags, and rebuilds the
                                    // list so the deleted grid disappears.
                                    dbManagerG.delete(Integer.parseInt(idGrid));
                                    dbManager.deleteTagGrid(Integer.parseInt(idGrid));
                                    viewListGrid();
                                }
                            });
                            builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //donothing
                                }
                            });
                            builder.show();
                        }
                    });
                    builder.show();
                    // The list is rebuilt right away, before the user picks a button; the dialog
                    // works from the captured idGrid and nomeGrid.
                    viewListGrid();
                }else{
                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    builder.setTitle(R.string.AlertChoose7);
                    builder.setMessage(R.string.AlertChoose8);
                    builder.setCancelable(false);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                    viewListGrid();
                }
                return true;
            }
        };
        mList.setOnItemLongClickListener(LongClickListener);

    }

    // Controlla nel database se il nome della grid che vogliamo creare (nomeNewGrid)
    // è presente o meno. Torna vero se è presente, falso se non è presente
    static boolean isPresente(DbManager dbManager, DbManagerGrid dbManagerG, String nomeNewGrid) {
        // A name counts as taken if either the tag table or the grid table returns at least one
        // row for it; both cursors are closed before returning.
        Cursor crs = dbManager.isGridQuery(nomeNewGrid);
        Cursor cursor = dbManagerG.existGridQuery(nomeNewGrid);

        boolean presente = crs.getCount() != 0 || cursor.getCount() != 0;
        crs.close();
        cursor.close();
        return presente;
    }

    // Ritorna l'orario attuale in formato: dd-mm-yyyy HH:MM:SS
    private String getSystemTime() {
        // Uses the default time zone and locale; in the pattern MM is the month, mm the minutes
        // and HH a 24-hour clock.
        Calendar c = Calendar.getInstance();
        SimpleDateFormat formatta = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
        return formatta.format(c.getTime());
    }


    private void askUserActivation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.AlertNFCMes1);
        builder.setMessage(getString(R.string.AlertNFCMes2) + "\n" + getString(R.string.AlertNFCMes5));
        builder.setCancelable(false);
        builder.setPositiveButton("SET", new
                DialogInterface.OnClickListener() {
                    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system NFC settings; Settings.ACTION_NFC_SETTINGS needs API
                        // level 16, hence the annotation.
                        startActivityForResult(new Intent(Settings.ACTION_NFC_SETTINGS), 0);
                    }
                });
        // Cancel only closes the dialog; it appears again on the next ACTION_MAIN launch while NFC
        // is off and noNFC reads true.
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    /**
     * Trims only the ' ' character, one per end: "  ab  " becomes " ab ". A single " " becomes "",
     * which the second check guards before calling charAt.
     */
    private String removeFirstLastSpace(String stringa) {
        if (!stringa.equals("")) {

            if (stringa.charAt(0) == ' ')
                stringa = stringa.substring(1);

            if (!stringa.equals("") && stringa.charAt(stringa.length() - 1) == ' ')
                stringa = stringa.substring(0, stringa.length() - 1);

        }
        return stringa;
    }

}
