/*
 * Reads and writes the employe table, which holds the configured account. open must run before any
 * other call, because sqLiteDatabase stays null until then. Writes take raw ContentValues keyed by
 * the column names below: ajoutE inserts under a given _id and modifierE updates by _id. Reads go
 * through getE, which turns one row into an Employe through cursorToEmploye, and that method
 * depends on the order of allColumns.
 */
package beldalia.smartgestdom.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import beldalia.smartgestdom.modeles.Employe;
import beldalia.smartgestdom.util.Databases;

public class EmployeDao {

    // database fields
    private SQLiteDatabase sqLiteDatabase;
    /**
     * Obtained from Databases.getInstance in the constructor; close calls close on this object
     * rather than on sqLiteDatabase.
     */
    private Databases databases;

    // table and column names
    public static final String TABLE_EMPLOYE = "employe";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_SOCIETE = "id_societe";
    public static final String COLUMN_MACHINE = "machine";
    public static final String COLUMN_LOGIN = "login";
    public static final String COLUMN_PASSWORD = "password";
    public static final String COLUMN_MAJ = "maj";
    public static final String COLUMN_IDUSG = "idusg";
    public static final String COLUMN_TYPE_TG = "type_telegestion";
    public static final String COLUMN_CONTACT_ADMIN = "contact_administratif";
    public static final String COLUMN_INTERVAL = "interval_nb_hr";
    public static final String COLUMN_SYNCHRO_AUTO = "synchro_auto";
    public static final String COLUMN_GPS_MAPS = "contact_gps_maps";
    public static final String COLUMN_TEL_APPELER = "contact_tel_appeler";

    /**
     * cursorToEmploye reads by these positions.
     */
    public static final String[] allColumns = {
            COLUMN_ID,
            COLUMN_SOCIETE,
            COLUMN_MACHINE,
            COLUMN_LOGIN,
            COLUMN_PASSWORD,
            COLUMN_MAJ,
            COLUMN_IDUSG,
            COLUMN_TYPE_TG,
            COLUMN_CONTACT_ADMIN,
            COLUMN_INTERVAL,
            COLUMN_SYNCHRO_AUTO,
            COLUMN_GPS_MAPS,
            COLUMN_TEL_APPELER
    };

    public EmployeDao(Context context) {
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
        Cursor c = sqLiteDatabase.query(TABLE_EMPLOYE, allColumns, null, null, null, null, null);
        c.moveToFirst();
        return c;
    }

    /**
     * Stores the user's row under the given _id; true when it was written.
     */
    public boolean ajoutE(ContentValues values, int id) {
        // The given id overwrites any _id already in values, so the caller's ContentValues object
        // leaves this call with _id set.
        values.put(COLUMN_ID, id);
        // insert returns -1 on failure, so the comparison yields false then. For example,
        // inserting with id 1 returns row id 1 and yields true.
        return sqLiteDatabase.insert(TABLE_EMPLOYE, null, values) > 0;
    }

    /**
     * Null when no row has this _id.
     */
    public Employe getE(int id) {
        Employe employe = null;
        // _id is matched through a bound argument, so at most one row comes back; only the first
        // row is read.
        Cursor cursor = sqLiteDatabase.query(TABLE_EMPLOYE, allColumns, COLUMN_ID + " = ?", new String[]{String.valueOf(id)}, null, null, null);
        cursor.moveToFirst();
        // getCount guards the empty case, where moveToFirst leaves no row to read and the method
        // returns null.
        if (cursor.getCount() > 0) {
            employe = cursorToEmploye(cursor);
        }
        cursor.close();
        return employe;
    }

    /**
     * It returns false without touching the database when there is nothing to set.
     */
    public boolean modifierE(ContentValues contentValues, int id) {
        // The update count is 0 when no row has this id, so the method also returns false when the
        // row is missing.
        if (contentValues.size() > 0)
            return sqLiteDatabase.update(TABLE_EMPLOYE, contentValues, COLUMN_ID + " = ?", new String[]{String.valueOf(id)}) > 0;
        else
            return false;
    }

    /**
     * Each index matches the position of its column in allColumns, for example index 4 is password
     * and index 9 is interval_nb_hr. Reordering that array without changing these reads would put
     * values into the wrong fields.
     */
    private Employe cursorToEmploye(Cursor cursor) {
        Employe employe = new Employe();
        employe.setIdEmploye(cursor.getInt(0));
        employe.setId_societe(cursor.getString(1));
        employe.setMachine(cursor.getString(2));
        employe.setLogin(cursor.getString(3));
        employe.setPassword(cursor.getString(4));
        employe.setMaj(cursor.getString(5));
        employe.setIdUsg(cursor.getString(6));
        employe.setIdTG(cursor.getString(7));
        employe.setContact_admin(cursor.getString(8));
        // Indexes 9 to 12 are read as ints, while all the other stored columns are read as
        // strings.
        employe.setSGD_SYNCHRO_MAN_interval_nb_hr(cursor.getInt(9));
        employe.setSGD_SYNCHRO_AUTO(cursor.getInt(10));
        employe.setSGD_CONTACT_gps_maps(cursor.getInt(11));
        employe.setSGD_CONTACT_tel_appeler(cursor.getInt(12));
        return employe;
    }
}
