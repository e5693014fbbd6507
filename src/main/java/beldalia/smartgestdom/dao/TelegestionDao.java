/*
 * Persists Telegestion objects, each tied to an agenda entry through idagenda, in one SQLite table
 * reached through the shared Databases helper. open() or read() must run first to set the handle
 * that every query uses, and close() ends the session through the helper. Reads select allColumns
 * and map rows through cursorToTelegestion by position, so the projection order and that method
 * must change together. Lookups use three different keys: _id for modifierTelG, idTG for getE and
 * delete, and idagenda for getByIdAgenda and deleteByIdAgenda. getListNotSent picks rows whose
 * arrival or departure sync column holds the text ERROR.
 */
package beldalia.smartgestdom.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import beldalia.smartgestdom.modeles.Telegestion;
import beldalia.smartgestdom.util.Databases;

public class TelegestionDao {

	public static final String TABLE_TELEGESTION = "telegestion";
	/**
	 * COLUMN_ID is idTG, a separate integer column that may be null, while COLUMN_Id is the
	 * autoincrement key _id; the two constants differ only in letter case.
	 */
	public static final String COLUMN_ID = "idTG";
	public static final String COLUMN_Id = "_id";
	public static final String COLUMN_AGENDA = "idagenda";
	public static final String COLUMN_DATE   =  "date";
	public static final String COLUMN_PREVISION   =  "prevision";
	public static final String COLUMN_HD   =  "heureD";
	public static final String COLUMN_HF   =  "heureF";
	public static final String COLUMN_VALIDITE  = "validite";
	public static final String COLUMN_NB_KM  = "nb_km";
	public static final String COLUMN_APPELE  = "appele";
	public static final String COLUMN_APPELLANT = "appellant";
	public static final String COLUMN_ARRIVE_SYNCHRO ="arrive_synchro";
	public static final String COLUMN_DEPART_SYNCHRO ="depart__synchro";
    public static final String COLUMN_ARRIVE_METHODE ="arrive_met";
    public static final String COLUMN_DEPART_METHODE ="depart__meth";

	//rédaction pour création de la base de donnée
		public static final String DATABASE_CREATE = "create table  "+TABLE_TELEGESTION+"(" 
		+ COLUMN_Id + " integer primary key autoincrement default 1, "
		+ COLUMN_ID + " integer, "
        + COLUMN_AGENDA + " integer not null, "
		+ COLUMN_DATE + " text not null ,"
		+ COLUMN_PREVISION + " text not null ,"
		+ COLUMN_HD + " text not null ,"
		+ COLUMN_HF + " text not null ,"
        + COLUMN_VALIDITE + " text not null,"
        + COLUMN_ARRIVE_METHODE + " integer ,"
        + COLUMN_DEPART_METHODE + " integer ,"
        + COLUMN_APPELLANT + " text ,"
        + COLUMN_APPELE + " text ,"
        + COLUMN_NB_KM + " real default 0 ,"
        + COLUMN_ARRIVE_SYNCHRO + " text ,"
        + COLUMN_DEPART_SYNCHRO + " text"
        + ") ;";


	/**
	 * cursorToTelegestion reads by these positions, for example 6 is idagenda and 11 is appellant.
	 * Keep both in step when adding or moving a column.
	 */
	public static final String[] allColumns = {
			COLUMN_Id,
            COLUMN_DATE,
			COLUMN_PREVISION,
			COLUMN_HD,
			COLUMN_HF,
			COLUMN_VALIDITE,
			COLUMN_AGENDA,
			COLUMN_ARRIVE_SYNCHRO,
            COLUMN_DEPART_SYNCHRO,
            COLUMN_ARRIVE_METHODE,
            COLUMN_DEPART_METHODE,
            COLUMN_APPELLANT,
            COLUMN_APPELE,
            COLUMN_NB_KM

	};
	// database fields
	private SQLiteDatabase sqLiteDatabase;
	/**
	 * Obtained from Databases.getInstance in the constructor; open(), read() and isOpen() all take
	 * their handles from it.
	 */
	private Databases databases;

	public TelegestionDao(Context context) {
		databases = Databases.getInstance(context);
	}

	public void open() throws SQLException {
		sqLiteDatabase = databases.getWritableDatabase();
	}

    /**
     * Tests the helper's writable handle rather than the sqLiteDatabase field, so a true result
     * does not mean open() was called on this DAO.
     */
    public boolean isOpen() throws SQLException {
	    if(this.databases != null && this.databases.getWritableDatabase() != null && this.databases.getWritableDatabase().isOpen())
        	return true;
	    else
	        return false;
    }

	public void close() {
		databases.close();
	}
	
