package com.myapp.utente.nfcapp01;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

/** Manager per la gestione dei tags (scritti e letti)
 * Tag è definito dall'Uid fisico presente sul tag Nfc, (precedentemente scansionato)
 * o definito manualmente dall'utente
 *
 * Per interagire con il database è necessario istanziare un oggetto di questa classe.
 */
class DbManager {
    private DBhelper dbhelper;

    DbManager(Context ctx) {
        dbhelper = new DBhelper(ctx);
    }

    /**
     * Salva tag letto in modo persistente.
     * @param uid contiene l'Uid (non univoco) del tag NFC
     * @param data la data (e opzionalmente l'orario) al tempo di scansione (scrittura)
     * @param content il contenuto del tag NFC
     * @param nomeGrid è il nome del raggruppamento dato dall'utente in run-time a cui appartiene
     * @param idGrid è l'ID del raggruppamento dato dall'utente in run-time a cui appartiene
     * */
    public void save(String uid, String content, String data, String nomeGrid, Integer idGrid) {
        SQLiteDatabase db = dbhelper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put(DatabaseStrings.FIELD_IDTAG, uid);
        cv.put(DatabaseStrings.FIELD_CONTENT, content);
        cv.put(DatabaseStrings.FIELD_TIME, data);
        cv.put(DatabaseStrings.FIELD_TGRIDNAME, nomeGrid);
        cv.put(DatabaseStrings.FIELD_TGRIDID, idGrid);
        cv.put(DatabaseStrings.FIELD_SIGNED, 0);
        cv.put(DatabaseStrings.FIELD_SIGNED_TIME, "never_signed");

        try {
            db.insert(DatabaseStrings.TBL_NAME, null, cv);
        } catch (SQLiteException e) {
        }
    }

    /**
     * Cancella il tag dal libro
     * @param id è l'ID della riga del tag relativo
     * */
    boolean delete(Integer id) {
        SQLiteDatabase db = dbhelper.getWritableDatabase();

        try {
            int chk = db.delete(DatabaseStrings.TBL_NAME, DatabaseStrings.FIELD_ID + "=?", new String[]{Integer.toString(id)});

            return (chk > 0);
        } catch (SQLiteException e) {
            return false;
        }
    }

    /**
     * Cancella un intero raggruppamento dal libro
     * @param idGrid è l'ID del raggruppamento da cancellare
     * */
    boolean deleteTagGrid(Integer idGrid) {
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        try {
            int chk = db.delete(DatabaseStrings.TBL_NAME,
                    DatabaseStrings.FIELD_TGRIDID + "=?",
                    new String[]{Integer.toString(idGrid)});

            return (chk > 0);
        } catch (SQLiteException e) {
            return false;
        }
    }

    /**
     * Aggiorna nome gruppo nei tags
     * @param idGrid è l'ID del gruppo
     * @param nomeId è il nuovo nome del gruppo
     * */
    Cursor updateTag(Integer idGrid, String nomeId) {
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(DatabaseStrings.FIELD_TGRIDNAME, nomeId);

        Cursor cur = null;
        try {
            // Update
            boolean chk = db.update(
                    DatabaseStrings.TBL_NAME,
                    cv,
                    DatabaseStrings.FIELD_TGRIDID + "=?",
                    new String[]{Integer.toString(idGrid)}) > 0;
            // query
            if (chk)
            { String selection = DatabaseStrings.FIELD_TGRIDID + " = '" +idGrid+"'";
            cur = db.query(
                    DatabaseStrings.TBL_NAME,
                    null,
                    selection,
                    null,
                    null,
                    null,
                    null,
                    null);
            }
        } catch (SQLiteException e) {
        }
        return cur;
    }

    /**
     * Esegue la query sul database e restituisce un cursore
     * */
      Cursor query() {
         Cursor cur = null;
         try {
             cur = dbhelper.getReadableDatabase().query(DatabaseStrings.TBL_NAME, null, null,
                     null, null, null, null, null);
         } catch (SQLiteException e) {
         }
         return cur;
     }

