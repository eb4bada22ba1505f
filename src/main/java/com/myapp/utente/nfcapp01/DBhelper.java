/*
 * Builds the app's SQLite schema the first time the database is opened: a Tags table for scanned
 * tags, a Grids table for named groups, and an EmailsAddresses table. It then seeds Grids with two
 * starting groups. DbManager, DbManagerEmail and DbManagerGrid each create their own instance with
 * the same name and version, so they all share one database file.
 */
package com.myapp.utente.nfcapp01;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** Helper per la creazione del database dell' app  */
class DBhelper extends SQLiteOpenHelper {
    /** Versione del database*/
    private static final int DATABASE_VERSION = 1;

    DBhelper(Context context) {
        // SQLiteOpenHelper calls onCreate only when the file does not exist yet, on the first
        // getReadableDatabase or getWritableDatabase call.
        super(context, DatabaseStrings.DBNAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        /** Crea le tabelle del database  */
        Calendar c = Calendar.getInstance();
        SimpleDateFormat formatta = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
        // The timestamp is computed once, so both seeded groups get the same creation time.
        String dataAttuale = formatta.format(c.getTime());

        // Tags rows point to a group by TGridId and also copy its name into TGridName. Nothing
        // links the two tables, so a rename has to update both tables, as Dialog0R does.
        String q11 = "CREATE TABLE " + DatabaseStrings.TBL_NAME
                                     + " ( " + DatabaseStrings.FIELD_ID        + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                                             + DatabaseStrings.FIELD_IDTAG     + " TEXT,"
                                             + DatabaseStrings.FIELD_CONTENT   + " TEXT,"
                                             + DatabaseStrings.FIELD_TIME      + " TEXT,"
                                             + DatabaseStrings.FIELD_TGRIDNAME + " TEXT,"
                                             + DatabaseStrings.FIELD_SIGNED + " INTEGER,"
                                             + DatabaseStrings.FIELD_SIGNED_TIME   + " TEXT,"
                                             + DatabaseStrings.FIELD_TGRIDID   + " INTEGER" + ")";
        db.execSQL(q11);

        // The group name column is also called "Content", the same column name Tags uses for tag
        // content.
        String q12 = "CREATE TABLE " + DatabaseStrings.TBL_NAME_GRID
                                     + " ( " + DatabaseStrings.FIELD_ID              + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                                             + DatabaseStrings.FIELD_TIMEG           + " TEXT,"
                                             + DatabaseStrings.FIELD_TIMELASTUP      + " TEXT,"
                                             + DatabaseStrings.FIELD_NAMEG     + " TEXT" + ")";
        db.execSQL(q12);

        String q13 = "CREATE TABLE " + DatabaseStrings.TBL_NAME_EMAIL
                                     + " ( " + DatabaseStrings.FIELD_ID    + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                                             + DatabaseStrings.FIELD_EMAIL + " TEXT" + ")";
        db.execSQL(q13);

        /** Inserisce i nomi per i raggruppamenti iniziali di tags */
        String q15 = "INSERT INTO " + DatabaseStrings.TBL_NAME_GRID + "( " + DatabaseStrings.FIELD_TIMEG + "," + DatabaseStrings.FIELD_TIMELASTUP + "," + DatabaseStrings.FIELD_NAMEG
                + ") VALUES ('" + dataAttuale + "','no upload','EmptySheet')";
        // This row takes its id from AUTOINCREMENT, which is 1 on the empty table, and stores the
        // literal 'no upload' as its last-upload value.
        db.execSQL(q15);

        String q16 = "INSERT INTO " + DatabaseStrings.TBL_NAME_GRID + "( " + DatabaseStrings.FIELD_ID + "," + DatabaseStrings.FIELD_TIMEG + "," + DatabaseStrings.FIELD_NAMEG
                + ") VALUES (0,'" + dataAttuale + "','ALLTAGS')";
        // ALLTAGS is given the explicit id 0, outside the autoincrement sequence, and its
        // last-upload column is left NULL.
        db.execSQL(q16);
    }

    /**
     * This is called only when DATABASE_VERSION is higher than the stored version, so with the
     * version at 1 it never runs.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
