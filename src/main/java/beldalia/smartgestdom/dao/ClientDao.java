package beldalia.smartgestdom.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import beldalia.smartgestdom.modeles.Client;
import beldalia.smartgestdom.util.Databases;

public class ClientDao {

    // database fields
    private SQLiteDatabase sqLiteDatabase;
    private Databases databases;

    // table and column names
    public static final String TABLE_CLIENT = "client";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NOM = "nom";
    public static final String COLUMN_PRENOM = "prenom";
    public static final String COLUMN_ADRESSE = "adresse";
    public static final String COLUMN_TEL = "tel";
    public static final String COLUMN_MAIL = "mail";
    public static final String COLUMN_LATITUDE = "latitude";
    public static final String COLUMN_LONGITUDE = "longitude";
    public static final String COLUMN_NFC = "idPuceNFC";
    public static final String COLUMN_IDCONTACT = "idContact";

    /**
     * cursorToComment reads by these positions.
     */
    public static final String[] allColumns = {
            COLUMN_IDCONTACT,
            COLUMN_NOM,
            COLUMN_PRENOM,
            COLUMN_ADRESSE,
            COLUMN_TEL,
            COLUMN_MAIL,
            COLUMN_NFC,
            COLUMN_LATITUDE,
            COLUMN_LONGITUDE
    };

    public ClientDao(Context context) {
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
        Cursor c = sqLiteDatabase.query(TABLE_CLIENT, allColumns, null, null, null, null, null);
        c.moveToFirst();
        return c;
    }

    private ContentValues getContentValues(Client comment) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_IDCONTACT, comment.getId());
        values.put(COLUMN_NOM, comment.getNom());
        values.put(COLUMN_PRENOM, comment.getPrenom());
        values.put(COLUMN_ADRESSE, comment.getAdresse());
        values.put(COLUMN_TEL, comment.getTel());
        values.put(COLUMN_MAIL, comment.getEmail());
        values.put(COLUMN_NFC, comment.getId_nfc());
        values.put(COLUMN_LATITUDE, comment.getGps_lat());
        values.put(COLUMN_LONGITUDE, comment.getGps_long());
        return values;
    }

    public boolean ajoutClient(Client comment) {
        return sqLiteDatabase.insert(TABLE_CLIENT, null, getContentValues(comment)) > 0;
    }

    public boolean client_existe(int id) {
        return getE(id) != null;
    }

    /**
     * Rewrites the stored client that has the same server id.
     */
    public void update(Client comment) {
        sqLiteDatabase.update(TABLE_CLIENT, getContentValues(comment), COLUMN_IDCONTACT + " = ?", new String[]{String.valueOf(comment.getId())});
    }

    /**
     * By the server's client id; null when no client has it.
     */
    public Client getE(int id) {
        return getFirst(COLUMN_IDCONTACT + " = ?", String.valueOf(id));
    }

    /**
     * First client whose column (nom or prenom) holds exactly this value; null when none.
     */
    public Client getE(String column, String value) {
        return getFirst(column + " = ?", value);
    }

    /**
     * The scanned tag id is lowercase hex without separators, while the stored one is "04=#=A1",
     * so the stored id is compared without its separators and in lowercase. Null when no client
     * has this tag.
     */
    public Client getByNfc(String hex) {
        return getFirst("lower(replace(" + COLUMN_NFC + ", '=#=', '')) = ?", hex.toLowerCase());
    }

    private Client getFirst(String selection, String value) {
        Client client = null;
        Cursor cursor = sqLiteDatabase.query(TABLE_CLIENT, allColumns, selection, new String[]{value}, null, null, null);
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            client = cursorToComment(cursor);
        }
        cursor.close();
        return client;
    }

    public List<Client> getAllComments() {
        return getList(null, null);
    }

    /**
     * Clients whose name, first name or "name first name" contains the text typed.
     */
    public List<Client> getAllComments(String query) {
        String like = "%" + query + "%";
        return getList(COLUMN_NOM + " LIKE ? OR " + COLUMN_PRENOM + " LIKE ? OR " + COLUMN_NOM + " || ' ' || " + COLUMN_PRENOM + " LIKE ?",
                new String[]{like, like, like});
    }

    private List<Client> getList(String selection, String[] args) {
        List<Client> comments = new ArrayList<Client>();
        Cursor cursor = sqLiteDatabase.query(TABLE_CLIENT, allColumns, selection, args, null, null, COLUMN_NOM + ", " + COLUMN_PRENOM);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            comments.add(cursorToComment(cursor));
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return comments;
    }

    /**
     * True only if at least one row was removed.
     */
    public boolean supprimerByNom(Client client) {
        return sqLiteDatabase.delete(TABLE_CLIENT, COLUMN_NOM + " = ? AND " + COLUMN_PRENOM + " = ?", new String[]{client.getNom(), client.getPrenom()}) > 0;
    }

    private Client cursorToComment(Cursor cursor) {
        Client comment = new Client();
        comment.setId(cursor.getInt(0));
        comment.setNom(cursor.getString(1));
        comment.setPrenom(cursor.getString(2));
        comment.setAdresse(cursor.getString(3));
        comment.setTel(cursor.getString(4));
        comment.setEmail(cursor.getString(5));
        comment.setId_nfc(cursor.getString(6));
        comment.setGps_lat(cursor.getDouble(7));
        comment.setGps_long(cursor.getDouble(8));
        return comment;
    }

    public void vider() {
        sqLiteDatabase.delete(TABLE_CLIENT, null, null);
    }
}
