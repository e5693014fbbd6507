/*
 * Exercises the home screen, the download task Consommeur and the upload task Sender against the
 * HTTP server the tests feed through serveur.donnees(). Each test then checks what reached the
 * device database, the server, the toasts and the history. Most tests first run a full download so
 * the database holds three visits, then change the server data inside a block synchronized on it.
 * After that they open the home screen and press sync, waiting until the progress view is gone. A
 * second loopback server, autre, answers a raw body for cases the JSON data cannot express; it is
 * created on first use and stopped after each test.
 */
package beldalia.smartgestdom;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import beldalia.smartgestdom.activities.Agenda_activity;
import beldalia.smartgestdom.activities.Contact_activity;
import beldalia.smartgestdom.activities.Home_activity;
import beldalia.smartgestdom.activities.Message_activity;
import beldalia.smartgestdom.activities.MyActivity;
import beldalia.smartgestdom.activities.Pointage_NFC_activity;
import beldalia.smartgestdom.activities.Pointage_gps_activity;
import beldalia.smartgestdom.dao.AgendaDao;
import beldalia.smartgestdom.dao.ClientDao;
import beldalia.smartgestdom.dao.MessageDao;
import beldalia.smartgestdom.dao.TelegestionDao;
import beldalia.smartgestdom.modeles.Historique;
import beldalia.smartgestdom.modeles.Telegestion;
import beldalia.smartgestdom.network.Consommeur;
import beldalia.smartgestdom.network.Sender;
import beldalia.smartgestdom.util.Databases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home screen and manual synchronisation (Home_activity). */
public class AccueilSynchroTest extends BaseTest {

    // The first full download brings the three visits
    private void premierTelechargement(JsonObject donnees) throws Exception {
        String resume = telecharger(donnees);
        // The summary is also the assertion message, so a failure shows the whole text the
        // download reported.
        assertTrue(resume, resume.startsWith("Horaires : 3"));
    }

    // Visit 1's arrival by GPS and departure by NFC, made while the server could not be reached
    private int pointageEnAttente() {
        // The first of today's visits is the one changed; the tests look its telegestion up again
        // by this agenda id.
        int idAgenda = agendas().getListAgenda(aujourdhui()).get(0).getId_agenda();
        ContentValues v = new ContentValues();
        v.put("heureD", heure(-5));
        v.put("arrive_met", 5);
        v.put("appele", "45.7597,4.8422");
        v.put("appellant", "45.7598,4.8421");
        // Both sync columns start at ERROR; the sync test expects both pointages to be uploaded
        // and turned to SENT, and the unreachable-server test expects ERROR to stay.
        v.put("arrive_synchro", "ERROR");
        v.put("heureF", heure(-1));
        v.put("depart__meth", 6);
        v.put("depart__synchro", "ERROR");
        v.put("validite", "o");
        // The row already exists because the download creates one telegestion per visit (three
        // after the first download, as the version 4 test checks), so only its id is looked up
        // here.
        telegestions().modifierTelG(v, telegestions().getByIdAgenda(idAgenda).getIdTelegestion());
        return idAgenda;
    }

    /**
     * Each call opens a new DAO, so a read made after a sync sees the rows that sync wrote.
     */
    private static TelegestionDao telegestions() {
        TelegestionDao dao = new TelegestionDao(app());
        dao.open();
        return dao;
    }

    private static AgendaDao agendas() {
        AgendaDao dao = new AgendaDao(app());
        dao.open();
        return dao;
    }

    private static ClientDao clients() {
        ClientDao dao = new ClientDao(app());
        dao.open();
        return dao;
    }

    private static int notes() {
        MessageDao dao = new MessageDao(app());
        dao.open();
        // Counts the rows of the messages table through the cursor that liste() returns.
        return dao.liste().getCount();
    }

    private static void synchroniser(Home_activity home) throws Exception {
        home.findViewById(R.id.btn_sync).performClick();
        // The sync runs in the background; once the progress view is GONE it has finished, and
        // only then are the toast and the database checked.
        attendre(() -> home.findViewById(R.id.sync_progress).getVisibility() == View.GONE);
    }

