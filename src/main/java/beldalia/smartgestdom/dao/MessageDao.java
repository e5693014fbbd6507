/*
 * Stores and reads messages in one SQLite table through the Databases helper. A caller first runs
 * open() or read() to set the handle that the query methods use, and close() afterwards.
 * update(int) is the one method that fetches a writable handle for itself. Rows become Message
 * objects through cursorToMessage, which reads columns by their position in allColumns, so the
 * projection and that method must agree. A message counts as read when its lu column is 1, and
 * both update(int) and lu(int) set that flag.
 */
package beldalia.smartgestdom.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import beldalia.smartgestdom.modeles.Message;
import beldalia.smartgestdom.util.Databases;

public class MessageDao {

    // database fields
    private SQLiteDatabase sqLiteDatabase;
    private Databases databases;

    // table and column names
    public static final String TABLE_MESSAGE = "Message";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_CLIENT = "id_usg";
    public static final String COLUMN_EMPLOYE = "id_aux";
    public static final String COLUMN_SUJET = "sujet";
    public static final String COLUMN_DATE= "date";
    public static final String COLUMN_NOTE= "note";
    public static final String COLUMN_DIR= "direction";
    public static final String COLUMN_LU   =  "lu";
    public static final String COLUMN_IDGD   =  "idGD";

    // Table creation SQL statement
    public static final String TABLE_CREATE =
    "create table  "+TABLE_MESSAGE+"("
    + COLUMN_ID + " integer primary key autoincrement, "
    + COLUMN_EMPLOYE + " text not null ,"
    + COLUMN_CLIENT + " text not null ,"
    + COLUMN_SUJET + " text ,"
    + COLUMN_NOTE + " text ,"
    + COLUMN_DIR + " text ,"
    + COLUMN_DATE + " text ,"
    + COLUMN_LU + " INTEGER DEFAULT 0,"
    + COLUMN_IDGD + "  INTEGER DEFAULT 0"
    + ") ;";

    /**
     * This order differs from the create statement (date comes before note here), and
     * cursorToMessage reads by position, so any reordering must be mirrored there and in getIdsLu.
     */
    public static final String[] allColumns = {
    		COLUMN_ID,   
    		COLUMN_EMPLOYE,
    		COLUMN_CLIENT,
    		COLUMN_SUJET,
    		COLUMN_DATE,
    		COLUMN_NOTE,
    		COLUMN_DIR,
    		COLUMN_LU,
            COLUMN_IDGD
      };

    /**
     * Only looks up the helper; nothing is opened until open(), read() or update(int) is called.
     */
    public MessageDao(Context context) {
    	databases = Databases.getInstance(context);
    }

    public void open() throws SQLException {
    	sqLiteDatabase = databases.getWritableDatabase();
    }

    /**
     * Closes through the helper rather than the stored handle, so sqLiteDatabase keeps its old
     * reference until open() or read() runs again.
     */
    public void close() {
    	databases.close();
    }
    
    public void read() {
        sqLiteDatabase = databases.getReadableDatabase();
    }
    
    public Cursor liste(){
    	
    	// Returns every row, unsorted and already moved to the first row; the caller owns the
    	// cursor and must close it.
    	Cursor c = sqLiteDatabase.query(TABLE_MESSAGE, allColumns, null , null, null, null,null); 
    	c.moveToFirst();
    	
    	return c;
    }
    
    public Integer getCountMessageNonLu(){
    	// Counts only rows whose lu is exactly 0, so rows marked 1 are left out. The column
    	// defaults to 0 when no value is given.
    	Cursor c = sqLiteDatabase.query(TABLE_MESSAGE, allColumns, COLUMN_LU+"=0" , null, null, null,null); 
    	int nonLus = c.getCount();
    	c.close();
    	return nonLus; //return nb message non lu
    }

