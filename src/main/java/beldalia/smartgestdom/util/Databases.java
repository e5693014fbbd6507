package beldalia.smartgestdom.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Databases extends SQLiteOpenHelper{
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored and new numbers. Each
	 * branch there adds one version's columns to any older database, so a new version needs its
	 * own branch.
	 */
	private static final int DATABASE_VERSION =6;
    /**
     * File name of the database under the app's database directory; changing it makes the helper
     * open and create a different, empty file rather than rename the existing one.
     */
    private static final String DATABASE_NAME = "sgd.sqlite";

    /**
     * Set on the first getInstance call and kept for the process; the static method is
     * synchronized so two threads can't each build a helper.
     */
    private static Databases sInstance;

    /**
     * Only the context from the first call is used; later calls return the stored helper and
     * ignore their argument.
     */
    public static synchronized Databases getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Databases(context);
        }
        return sInstance;
    }

    /**
     * Passes null as the cursor factory, so queries use the default cursor; the file itself is not
     * opened until a database is first requested.
     */
    public Databases(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    

	// Method is called during creation of the database
	@Override
    public void onCreate(SQLiteDatabase database) 
    {
		// onUpgrade never alters or drops employe, so a column added here reaches existing
		// installs only if onUpgrade also gets its own ALTER branch for it.
		database.execSQL(          
			           "create table  employe"+
			           "(_id integer primary key autoincrement, "+
			           "id_societe text ,"+
			           "machine text ,"+
			           "login text , "+
			           "maj text , "+
			           "idusg text , "+
			           "type_telegestion text , "+
			           "password text ,"+
			           "version text,"+
			           "contact_administratif text,"+
			           "imei text,"+
			           "nb_jr_page_accueil integer, "+
			           "nb_jr_conserv_msg integer, "+
			           "interval_nb_hr integer, "+
			           "synchro_auto integer, "+
			           "envoi_contact_sgd integer, "+
			           "contact_adr_phys integer, "+
			           "contact_email_tel_perso integer, "+
			           "contact_etat_civil integer, "+
			           "contact_entourage integer, "+
			           "contact_observation integer, " +
			           "contact_info_medicale integer, " +
			           "contact_caisse integer, " +
			           "contact_liste_prestation integer, " +
			           "contact_gps_maps integer, " +
			           "contact_tel_appeler integer) ;" 
			          );

		    // nom and idContact are NOT NULL, so every insert must supply both; latitude and
		    // longitude are stored as REAL.
		    database.execSQL(      
			           "create table  client"+
			           "(_id integer primary key autoincrement, "+
			           "nom text not null ,"+
			           "prenom text ,"+
			           "adresse text ,"+
			           "adresse_info_sup text ,"+
			           "Tel_1 text ,"+
			           "Tel_1_info text ,"+
			           "Tel_2 text ,"+
			           "Tel_2_info text ,"+
			           "mail text,"+
			           "mail_info text ,"+
			           "tel text ,"+
			           "prestation text ,"+
			           "latitude real ,"+
			           "longitude real ,"+
                       "idPuceNFC text ,"+
                       "idContact integer not null"+
			           ");" 
			          );
		    
		    database.execSQL(      
			           "create table  agenda"+
			           "(_id integer primary key autoincrement, "+
			           "time_debut text not null ,"+
			           "time_fin text not null ,"+
			           "date text not null ,"+
			           "prestation text not null ,"+
			           "idEmploye integer not null , "+
			           "idClient integer not null,"+
			           "status integer default 1 not null,"+
			           "observation text default ' ',"+
			           "FOREIGN KEY(idClient) REFERENCES client(_id),"+
			           "FOREIGN KEY(idEmploye) REFERENCES employe(_id) "+
			           ");" 
			          );


		    // nb_km defaults to 0; telegestion refers to agenda only through the idagenda value,
		    // with no FOREIGN KEY clause.
		    database.execSQL(      
			           "create table  telegestion"+
			           "(_id integer primary key autoincrement default 1, "+
			           "idTG integer, "+
			           "idagenda integer not null, "+
			           "date text not null ,"+
			           "prevision text not null ,"+
			           "heureD text not null ,"+
			           "heureF text not null ,"+
			           "validite text not null,"+
			           "arrive_met integer ," +
			           "depart__meth integer ," +
			           "appellant text ," +
			           "appele text ,"+
			           "nb_km real default 0 ,"+
			           "arrive_synchro text ,"+
			           "depart__synchro text"+
			           ") ;" 
			          );


		    // Historique.status defaults to 1, the same default that onUpgrade gives the column
		    // for databases older than version 5.
		    database.execSQL(      
			           "create table  Historique"+
			           "(_id integer primary key autoincrement, "+
			           "date text not null ,"+
			           "type_operation text not null ,"+
			           "methode text not null ,"+
                       "description text not null, " +
                       "status INTEGER DEFAULT 1" +
			           ") ;" 
			          );
		    
		    // lu and idGD default to 0; id_aux and id_usg are required TEXT values rather than
		    // integer ids.
		    database.execSQL(      
			           "create table  Message"+
			           "(_id integer primary key autoincrement, "+
			           "id_aux text not null ,"+
			           "id_usg text not null ,"+
			           "sujet text ,"+
			           "note text ,"+
			           "direction text ,"+
			           "date text ,"+
			           "lu INTEGER DEFAULT 0," +
			           "idGD  INTEGER DEFAULT 0" +
			           ") ;" 
			          );

    } 

	// Method is called during an upgrade of the database,
	// e.g. if you increase the database version
	@Override
    public void onUpgrade(SQLiteDatabase db, 
    					  int oldVersion, 
    					  int newVersion) 
    {
	    // Any upgrade from below 6 to 6 or later runs this. It adds the agenda and telegestion
	    // columns that onCreate already defines, so upgraded and fresh databases carry them.
	    if(oldVersion<6 && newVersion >= 6){
            // SQLite rejects ADD for a column that already exists, so these must run only under
            // the version guard; a 5 to 6 upgrade runs this block alone.
            db.execSQL("ALTER TABLE agenda ADD status  INTEGER DEFAULT 1;");
            db.execSQL("ALTER TABLE agenda ADD observation  TEXT DEFAULT ' ';");
            db.execSQL("ALTER TABLE telegestion ADD nb_km  REAL DEFAULT 0;");
        }
	
		 // Any upgrade from below 5 to 5 or later adds Historique.status.
		 if(oldVersion<5 && newVersion >= 5){
            db.execSQL("ALTER TABLE Historique ADD status  INTEGER DEFAULT 1;");
		 }
		 // Drops every table except employe and rebuilds each one with the same layout as
		 // onCreate, which already includes status, observation, nb_km and idGD. All their rows
		 // are lost. Because newVersion is below 4 here, the idGD block further down is skipped,
		 // so nothing tries to add idGD to the rebuilt Message table.
		 if (newVersion < 4)  {
			 db.execSQL("DROP TABLE IF EXISTS " + "client");
			 db.execSQL("DROP TABLE IF EXISTS " + "agenda");
			 db.execSQL("DROP TABLE IF EXISTS " + "telegestion");
			 db.execSQL("DROP TABLE IF EXISTS " + "Historique");
			 db.execSQL("DROP TABLE IF EXISTS " + "Message");
		 
			 db.execSQL(      
			           "create table  client"+
			           "(_id integer primary key autoincrement, "+
			           "nom text not null ,"+
			           "prenom text ,"+
			           "adresse text ,"+
			           "adresse_info_sup text ,"+
			           "Tel_1 text ,"+
			           "Tel_1_info text ,"+
			           "Tel_2 text ,"+
			           "Tel_2_info text ,"+
			           "mail text,"+
			           "mail_info text ,"+
			           "tel text ,"+
			           "prestation text ,"+
			           "latitude real ,"+
			           "longitude real ,"+
	                   "idPuceNFC text ,"+
	                   "idContact integer not null"+
			           ");" 
			          );
			    
			    db.execSQL(      
				           "create table  agenda"+
				           "(_id integer primary key autoincrement, "+
				           "time_debut text not null ,"+
				           "time_fin text not null ,"+
				           "date text not null ,"+
				           "prestation text not null ,"+
				           "idEmploye integer not null , "+
				           "idClient integer not null,"+
				           "status integer default 1 not null,"+
				           "observation text default ' ',"+
				           "FOREIGN KEY(idClient) REFERENCES client(_id),"+
				           "FOREIGN KEY(idEmploye) REFERENCES employe(_id) "+
				           ");" 
				          );


			    db.execSQL(      
				           "create table  telegestion"+
				           "(_id integer primary key autoincrement default 1, "+
				           "idTG integer, "+
				           "idagenda integer not null, "+
				           "date text not null ,"+
				           "prevision text not null ,"+
				           "heureD text not null ,"+
				           "heureF text not null ,"+
				           "validite text not null,"+
				           "arrive_met integer ," +
				           "depart__meth integer ," +
				           "appellant text ," +
				           "appele text ,"+
				           "nb_km real default 0 ,"+
				           "arrive_synchro text ,"+
				           "depart__synchro text"+
				           ") ;" 
				          );


			    db.execSQL(      
				           "create table  Historique"+
				           "(_id integer primary key autoincrement, "+
				           "date text not null ,"+
				           "type_operation text not null ,"+
				           "methode text not null ,"+
	                       "description text not null, " +
	                       "status INTEGER DEFAULT 1" +
				           ") ;" 
				          );
			    
			    db.execSQL(      
				           "create table  Message"+
				           "(_id integer primary key autoincrement, "+
				           "id_aux text not null ,"+
				           "id_usg text not null ,"+
				           "sujet text ,"+
				           "note text ,"+
				           "direction text ,"+
				           "date text ,"+
				           "lu INTEGER DEFAULT 0," +
				           "idGD  INTEGER DEFAULT 0" +
				           ") ;" 
				          );
		 
	 	}
	    // idGD is added by any upgrade from below 4 to 4 or later. A 3 to 6 upgrade therefore runs
	    // this block and both blocks above.
	    if(oldVersion<4 && newVersion>=4){
			// Needs newVersion of 4 or more, so it never runs in the same upgrade as the drop
			// branch above and only targets an older Message table that lacks idGD.
			db.execSQL("ALTER TABLE Message ADD idGD  INTEGER DEFAULT 0;");
		}
	


    }

	/**
	 * Every DAO holds the one SQLiteDatabase of this shared helper, including those that Sender and
	 * Consommeur use in the background, so a DAO's close() must not close it: it stays open for
	 * the life of the app.
	 */
	@Override
	public synchronized void close() {
	}

	/**
	 * Returns true only when tableName exists and has a column whose name equals fieldName
	 * exactly, as Java equals is case-sensitive; a missing table gives no rows and so false.
	 * Asking for the writable database may itself run onCreate or onUpgrade if this is the first
	 * access.
	 */
	public boolean isFieldExist(String tableName, String fieldName)
	{
	    boolean isExist = false;
	    // Each row of table_info describes one column of the table; its "name" column holds the column name
	    Cursor res = getWritableDatabase().rawQuery("PRAGMA table_info("+tableName+")",null);
	    // getColumnIndex returns -1 when the cursor has no name column, and the loop condition
	    // checks this before any row is read.
	    int nameIndex = res.getColumnIndex("name");
	    while (nameIndex != -1 && res.moveToNext()) {
	        if (res.getString(nameIndex).equals(fieldName)) {
	            isExist = true;
	            break;
	        }
	    }
	    // Only the cursor is closed here; the helper's database stays open for other callers.
	    res.close();

	    return isExist;
	}





}