    /** What the task built with this handler reports to it. */
    private static String resultat(Function<Handler, AsyncTask<Void, Integer, Void>> tache) throws Exception {
        // The one-element array lets the handler's lambda store the reported text; the callback's
        // result is true once that text is stored.
        String[] r = new String[1];
        // String.valueOf turns a null obj into the text "null", so r[0] is set by the first
        // message whatever it carries, and the wait below ends.
        tache.apply(new Handler(Looper.getMainLooper(), m -> (r[0] = String.valueOf(m.obj)) != null)).execute();
        attendre(() -> r[0] != null);
        return r[0];
    }

    private HttpServer autre;
    private String corps;

    @After
    public void arreterAutre() {
        // Stopping with no delay frees the port before the next test; autre stays null in tests
        // that never call telechargerDepuis.
        if (autre != null) autre.stop(0);
    }

    /** A download (automatic unless manuel) from a server that answers this body, which the stand-in never sends. */
    private String telechargerDepuis(String corps, boolean manuel) throws Exception {
        // The body is kept in a field, so a second call in the same test changes what the already
        // running server answers.
        this.corps = corps;
        if (autre == null) {
            // Port 0 lets the system choose a free port, which is read back below to point
            // employee row 1 at this server.
            autre = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            autre.createContext("/", ex -> {
                // The body is encoded as ISO-8859-1 and sent with its exact byte length as the
                // content length.
                byte[] b = this.corps.getBytes(StandardCharsets.ISO_8859_1);
                ex.sendResponseHeaders(200, b.length);
                ex.getResponseBody().write(b);
                ex.close();
            });
            autre.start();
            ContentValues v = new ContentValues();
            // Only the first call rewrites the machine column; later calls reuse the server and
            // only swap corps.
            v.put("machine", "127.0.0.1:" + autre.getAddress().getPort());
            employeDao().modifierE(v, 1);
        }
        // Employe.toString() gives the download path with the credentials query, and manuel tells
        // Consommeur whether the download is manual or automatic.
        return resultat(h -> new Consommeur(app(), employeDao().getE(1).toString(), h, manuel));
    }