	public void read() {
        sqLiteDatabase = databases.getReadableDatabase();
    }
	
	/**
	 * SELECT * yields columns in table creation order, not allColumns order, so rows from this
	 * cursor must not go through cursorToTelegestion. The cursor starts on its first row and the
	 * caller must close it.
	 */
	public Cursor liste(){
    	
    	Cursor c = sqLiteDatabase.rawQuery("SELECT * FROM "+TABLE_TELEGESTION, null); 
    	c.moveToFirst();
    	
    	return c;
    }

    public ArrayList<Telegestion> finListesByValidite(String validite){
        // Exact text match on validite; an unmatched value yields an empty list, and the cursor is
        // closed before returning.
        Cursor cursor = sqLiteDatabase.query(TABLE_TELEGESTION, allColumns, COLUMN_VALIDITE + " = ?",new String[]{validite}, null, null, null);

        cursor.moveToFirst();

        ArrayList<Telegestion> telegestions = new ArrayList<Telegestion>();
        while (!cursor.isAfterLast()) {
            Telegestion telegestion = cursorToTelegestion(cursor);
            telegestions.add(telegestion);
            cursor.moveToNext();
        }
        cursor.close();

        return telegestions;
    }
	/**
	 * Used by ajoutTelG and differs from getContentValue only by also writing nb_km. Neither _id
	 * nor idTG is put, so SQLite assigns _id and idTG stays null.
	 */
	private ContentValues getContentValues(Telegestion telegestion) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_DATE, telegestion.getDate());
        values.put(COLUMN_PREVISION, telegestion.getPrevision());
        values.put(COLUMN_HD, telegestion.getHeureArrive());
        values.put(COLUMN_HF, telegestion.getHeureDepart());
        values.put(COLUMN_VALIDITE, telegestion.getValidite());
        values.put(COLUMN_ARRIVE_SYNCHRO, telegestion.getArrive_sync());
        values.put(COLUMN_DEPART_SYNCHRO, telegestion.getDepart_sync());
        values.put(COLUMN_AGENDA, telegestion.getId_agenda());
        values.put(COLUMN_APPELE, telegestion.getAppele());
        values.put(COLUMN_NB_KM, telegestion.getNb_km());
        values.put(COLUMN_APPELLANT, telegestion.getAppellant());
        values.put(COLUMN_ARRIVE_METHODE, telegestion.getArrive_met());
        values.put(COLUMN_DEPART_METHODE, telegestion.getDepart_met());
        return values;
    }

    /**
     * Leaves out nb_km, so rows added through ajout take the column default of 0.
     */
    private ContentValues getContentValue(Telegestion telegestion) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_DATE, telegestion.getDate());
        values.put(COLUMN_PREVISION, telegestion.getPrevision());
        values.put(COLUMN_HD, telegestion.getHeureArrive());
        values.put(COLUMN_HF, telegestion.getHeureDepart());
        values.put(COLUMN_VALIDITE, telegestion.getValidite());
        values.put(COLUMN_ARRIVE_SYNCHRO, telegestion.getArrive_sync());
        values.put(COLUMN_DEPART_SYNCHRO, telegestion.getDepart_sync());
        values.put(COLUMN_AGENDA, telegestion.getId_agenda());
        values.put(COLUMN_APPELE, telegestion.getAppele());
        values.put(COLUMN_APPELLANT, telegestion.getAppellant());
        values.put(COLUMN_ARRIVE_METHODE, telegestion.getArrive_met());
        values.put(COLUMN_DEPART_METHODE, telegestion.getDepart_met());
        return values;
    }
	public boolean ajoutTelG(Telegestion telegestion) {
		// True when insert returns a new _id, which starts at 1; -1 on failure gives false.
		return sqLiteDatabase.insert(TABLE_TELEGESTION, null, getContentValues(telegestion)) > 0;
	}

	public long ajout(Telegestion telegestion) {
		// Returns the raw insert result: the new _id, or -1 when the insert fails.
		return sqLiteDatabase.insert(TABLE_TELEGESTION, null, getContentValue(telegestion));
	}
	public boolean modifierTelG(ContentValues contentValues, int id) {
		// Updates by _id. An empty ContentValues or an id of 0 returns false without touching the
		// database; otherwise true means at least one row changed.
		if (contentValues.size() > 0 && id != 0)
            return sqLiteDatabase.update(TABLE_TELEGESTION, contentValues, COLUMN_Id + " = " + id, null) > 0;
		else
			return false;
	}


	public Telegestion getE(int id) {
        // Returned unchanged when no row matches, so the caller gets this placeholder rather than
        // null.
        Telegestion telegestion = new Telegestion(0, null, null, null, null, null, 0);

        // Searches by idTG, not _id, and maps only the first match. The object it returns carries
        // _id, because cursorToTelegestion reads position 0 into setIdTelegestion. For example, a
        // row with _id 5 and idTG 40 is found by getE(40) and comes back with id 5.
        Cursor   cursor = sqLiteDatabase.query(TABLE_TELEGESTION,allColumns, COLUMN_ID + " = " + id, null, null, null, null);
        cursor.moveToFirst();
        if(cursor.getCount()>0)
        {
            telegestion = cursorToTelegestion(cursor);
        }
        cursor.close();
        return telegestion;
    }

    public boolean delete(int id) {
        System.out.println("Telegestion deleted with id: " + id);
        // Removes every row whose idTG equals the argument; true when at least one was removed.
        return sqLiteDatabase.delete(TABLE_TELEGESTION, COLUMN_ID
                + " = ?",new String[]{String.valueOf(id)}) > 0;
    }
    public boolean deleteByIdAgenda(int id){
        System.out.println("Telegestion deleted with id: " + id);
        // Removes all rows for that agenda entry, however many there are; true when at least one
        // went.
        return sqLiteDatabase.delete(TABLE_TELEGESTION, COLUMN_AGENDA
                + " = ?",new String[]{String.valueOf(id)}) > 0;
    }

    public List<Telegestion> getAllTelegestions() {
        List<Telegestion> telegestions = new ArrayList<Telegestion>();

        // Ascending order on the date text, so the order is the string order of the stored values.
        Cursor cursor = sqLiteDatabase.query(TABLE_TELEGESTION, allColumns, null,null, null, null, COLUMN_DATE);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
    	    Telegestion telegestion = cursorToTelegestion(cursor);
    	    telegestions.add(telegestion);
    	    cursor.moveToNext();
    	  }
    	  // Make sure to close the cursor	
    	  cursor.close();
        return telegestions;
      }

    public List<Telegestion> getListNotSent() {
        List<Telegestion> telegestions = new ArrayList<Telegestion>();

        // Binds ERROR to both placeholders, so a row where either side failed appears once, oldest
        // date first; rows with null sync values do not match.
        Cursor cursor = sqLiteDatabase.query(TABLE_TELEGESTION, allColumns,COLUMN_ARRIVE_SYNCHRO+" = ? OR "+COLUMN_DEPART_SYNCHRO+" = ?",new String[]{"ERROR", "ERROR"}, null, null, COLUMN_DATE);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Telegestion telegestion = cursorToTelegestion(cursor);
            telegestions.add(telegestion);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return telegestions;
    }

    /**
     * Needs a cursor built with allColumns and positioned on a row. Position 9, arrive_met, is
     * read as an int and position 10, depart_met, as a string. Position 13, nb_km, is selected but
     * not copied into the object.
     */
    private Telegestion cursorToTelegestion(Cursor cursor) {
        Telegestion telegestion = new Telegestion(0, null, null, null, null, null, 0);
        telegestion.setIdTelegestion(cursor.getInt(0));
        telegestion.setDate(cursor.getString(1));
        telegestion.setPrevision(cursor.getString(2));
        telegestion.setHeureArrive(cursor.getString(3));
        telegestion.setHeureDepart(cursor.getString(4));
        telegestion.setValidite(cursor.getString(5));
        telegestion.setId_agenda(cursor.getInt(6));
        telegestion.setArrive_sync(cursor.getString(7));
        telegestion.setDepart_sync(cursor.getString(8));
        telegestion.setAppele(cursor.getString(12));
        telegestion.setAppellant(cursor.getString(11));
        telegestion.setArrive_met(cursor.getInt(9));
        telegestion.setDepart_met(cursor.getString(10));
        return telegestion;
    }

    public void update(Telegestion telegestion) {


    }


    public Telegestion getByIdAgenda(int id_agenda) {
		Telegestion telegestion = new Telegestion(0, null, null, null, null, null, 0);

		// Binds idagenda as an argument; when several rows share it, only the first in cursor
		// order is returned, otherwise the placeholder.
		Cursor   cursor = sqLiteDatabase.query(TABLE_TELEGESTION,allColumns, COLUMN_AGENDA + " = ?", new String[]{String.valueOf(id_agenda)}, null, null, null);
		cursor.moveToFirst();
		if(cursor.getCount()>0)
		{
			telegestion = cursorToTelegestion(cursor);
		}
		// Make sure to close the cursor
		cursor.close();
		return telegestion;
	}

    public void vider() {
        // The null where clause matches every row, so the whole table is emptied.
        sqLiteDatabase.delete(TABLE_TELEGESTION, null, null);
    }
}
