package com.myapp.utente.nfcapp01;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

/** Manager per la gestione degli indrizzi email il database
 * Per interagire con il database è necessario istanziare un oggetto di questa classe.
 */
class DbManagerEmail {
    private DBhelper dbhelper;

    DbManagerEmail(Context ctx) {
        this.dbhelper = new DBhelper(ctx);
    }

    /**
     * Salva l'indrizzo email data dall'utente
     * @param emailAddress è l'email data dall'utente
     * */
    public void save(String emailAddress) {
        SQLiteDatabase db = dbhelper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put(DatabaseStrings.FIELD_EMAIL, emailAddress);

        try {
                db.insert(DatabaseStrings.TBL_NAME_EMAIL, null, cv);
            } catch (SQLiteException e) {
            }
    }

    /**
     * Cancella l'indrizzo email selezionato dall'utente
     * @param position è l'id della riga della table
     * */
    boolean delete(Integer position) {
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        try {
            int chk = db.delete(DatabaseStrings.TBL_NAME_EMAIL, DatabaseStrings.FIELD_ID
                    + "=?", new String[]{Integer.toString(position)});
            return (chk > 0);
        } catch (SQLiteException e) {
            return false;
        }
    }

    /**
     * Esegue la query sul database delle email e restituisce il cursore relativo
     * */
    Cursor query() {
        Cursor cur = null;
        try {
            cur = dbhelper.getReadableDatabase().query(DatabaseStrings.TBL_NAME_EMAIL, null, null,
                    null, null, null, null, null);
        } catch (SQLiteException e) {
        }
        return cur;
    }
}
