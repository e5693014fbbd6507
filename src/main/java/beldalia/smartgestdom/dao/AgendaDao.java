package beldalia.smartgestdom.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import beldalia.smartgestdom.modeles.Agenda;
import beldalia.smartgestdom.util.Databases;

public class AgendaDao {

    // database fields
    private SQLiteDatabase sqLiteDatabase;
    private Databases databases;

    // table and column names
    public static final String TABLE_AGENDA = "agenda";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_TIME_DEBUT = "time_debut";
    public static final String COLUMN_TIME_FIN = "time_fin";
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_PRESTATION = "prestation";
    public static final String COLUMN_EMPLOYE = "idEmploye";
    public static final String COLUMN_CLIENT = "idClient";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_OBSERVATION = "observation";

    /**
     * cursorToAgenda reads by these positions.
     */
    public static final String[] allColumns = {
            COLUMN_ID,
            COLUMN_DATE,
            COLUMN_EMPLOYE,
            COLUMN_CLIENT,
            COLUMN_PRESTATION,
            COLUMN_TIME_DEBUT,
            COLUMN_TIME_FIN,
            COLUMN_STATUS,
            COLUMN_OBSERVATION
    };

    // The same row identity as a planningASupprimer entry
    private static final String SAME_AGENDA = COLUMN_EMPLOYE + " = ? AND " + COLUMN_CLIENT + " = ? AND " + COLUMN_DATE + " = ? AND "
            + COLUMN_TIME_DEBUT + " = ? AND " + COLUMN_TIME_FIN + " = ? AND " + COLUMN_PRESTATION + " = ?";

    // Rows of agenda whose telegestion row is already done
    private static final String TG_FAIT = COLUMN_ID + " IN (SELECT idagenda FROM telegestion WHERE validite = ?)";

    public AgendaDao(Context context) {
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
        Cursor c = sqLiteDatabase.query(TABLE_AGENDA, allColumns, null, null, null, null, null);
        c.moveToFirst();
        return c;
    }