    /**
     * Seleziona il tag in base all'ID del raggruppamento di appartenza
     * @param idGrid id del raggruppamento
     * @return cursor.
     */
    Cursor gridQuery(Integer idGrid) {
        Cursor cur = null;
        try {
            SQLiteDatabase db = dbhelper.getReadableDatabase();
            String selection = DatabaseStrings.FIELD_TGRIDID+ " = '" +idGrid+"'";
            cur = db.query(DatabaseStrings.TBL_NAME, null, selection,
                    null, null, null, null, null);
        } catch (SQLiteException e) {
        }
        return cur;
    }

    /**
     * Restituisce il cursore in base al nome del raggruppamento solo se è presente
     * @param nomeGrid nome del raggruppamento
     * @return cursor.
     */
    Cursor isGridQuery(String nomeGrid) {
        Cursor cur = null;
        try {
            SQLiteDatabase db = dbhelper.getReadableDatabase();
            String selection = DatabaseStrings.FIELD_TGRIDNAME + " = ?";
            cur = db.query(DatabaseStrings.TBL_NAME, null, selection,
                    new String[]{String.valueOf(nomeGrid)}, null, null, null, null);
        } catch (SQLiteException e) {
        }
        return cur;
    }

    /**
     * Esegue la query sul database filtro: id riga (univoca),  ma sull'intera table Tags.
     * @param idselected è un valore che corrisponde ad un id riga di una riga cliccata dall'utente
     * @return cursor.
     */
    Cursor dettQuery(String idselected) {
        Cursor cur = null;
        try {
            SQLiteDatabase db = dbhelper.getReadableDatabase();
            String selection = DatabaseStrings.FIELD_ID + " = ?";
            cur = db.query(DatabaseStrings.TBL_NAME, null, selection,
                    new String[]{String.valueOf(idselected)}, null, null, null, null);
        } catch (SQLiteException e) {
        }
        return cur;
    }

    /**
     * Esegue la query sul database filtro: UID (non unico), sull' intera table Tags.
     * Restituisce il cursore relativo ad un singolo campo: il Time della singola riga
     */
    Cursor idTimeQuery(String  uid, Integer idGrid) {
        Cursor cur = null;
        String columns [] = {DatabaseStrings.FIELD_TIME};
        String columnSelection = DatabaseStrings.FIELD_IDTAG + " = ? AND " +
                                 DatabaseStrings.FIELD_TGRIDID+ " = ?";
        String[] args = {uid, Integer.toString(idGrid)};

        try {
            SQLiteDatabase db = dbhelper.getReadableDatabase();
            cur = db.query(DatabaseStrings.TBL_NAME, columns, columnSelection,
                    args, null, null, null, null);
        } catch (SQLiteException e) {
        }
        return cur;
    }

    /**
     *  Segna il tag come firmato: flag che indica se la riga del tag è aggiunta ad un raggruppamento
     *  e il time della firma. Restituisce null se nessun tag è stato aggiornato.
      */
    Boolean updateSigned(String uid, Integer idGrid, String time) {
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(DatabaseStrings.FIELD_SIGNED, 1);
        cv.put(DatabaseStrings.FIELD_SIGNED_TIME, time);

        Boolean chk = null;
        try {
            // Update
             if (db.update(
                    DatabaseStrings.TBL_NAME,
                    cv,
                    DatabaseStrings.FIELD_IDTAG + "=? AND " + DatabaseStrings.FIELD_TGRIDID + "=?",
                    new String[]{uid, Integer.toString(idGrid)}) > 0) {
                 chk = true;
             }
        } catch (SQLiteException e) {
        }
        return chk;
    }

    /**
     * Restituisce il cursore di tutti i tags già firmati/inseriti in un gruppo
     * @param idGrid id del raggruppamento
     * @return cursor.
     */
    Cursor signedQuery(Integer idGrid) {
        Cursor cur = null;
        String columnSelection = DatabaseStrings.FIELD_SIGNED + " = ? AND " +
                                 DatabaseStrings.FIELD_TGRIDID+ " = ?";
        String[] args = {"1", Integer.toString(idGrid)};

        try {
            SQLiteDatabase db = dbhelper.getReadableDatabase();
            cur = db.query(DatabaseStrings.TBL_NAME, null, columnSelection,
                     args, null, null, null, null);
        } catch (SQLiteException e) {
        }
        return cur;
    }
}
