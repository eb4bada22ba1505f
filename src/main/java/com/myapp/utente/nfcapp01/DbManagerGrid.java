package com.myapp.utente.nfcapp01;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

/**  Manager per la gestione della table Raggruppamenti nel database
  * Per interagire con il database è necessario istanziare un oggetto di questa classe.
 */
class DbManagerGrid {
    private DBhelper dbhelper;

    DbManagerGrid(Context ctx) {
        this.dbhelper = new DBhelper(ctx);
    }

    /**
     * Salva il nome del gruppo, la data e orario creazione, le date e orario ultimo upload.
     * @param nomeGrid nome del gruppo di tags deciso dall'utente
     * @param timeg è la data e orario di creazione del gruppo.
     * @param timeUpG l'ultima data di upload del raggruppamento.
    */
      public Integer save(String nomeGrid, String timeg,  String timeUpG) {
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(DatabaseStrings.FIELD_NAMEG, nomeGrid);
        cv.put(DatabaseStrings.FIELD_TIMEG, timeg);
        cv.put(DatabaseStrings.FIELD_TIMELASTUP, timeUpG);

        Integer idc = null;
        String [] column = {DatabaseStrings.FIELD_ID};

        try {
                // Insert  into
                db.insert(DatabaseStrings.TBL_NAME_GRID, null, cv);
            // Query for retrieve idc gruppo;
            String selection = DatabaseStrings.FIELD_NAMEG + " = ?";
            Cursor crs = db.query(DatabaseStrings.TBL_NAME_GRID, column, selection,
                    new String[]{String.valueOf(nomeGrid)}, null, null, null, null);
            crs.moveToFirst();
            idc  = crs.getInt(crs.getColumnIndex(DatabaseStrings.FIELD_ID));
            crs.close();
            } catch (SQLiteException e) {

            }

        return idc;
    }

    /**
     * Rimuove un raggruppamento dal gruppo
     * @param idGrid id del gruppo
     */
    boolean delete(Integer idGrid) {
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        try {
            int chk = db.delete(DatabaseStrings.TBL_NAME_GRID, DatabaseStrings.FIELD_ID
                    + "=?", new String[]{Integer.toString(idGrid)});
            return (chk > 0);
        } catch (SQLiteException e) {
            return false;
        }
    }

    /**
     * Aggiorna il nome del gruppo
     * @param idGrid id del gruppo
     * @param nomeId nuovo nome del gruppo
     * @return true se raggruppamento rirovato
     */
    boolean updateGrid(Integer idGrid, String nomeId) {
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(DatabaseStrings.FIELD_NAMEG, nomeId);
        try {
            // Update
            int chk = db.update(
                    DatabaseStrings.TBL_NAME_GRID,
                    cv,
                    DatabaseStrings.FIELD_ID + "=?",
                    new String[]{Integer.toString(idGrid)});
            return (chk > 0);
        } catch (SQLiteException e) {
            return false;
        }
    }

    /**
     * Aggiorna la data di upload del raggruppamento
     * @param idGrid id del gruppo
     * @param timeUp nuova data di upload
     * @return true se raggruppamento rirovato
     */
    boolean updateGridUpload(Integer idGrid, String timeUp) {
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(DatabaseStrings.FIELD_TIMELASTUP, timeUp);
        try {
            // Update
            int chk = db.update(
                    DatabaseStrings.TBL_NAME_GRID,
                    cv,
                    DatabaseStrings.FIELD_ID + "=?",
                    new String[]{Integer.toString(idGrid)});
            return (chk > 0);
        } catch (SQLiteException e) {
            return false;
        }
    }

    /**
     * Aggiorna la data di upload comune dellintera lista dei raggruppemnti
     * @param timeUp nuova data di upload
     * @return false o true se sono presenti raggruppamenti
     */
    boolean updateAllGridUpload(String timeUp) {
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(DatabaseStrings.FIELD_TIMELASTUP, timeUp);
        try {
            // Update
            int chk = db.update(
                    DatabaseStrings.TBL_NAME_GRID,
                    cv,
                    null,null);
            return (chk > 0);

        } catch (SQLiteException e) {
        }
        return false;
    }

    /**
     * Esegue la query sul database per i raggruppamenti 
     * @return cursor al database.
     */
      Cursor query() {
          Cursor cur = null;
          try {
              cur = dbhelper.getReadableDatabase().query(DatabaseStrings.TBL_NAME_GRID, null, null,
                      null, null, null, null, null);
          } catch (SQLiteException e) {
          }
          return cur;
      }

    /**
     * Ritorna il cursore se il raggruppamento esempio.: nomeid è presente (il nome deve rimanere unico)
     * @param nomeGrid nomeId del gruppo
     * @return cursor al database.
     */
    Cursor existGridQuery(String nomeGrid) {
          Cursor cur = null;
          try {
              SQLiteDatabase db = dbhelper.getReadableDatabase();
              String selection = DatabaseStrings.FIELD_NAMEG + " = ?";
              cur = db.query(DatabaseStrings.TBL_NAME_GRID, null, selection,
                      new String[]{String.valueOf(nomeGrid)}, null, null, null, null);
          } catch (SQLiteException e) {
          }
          return cur;
      }

    /**
     * Esegue la query sui raggruppamenti in base all'id.
     * @param idGrid id del raggruppamento
     * @return cursor.
     */
    Cursor existGridId(Integer idGrid) {
          Cursor cur = null;
          try {
              SQLiteDatabase db = dbhelper.getReadableDatabase();
              String selection = DatabaseStrings.FIELD_ID + " = '" +idGrid+"'";
              cur = db.query(DatabaseStrings.TBL_NAME_GRID, null, selection,
                      null, null, null, null, null);
          } catch (SQLiteException e) {
          }
          return cur;
      }

}
