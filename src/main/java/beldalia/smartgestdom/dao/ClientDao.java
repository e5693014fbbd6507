/*
 * Stores and reads clients in the client table through the shared SQLite helper, keyed by the
 * server's id held in idContact rather than by the local _id. open must run before any query,
 * since sqLiteDatabase stays null until then. Single lookups go through getFirst, which keeps the
 * first matching row, and lists through getList, sorted by nom then prenom. Both map rows with
 * cursorToClient by the positions of allColumns.
 */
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
     * cursorToClient reads by these positions.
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

    /**
     * Databases.getInstance gives the same helper AgendaDao uses, so close here closes the
     * database that both DAOs opened.
     */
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
     * The cursor is left open and on its first row, so the caller must close it; on an empty table
     * it simply has no rows.
     */
    public Cursor liste() {
        Cursor c = sqLiteDatabase.query(TABLE_CLIENT, allColumns, null, null, null, null, null);
        c.moveToFirst();
        return c;
    }

    private ContentValues getContentValues(Client client) {
        ContentValues values = new ContentValues();
        // The server id goes into idContact, the column that update, getE and client_existe match
        // on.
        values.put(COLUMN_IDCONTACT, client.getId());
        values.put(COLUMN_NOM, client.getNom());
        values.put(COLUMN_PRENOM, client.getPrenom());
        values.put(COLUMN_ADRESSE, client.getAdresse());
        values.put(COLUMN_TEL, client.getTel());
        values.put(COLUMN_MAIL, client.getEmail());
        values.put(COLUMN_NFC, client.getId_nfc());
        values.put(COLUMN_LATITUDE, client.getGps_lat());
        values.put(COLUMN_LONGITUDE, client.getGps_long());
        return values;
    }

    /**
     * insert returns the new row id, or -1 when it fails, so any positive id counts as success.
     */
    public boolean ajoutClient(Client client) {
        return sqLiteDatabase.insert(TABLE_CLIENT, null, getContentValues(client)) > 0;
    }

    public boolean client_existe(int id) {
        return getE(id) != null;
    }

    /**
     * Rewrites the stored client that has the same server id.
     */
    public void update(Client client) {
        sqLiteDatabase.update(TABLE_CLIENT, getContentValues(client), COLUMN_IDCONTACT + " = ?", new String[]{String.valueOf(client.getId())});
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
        // column is put into the SQL text as it stands, so it must be a column name such as
        // COLUMN_NOM; only value is bound as an argument.
        return getFirst(column + " = ?", value);
    }

    /**
     * The scanned tag id is lowercase hex without separators, while the stored one is "04=#=A1",
     * so the stored id is compared without its separators and in lowercase. Null when no client
     * has this tag.
     */
    public Client getByNfc(String hex) {
        // Example: the stored "04=#=A1" becomes "04A1" without its separators, then "04a1" in
        // lowercase, which matches a scanned "04A1" once it is lowercased too.
        return getFirst("lower(replace(" + COLUMN_NFC + ", '=#=', '')) = ?", hex.toLowerCase());
    }

    private Client getFirst(String selection, String value) {
        Client client = null;
        Cursor cursor = sqLiteDatabase.query(TABLE_CLIENT, allColumns, selection, new String[]{value}, null, null, null);
        cursor.moveToFirst();
        // The count check covers an empty result. No order is given, so when several rows match,
        // SQLite decides which one comes first.
        if (cursor.getCount() > 0) {
            client = cursorToClient(cursor);
        }
        cursor.close();
        return client;
    }

    public List<Client> getAllClients() {
        return getList(null, null);
    }

    /**
     * Clients whose name, first name or "name first name" contains the text typed.
     */
    public List<Client> getAllClients(String query) {
        // Example: typing "tin Lou" gives "%tin Lou%", which matches "Martin Louise" only through
        // the joined nom and prenom. A typed % or _ acts as a LIKE wildcard.
        String like = "%" + query + "%";
        return getList(COLUMN_NOM + " LIKE ? OR " + COLUMN_PRENOM + " LIKE ? OR " + COLUMN_NOM + " || ' ' || " + COLUMN_PRENOM + " LIKE ?",
                new String[]{like, like, like});
    }

    private List<Client> getList(String selection, String[] args) {
        List<Client> clients = new ArrayList<Client>();
        Cursor cursor = sqLiteDatabase.query(TABLE_CLIENT, allColumns, selection, args, null, null, COLUMN_NOM + ", " + COLUMN_PRENOM);
        cursor.moveToFirst();
        // On an empty result the loop ends at once, so callers get an empty list, never null.
        while (!cursor.isAfterLast()) {
            clients.add(cursorToClient(cursor));
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return clients;
    }

    public boolean supprimerByNom(Client client) {
        // Deletes every client with this exact nom and prenom, namesakes included, and is true
        // when at least one row went.
        return sqLiteDatabase.delete(TABLE_CLIENT, COLUMN_NOM + " = ? AND " + COLUMN_PRENOM + " = ?", new String[]{client.getNom(), client.getPrenom()}) > 0;
    }

    private Client cursorToClient(Cursor cursor) {
        Client client = new Client();
        // Position 0 is idContact, so the id of a read client is the server id.
        client.setId(cursor.getInt(0));
        client.setNom(cursor.getString(1));
        client.setPrenom(cursor.getString(2));
        client.setAdresse(cursor.getString(3));
        client.setTel(cursor.getString(4));
        client.setEmail(cursor.getString(5));
        client.setId_nfc(cursor.getString(6));
        client.setGps_lat(cursor.getDouble(7));
        client.setGps_long(cursor.getDouble(8));
        return client;
    }

    public void vider() {
        sqLiteDatabase.delete(TABLE_CLIENT, null, null);
    }
}