    @Test
    public void laSynchroEnvoieLesPointagesPuisTelecharge() throws Exception {
        premierTelechargement(donnees("1"));
        int idAgenda = pointageEnAttente();
        // The server data is changed under its lock before the home screen opens, so the sync
        // downloads one new client, one new visit and one new note.
        synchronized (serveur.donnees()) {
            JsonObject d = serveur.donnees();
            d.getAsJsonArray("clients").add(JsonParser.parseString("{'id':8,'nom':'Lefevre','prenom':'Andre'}"));
            d.getAsJsonArray("agendas").add(JsonParser.parseString("{'Id_Aux':12,'Id_Usg':8,'date':'" + aujourdhui()
                    + "','time_deb':'" + heure(240) + "','time_fin':'" + heure(250) + "','prestation':'Repas','status':1}"));
            d.getAsJsonArray("notes").add(JsonParser.parseString("{'Id':9,'de':'Secretariat','a':'12','objet':'Repas',"
                    + "'message':'Nouvelle visite.','datem':'" + aujourdhui() + "','type':'RECU'}"));
        }

        Home_activity home = accueil();
        synchroniser(home);

        Telegestion tg = telegestions().getByIdAgenda(idAgenda);
        // Both pending pointages were uploaded during the sync, so their sync columns went from
        // ERROR to SENT.
        assertEquals("SENT SENT", tg.getArrive_sync() + " " + tg.getDepart_sync());
        assertEquals(2, recu("pointages").size());
        // The upload sent one pointage per movement, arrival first: types 1 and 2 in order,
        // carrying the method values 5 and 6 set by pointageEnAttente and the hours stored in the
        // telegestion.
        for (int i = 0; i < 2; i++) {
            JsonObject p = recu("pointages").get(i).getAsJsonObject();
            assertEquals("" + (i + 1), p.get("type").getAsString());
            assertEquals("3", p.get("usg").getAsString());
            assertEquals(i == 0 ? "5" : "6", p.get("nfc_gps").getAsString());
            assertEquals(i == 0 ? tg.getHeureArrive() : tg.getHeureDepart(), p.get("hr").getAsString());
        }
        assertEquals("Lefevre Andre", clients().getE(8).toString());
        // The three visits of the first download plus the new one make four.
        assertEquals(4, agendas().liste().getCount());
        assertEquals(2, notes());
        // The acknowledgement of the new note can reach the server after the sync has ended, so
        // the test waits for it.
        attendre(() -> recu("notesAcquittees").size() == 1);

        // The summary counts only what this download added: one visit, one client and one note.
        String resultat = "Horaires : 1; Bénéficiaires : 1; Messages: 1";
        assertEquals(resultat, ShadowToast.getTextOfLatestToast());
        List<Historique> h = historique();
        // There are two history lines: one for the upload and one for the download, and the
        // download's line is the newer, first one.
        assertEquals(2, h.size());
        assertEquals(employeDao().getE(1).getMaj(), ((TextView) home.findViewById(R.id.maj)).getText().toString());
        // The message badge shows the number of stored notes, here 2.
        assertEquals("2", ((TextView) home.findViewById(R.id.badge_notification_4)).getText().toString());

        // The history panel comes up after the sync; the home and history buttons switch it
        assertEquals(View.VISIBLE, home.findViewById(R.id.historique).getVisibility());
        home.findViewById(R.id.buttonhome).performClick();
        assertEquals(View.GONE, home.findViewById(R.id.historique).getVisibility());
        home.findViewById(R.id.btn_historique).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.historique).getVisibility());
        ExpandableListAdapter panneau = ((ExpandableListView) home.findViewById(R.id.exp_histo)).getExpandableListAdapter();
        // A group label joins the line's date, the mode and a fixed source; each child is the
        // description followed by the sent status.
        assertEquals(h.get(0).getDate() + " - Manuel - GD-SGD", panneau.getGroup(0));
        assertEquals(resultat + " / Envoyé", panneau.getChild(0, 0));
        assertEquals("2 pointages envoyés  / Envoyé", panneau.getChild(1, 0));
    }

    @Test
    public void ceQueLeServeurASupprimeLEstAussiSurLAppareil() throws Exception {
        premierTelechargement(donnees("1"));
        synchronized (serveur.donnees()) {
            JsonObject d = serveur.donnees();
            JsonObject marie = d.getAsJsonArray("intervenants").get(0).getAsJsonObject();
            // The third visit and the first note move to the intervenant's lists of things to
            // delete, the first visit and first client are just dropped, and client id 3 is listed
            // for deletion.
            marie.getAsJsonArray("planningASupprimer").add(d.getAsJsonArray("agendas").remove(2));
            marie.getAsJsonArray("noteASupprimer").add(d.getAsJsonArray("notes").remove(0));
            d.getAsJsonArray("agendas").remove(0);
            d.getAsJsonArray("clients").remove(0);
            marie.getAsJsonArray("usagerASupprimer").add(3);
        }

        Home_activity home = accueil();
        synchroniser(home);

        // Deletions add nothing to the summary, so every count is zero.
        assertEquals("Horaires : 0; Bénéficiaires : 0; Messages: 0", ShadowToast.getTextOfLatestToast());
        assertNull(clients().getE(3));
        // Only client 3 goes; client 5 stays.
        assertNotNull(clients().getE(5));
        // Of the three visits one is left, the Courses visit, and its telegestion is the only one
        // left.
        assertEquals(1, agendas().liste().getCount());
        assertEquals("Courses", agendas().getListAgenda(aujourdhui()).get(0).getPrestation());
        assertEquals(1, telegestions().liste().getCount());
        assertEquals(0, notes());
        // With no note left, the badge is hidden.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.badge_notification_4).getVisibility());
        // Nothing was pending: no upload, only the download's line in the history
        assertEquals(0, recu("pointages").size());
        assertEquals(1, historique().size());

        // With no interval set, a second sync runs at once
        synchroniser(home);
        assertEquals("Horaires : 0; Bénéficiaires : 0; Messages: 0", ShadowToast.getTextOfLatestToast());
        // Each download adds a history line, even when it brings nothing.
        assertEquals(2, historique().size());
    }

    @Test
    public void desNotesASupprimerEnObjetSontToutesSupprimees() throws Exception {
        JsonObject donnees = donnees("1");
        donnees.getAsJsonArray("notes").add(JsonParser.parseString("{'Id':9,'de':'Secretariat','a':'12','objet':'Repas',"
                + "'message':'Nouvelle visite.','datem':'" + aujourdhui() + "','type':'RECU'}"));
        telecharger(donnees);
        assertEquals(2, notes());
        // An empty object for noteASupprimer deletes no note, and the download still reports zero
        // visits.
        assertTrue(telechargerDepuis("{'noteASupprimer':{}}", true).startsWith("Horaires : 0"));
        assertEquals(2, notes());
        // Each entry joins a note's de, a (after @), datem, objet and message fields with ##; the
        // two entries match the two stored notes, and both are deleted.
        String de = "Secretariat##@12##" + aujourdhui() + "##";
        telechargerDepuis("{'noteASupprimer':{'1':'" + de + "Planning##Votre planning est à jour.','2':'" + de
                + "Repas##Nouvelle visite.'}}", true);
        assertEquals(0, notes());
    }

    @Test
    public void unTelechargementAutomatiqueIllisibleGardeLesDonnees() throws Exception {
        premierTelechargement(donnees("1"));
        // An automatic download whose body is not JSON reports 2 and leaves the three visits and
        // the note in place.
        assertEquals("2", telechargerDepuis("<html>Maintenance</html>", false));
        assertEquals(3, agendas().liste().getCount());
        assertEquals(1, notes());
    }

    @Test
    public void chaqueReglageDuServeurVaDansSaColonne() throws Exception {
        JsonObject donnees = donnees("1");
        JsonObject p = donnees.getAsJsonArray("intervenants").get(0).getAsJsonObject().getAsJsonObject("parametres");
        p.addProperty("SGD_MSG_nb_jr_conserv_msg", "30");
        p.addProperty("SGD_CONTACT_email_tel_perso", "0");
        premierTelechargement(donnees);
        // The employe table is read directly, because these settings are checked by column and not
        // through Employe.
        Cursor c = Databases.getInstance(app()).getReadableDatabase()
                .rawQuery("select nb_jr_conserv_msg, contact_email_tel_perso from employe", null);
        c.moveToFirst();
        // Both settings arrive as strings and are read back as the integers 30 and 0.
        assertEquals("30 0", c.getInt(0) + " " + c.getInt(1));
        c.close();
    }

    @Test
    public void uneBaseDeVersion4EstMiseAJourPuisRemplie() throws Exception {
        // Version 4: today's tables without the columns that versions 5 and 6 added
        File f = app().getDatabasePath("sgd.sqlite");
        f.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
        // onCreate builds today's schema, and the columns that later versions added are then
        // dropped, so the next open through Databases has to upgrade from version 4.
        new Databases(app()).onCreate(db);
        for (String c : new String[]{"agenda DROP status", "agenda DROP observation", "telegestion DROP nb_km", "Historique DROP status"})
            db.execSQL("ALTER TABLE " + c);
        // Setting version 4 is what makes the helper run its upgrade on the next open.
        db.setVersion(4);
        db.close();
        premierTelechargement(donnees("1"));
        assertEquals(3, telegestions().liste().getCount());
        assertTrue(Databases.getInstance(app()).isFieldExist("Historique", "status"));
    }

    @Test
    public void uneSecondeSynchroAvantLIntervalleEstRefusee() throws Exception {
        JsonObject donnees = donnees("1");
        donnees.getAsJsonArray("intervenants").get(0).getAsJsonObject().getAsJsonObject("parametres")
                .addProperty("SGD_SYNCHRO_MAN_interval_nb_hr", "2");
        premierTelechargement(donnees);
        ContentValues ilYA3h = new ContentValues();
        // maj is set three hours back against a two-hour interval, so the first sync is allowed.
        ilYA3h.put("maj", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date(System.currentTimeMillis() - 3 * 3600000L)));
        employeDao().modifierE(ilYA3h, 1);

        Home_activity home = accueil();
        synchroniser(home);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Horaires : 0"));

        // The first sync set maj to now, so this second press falls inside the two hours and is
        // refused without running.
        home.findViewById(R.id.btn_sync).performClick();
        String refus = ShadowToast.getTextOfLatestToast();
        // The remaining wait is shown as hh:mm:ss; with a few seconds gone since the sync it reads
        // 01:5x:xx.
        assertTrue(refus, refus.matches("Vous pourrez synchroniser dans 01:5\\d:\\d\\d"));
        // Only the allowed sync wrote a history line.
        assertEquals(1, historique().size());
    }

    /**
     * Returns the next activity the home screen started after the click, or null when the click
     * started none.
     */
    private static Intent ouvert(Home_activity home, int bouton) {
        home.findViewById(bouton).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    private static void verifier(Intent intent, Class<?> ecran, String btn) {
        assertEquals(ecran.getName(), intent.getComponent().getClassName());
        assertEquals(btn, intent.getStringExtra("btn"));
    }

    /**
     * With the choice method no screen starts at the click; a dialog appears instead, and clicking
     * its item at index methode starts the screen.
     */
    private static Intent choisir(Home_activity home, int bouton, int methode) {
        assertNull(ouvert(home, bouton));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(methode);
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void chaqueBoutonOuvreSonEcranEtLePointageSuitLaMethode() throws Exception {
        premierTelechargement(donnees("1"));
        Home_activity home = accueil();
        verifier(ouvert(home, R.id.button2), Agenda_activity.class, null);
        verifier(ouvert(home, R.id.btn_mess), Message_activity.class, null);
        verifier(ouvert(home, R.id.button4), Contact_activity.class, null);
        verifier(ouvert(home, R.id.button5), MyActivity.class, null);

        // With the downloaded settings, both pointage buttons open the GPS screen, and btn tells
        // that screen whether it is an arrival or a departure.
        verifier(ouvert(home, R.id.button1), Pointage_gps_activity.class, "ARRIVE");
        verifier(ouvert(home, R.id.btn_depart), Pointage_gps_activity.class, "DEPART");
        ContentValues methode = new ContentValues();
        // type_telegestion is the employe column behind the pointage method: 2 sends both buttons
        // to the NFC screen, and 3 asks each time.
        methode.put("type_telegestion", "2");
        employeDao().modifierE(methode, 1);
        verifier(ouvert(home, R.id.button1), Pointage_NFC_activity.class, "ARRIVE");
        verifier(ouvert(home, R.id.btn_depart), Pointage_NFC_activity.class, "DEPART");
        methode.put("type_telegestion", "3");
        employeDao().modifierE(methode, 1);
        // In the choice dialog, item 0 opens the NFC screen and item 1 opens the GPS screen.
        verifier(choisir(home, R.id.button1, 0), Pointage_NFC_activity.class, "ARRIVE");
        verifier(choisir(home, R.id.btn_depart, 1), Pointage_gps_activity.class, "DEPART");
    }

    @Test
    public void unServeurInjoignableEstSignaleEtLePointageResteAEnvoyer() throws Exception {
        premierTelechargement(donnees("1"));
        int idAgenda = pointageEnAttente();
        serveur.arreter();

        Home_activity home = accueil();
        synchroniser(home);

        // The failed sync reports that the server is unreachable and writes no history, and the
        // arrival keeps ERROR, so it is still waiting to be sent.
        assertEquals("AUCUN ACCES AU SERVEUR", ShadowToast.getTextOfLatestToast());
        assertEquals("ERROR", telegestions().getByIdAgenda(idAgenda).getArrive_sync());
        assertEquals(0, historique().size());
    }

    @Test
    public void sansCompteUnEnvoiSignaleLAdresseManquante() throws Exception {
        // No download has run in this test; the Sender, given only a path, reports 13 through its
        // handler.
        assertEquals("13", resultat(h -> new Sender(app(), "/ws/note?id_gd=7", h)));
    }
}