    private ContentValues getContentValues(Agenda agenda) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_DATE, agenda.getDate());
        values.put(COLUMN_EMPLOYE, agenda.getId_Aux());
        values.put(COLUMN_CLIENT, agenda.getId_Usg());
        values.put(COLUMN_PRESTATION, agenda.getPrestation());
        values.put(COLUMN_TIME_DEBUT, agenda.getTime_deb());
        values.put(COLUMN_TIME_FIN, agenda.getTime_fin());
        values.put(COLUMN_STATUS, agenda.getStatus());
        if (agenda.getObservation() != null) values.put(COLUMN_OBSERVATION, agenda.getObservation());
        return values;
    }

    /**
     * The new row id, or -1 when the insert fails.
     */
    public long ajoutAgenda(Agenda agenda) {
        return sqLiteDatabase.insert(TABLE_AGENDA, null, getContentValues(agenda));
    }

    public boolean agenda_existe(Agenda agenda) {
        return getSingle(agenda) != null;
    }

    /**
     * The stored row with the same worker, client, date, times and prestation, or null.
     */
    public Agenda getSingle(Agenda agenda) {
        return getFirst(SAME_AGENDA, new String[]{String.valueOf(agenda.getId_Aux()), String.valueOf(agenda.getId_Usg()),
                agenda.getDate(), agenda.getTime_deb(), agenda.getTime_fin(), agenda.getPrestation()}, null);
    }

    /**
     * Never returns null. When no row has this _id, the caller gets an empty Agenda.
     */
    public Agenda getE(int id) {
        Agenda agenda = getFirst(COLUMN_ID + " = ?", new String[]{String.valueOf(id)}, null);
        return agenda != null ? agenda : new Agenda(null, 0, 0, null, null, null);
    }

    /**
     * True only if at least one row was removed.
     */
    public boolean delete(int id) {
        return sqLiteDatabase.delete(TABLE_AGENDA, COLUMN_ID + " = ?", new String[]{String.valueOf(id)}) > 0;
    }

    /**
     * Removes the client's agendas and their telegestion rows. True once the client has no agenda
     * left, also when it had none.
     */
    public boolean deleteByContact(int id) {
        String[] args = new String[]{String.valueOf(id)};
        sqLiteDatabase.delete("telegestion", "idagenda IN (SELECT " + COLUMN_ID + " FROM " + TABLE_AGENDA + " WHERE " + COLUMN_CLIENT + " = ?)", args);
        return sqLiteDatabase.delete(TABLE_AGENDA, COLUMN_CLIENT + " = ?", args) >= 0;
    }

    /**
     * The agendas of one day ("yyyy-MM-dd"), by start time.
     */
    public List<Agenda> getListAgenda(String date) {
        List<Agenda> agendas = new ArrayList<Agenda>();
        Cursor cursor = sqLiteDatabase.query(TABLE_AGENDA, allColumns, COLUMN_DATE + " = ?", new String[]{date}, null, null, COLUMN_TIME_DEBUT);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            agendas.add(cursorToAgenda(cursor));
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return agendas;
    }

    /**
     * The agenda of that day whose slot holds the given time. Times are compared on their
     * "HH:mm" part, so "09:00:00" and "09:00" are the same minute. Null when no slot holds it.
     */
    public Agenda getAgendaByDateTimes(String date, String time) {
        String hm = time.substring(0, 5);
        return getFirst(COLUMN_DATE + " = ? AND substr(" + COLUMN_TIME_DEBUT + ", 1, 5) <= ? AND substr(" + COLUMN_TIME_FIN + ", 1, 5) >= ?",
                new String[]{date, hm, hm}, COLUMN_TIME_DEBUT);
    }

    /**
     * The slot an arrival made at this time ("HH:mm") belongs to: the one that holds it.
     */
    public Agenda getAgendaByDateTimesArrive(String date, String time) {
        return getAgendaByDateTimes(date, time);
    }

    /**
     * The slot a departure made at this time ("HH:mm:ss") belongs to: the latest one of that day
     * that has started, done or not (the screens tell a done one apart). Null when none.
     */
    public Agenda getAgendaByDateTimesDep(String date, String time) {
        return getFirst(COLUMN_DATE + " = ? AND " + COLUMN_TIME_DEBUT + " <= ?",
                new String[]{date, time}, COLUMN_TIME_DEBUT + " DESC, " + COLUMN_ID + " DESC");
    }

    /**
     * Number of agendas planned that day.
     */
    public int getCountAgenda(String date) {
        return (int) DatabaseUtils.queryNumEntries(sqLiteDatabase, TABLE_AGENDA, COLUMN_DATE + " = ?", new String[]{date});
    }

    /**
     * Number of agendas of that day already done: their telegestion row has validite "o".
     */
    public int getCountAgendaFait(String date) {
        return (int) DatabaseUtils.queryNumEntries(sqLiteDatabase, TABLE_AGENDA, COLUMN_DATE + " = ? AND " + TG_FAIT, new String[]{date, "o"});
    }

    /**
     * Number of agendas that day for one client (its server id).
     */
    public int getCountAgendaByCli(String date, String idClient) {
        return (int) DatabaseUtils.queryNumEntries(sqLiteDatabase, TABLE_AGENDA, COLUMN_DATE + " = ? AND " + COLUMN_CLIENT + " = ?", new String[]{date, idClient});
    }

    private Agenda getFirst(String selection, String[] args, String orderBy) {
        Agenda agenda = null;
        Cursor cursor = sqLiteDatabase.query(TABLE_AGENDA, allColumns, selection, args, null, null, orderBy);
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            agenda = cursorToAgenda(cursor);
        }
        cursor.close();
        return agenda;
    }

    private Agenda cursorToAgenda(Cursor cursor) {
        Agenda agenda = new Agenda(cursor.getString(1), cursor.getInt(2), cursor.getInt(3), cursor.getString(4),
                cursor.getString(5), cursor.getString(6));
        agenda.setId_agenda(cursor.getInt(0));
        agenda.setStatus(cursor.getInt(7));
        agenda.setObservation(cursor.getString(8));
        return agenda;
    }

    public void vider() {
        sqLiteDatabase.delete(TABLE_AGENDA, null, null);
    }
}