    /**
     * Maps every column except _id, which SQLite assigns on insert. getDe goes to id_aux and getA
     * to id_usg, which cursorToMessage reads back at positions 1 and 2.
     */
    private ContentValues getContentValues(Message message) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_DATE, message.getDatem());
        values.put(COLUMN_CLIENT, message.getA());
        values.put(COLUMN_EMPLOYE, message.getDe());
        values.put(COLUMN_NOTE, message.getMessage());
        values.put(COLUMN_SUJET, message.getObjet());
        values.put(COLUMN_DIR, message.getType());
        values.put(COLUMN_LU, message.getStatut());
        values.put(COLUMN_IDGD, message.getIdGD());
        
        
        return values;
    }
    
    public boolean ajoutMes(Message message) {
        // insert returns the new row id, or -1 on failure, and autoincrement ids start at 1, so
        // the result is true only when a row was added.
        return sqLiteDatabase.insert(TABLE_MESSAGE, null, getContentValues(message)) > 0;    
    }
    
    public Message getE(int id) {
        // Returned as built when no row has the requested _id, so the caller gets an empty Message
        // rather than null.
        Message message = new Message();
        
        Cursor   cursor = sqLiteDatabase.query(TABLE_MESSAGE,allColumns, COLUMN_ID + " = " + id, null, null, null, null); 
      	  cursor.moveToFirst();
      	  if(cursor.getCount()>0)
      	  {
      		message = cursorToMessage(cursor);
      	  }
      	  cursor.close();
        return message;
	}


    
    /**
     * Scans every row and compares with Message.equals, returning true at the first match, so
     * which fields decide a duplicate depends on that equals.
     */
    public boolean message_existe(Message message) {
        Cursor   cursor = sqLiteDatabase.query(TABLE_MESSAGE, allColumns, null,null, null, null, null);
        cursor.moveToFirst();
      	while (!cursor.isAfterLast()) {
      	    Message existant = cursorToMessage(cursor);
      	    if(message.equals(existant)){
      	    	cursor.moveToLast();
      	    	cursor.moveToNext();
      	    	cursor.close();
      	    	return true;
      	    }
      	    cursor.moveToNext();
      	}
      	cursor.close();
    	
		return false;
    	
    }
    
    public List<Message> getAllMessages() {
        List<Message> messages = new ArrayList<Message>();

        // The date column is text, so the descending order is the string order of the stored
        // values.
        Cursor cursor = sqLiteDatabase.query(TABLE_MESSAGE, allColumns, null,null, null, null, COLUMN_DATE+" DESC");

    	  cursor.moveToFirst();
    	  while (!cursor.isAfterLast()) {
    	    Message message = cursorToMessage(cursor);
    	    messages.add(message);
    	    cursor.moveToNext();
    	  }
    	  // Make sure to close the cursor	
    	  cursor.close();
        return messages;
      }

    /**
     * Reads position 8 of allColumns, which is idGD, so the list holds one idGD value per row,
     * duplicates included, newest date first.
     */
    public ArrayList<Integer> getIdsLu() {
            ArrayList<Integer> ids = new ArrayList<Integer>();

            Cursor cursor = sqLiteDatabase.query(TABLE_MESSAGE, allColumns, null,null, null, null, COLUMN_DATE+" DESC");

        	  cursor.moveToFirst();
        	  while (!cursor.isAfterLast()) {
        	    ids.add(cursor.getInt(8));
        	    cursor.moveToNext();
        	  }
        	  // Make sure to close the cursor	
        	  cursor.close();
            return ids;
          }
    /**
     * Expects a cursor built with allColumns and positioned on a row; position 4 is date and 5 is
     * note, following allColumns rather than TABLE_CREATE.
     */
    private Message cursorToMessage(Cursor cursor) {
    	Message message = new Message();
        message.setId(cursor.getInt(0));
    	message.setDe(cursor.getString(1));
    	message.setA(cursor.getString(2));
    	message.setObjet(cursor.getString(3));
    	message.setDatem(cursor.getString(4));
    	message.setMessage(cursor.getString(5));
    	message.setType(cursor.getString(6));
    	message.setStatut(cursor.getInt(7));
        message.setIdGD(cursor.getInt(8));
    	    return message;
    	  }
    
    /**
     * Unlike lu(int), fetches a writable handle itself and stores it in sqLiteDatabase, so it
     * works without a prior open(). Errors are logged and swallowed, and nothing reports whether a
     * row matched the id.
     */
    public void update(int id) {
    	
    	try{
            sqLiteDatabase=databases.getWritableDatabase();
            String sql =  "UPDATE "+TABLE_MESSAGE+" set "+COLUMN_LU+" = "+1+"  where "+COLUMN_ID +" = "+id;
            sqLiteDatabase.execSQL(sql);
            Log.d("UPDATE MSG", "OK");
            
            
    	}catch(Exception e){
    		Log.e("UPDATE MSG", "ERROR", e);
    	}

    }
    
    public void vider() {
        // The null where clause matches every row, so the whole table is emptied.
        sqLiteDatabase.delete(TABLE_MESSAGE, null, null);
    }
    
    public boolean supprimer(int id) {
        // True only if a row with that _id existed and was removed.
        return sqLiteDatabase.delete(TABLE_MESSAGE, COLUMN_ID + " = ? ",new String[]{String.valueOf(id)}) > 0;
    }
    
    /**
     * Sets the same flag as update(int), but binds the id as an argument and uses the handle set
     * by open(); true when a row with that _id was updated.
     */
    public boolean lu(int id) {
        String[] ids={String.valueOf(id)};
        ContentValues cv=new ContentValues();
        cv.put(COLUMN_LU, 1);
        return sqLiteDatabase.update(TABLE_MESSAGE, cv, COLUMN_ID + " = ? ",ids) > 0;
    }
    /**
     * Works like message_existe, but it matches with Message.egale and returns the stored copy,
     * carrying its _id. It returns null when no row matches.
     */
    public  Message getByMes (Message mes) {
        Cursor   cursor = sqLiteDatabase.query(TABLE_MESSAGE, allColumns, null,null, null, null, null);
        cursor.moveToFirst();
      	while (!cursor.isAfterLast()) {
      	    Message message = cursorToMessage(cursor);
      	    if(message.egale(mes)){
      	    	cursor.moveToLast();
      	    	cursor.moveToNext();
      	    	cursor.close();
      	    	return message;
      	    }
      	    cursor.moveToNext();
      	}
      	cursor.close();
    	
		return null;
    }
    
}
