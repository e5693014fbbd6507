/*
 * Stores history lines in the Historique table of the Databases helper and reads them back as
 * Historique objects. open() must run before any query, insert, update or delete, because those
 * use the SQLiteDatabase it fetches; close() closes the helper itself. Writes map a Historique to
 * column values through getContentValues and leave _id out of them. Reads map each row back
 * through cursorToHistorique by column position in allColumns. updateAllState and vider act on
 * every row at once.
 */
package beldalia.smartgestdom.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import beldalia.smartgestdom.modeles.Historique;
import beldalia.smartgestdom.util.Databases;

public class HistoriqueDao {

    // database fields
    private SQLiteDatabase sqLiteDatabase;
    private Databases databases;

    // table and column names
    public static final String TABLE_HISTORIQUE = "Historique";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_TYPE = "type_operation";
    public static final String COLUMN_METHODE = "methode";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_STATUS = "status";

    /**
     * cursorToHistorique reads by these positions.
     */
    public static final String[] allColumns = {
            COLUMN_ID,
            COLUMN_DATE,
            COLUMN_TYPE,
            COLUMN_METHODE,
            COLUMN_DESCRIPTION,
            COLUMN_STATUS
    };

    public HistoriqueDao(Context context) {
        databases = Databases.getInstance(context);
    }

    public void open() throws SQLException {
        sqLiteDatabase = databases.getWritableDatabase();
    }

    public void close() {
        databases.close();
    }

    /**
     * The cursor comes back already on its first row. The caller must close it.
     */
    public Cursor liste() {
        Cursor c = sqLiteDatabase.query(TABLE_HISTORIQUE, allColumns, null, null, null, null, null);
        // On an empty table moveToFirst returns false and leaves the cursor after the last row, so
        // callers should check getCount or isAfterLast before reading.
        c.moveToFirst();
        return c;
    }

    private ContentValues getContentValues(Historique historique) {
        ContentValues values = new ContentValues();
        // _id is not put, so SQLite assigns it; status is put as the int held by the model, which
        // is 0 unless setStatus was called.
        values.put(COLUMN_DATE, historique.getDate());
        values.put(COLUMN_TYPE, historique.getType_operation());
        values.put(COLUMN_METHODE, historique.getMethode());
        values.put(COLUMN_DESCRIPTION, historique.getDescription());
        values.put(COLUMN_STATUS, historique.getStatus());
        return values;
    }

    public boolean ajoutHistorique(Historique historique) {
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, so any id
        // above 0 counts as success.
        return sqLiteDatabase.insert(TABLE_HISTORIQUE, null, getContentValues(historique)) > 0;
    }

    /**
     * Newest first. The dates are "dd/MM/yyyy ..." texts that do not sort, so the order is by _id.
     */
    public List<Historique> getAllHistoriques() {
        List<Historique> historiques = new ArrayList<Historique>();
        // With ids 1, 2 and 3 in the table, the list comes back in the order 3, 2, 1.
        Cursor cursor = sqLiteDatabase.query(TABLE_HISTORIQUE, allColumns, null, null, null, null, COLUMN_ID + " DESC");
        cursor.moveToFirst();
        // On an empty result this loop never runs, because moveToFirst left the cursor after the
        // last row, and an empty list is returned.
        while (!cursor.isAfterLast()) {
            historiques.add(cursorToHistorique(cursor));
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return historiques;
    }

    /**
     * Marks every entry as sent.
     */
    public void updateAllState() {
        ContentValues values = new ContentValues();
        values.put(COLUMN_STATUS, 1);
        // The null where clause makes the update reach every row, whatever its current status.
        sqLiteDatabase.update(TABLE_HISTORIQUE, values, null, null);
    }

    private Historique cursorToHistorique(Cursor cursor) {
        // Index 0 (_id) is skipped because Historique has no id field, so positions 1 to 5 must
        // keep allColumns' order.
        Historique historique = new Historique(cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4));
        // status is not a constructor argument, so it is set after construction from column 5.
        historique.setStatus(cursor.getInt(5));
        return historique;
    }

    public void vider() {
        // The null where clause deletes every history row.
        sqLiteDatabase.delete(TABLE_HISTORIQUE, null, null);
    }
}
