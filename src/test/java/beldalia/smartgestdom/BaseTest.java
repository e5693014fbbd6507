package beldalia.smartgestdom;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import beldalia.smartgestdom.activities.Home_activity;
import beldalia.smartgestdom.dao.EmployeDao;
import beldalia.smartgestdom.dao.HistoriqueDao;
import beldalia.smartgestdom.modeles.Historique;
import beldalia.smartgestdom.network.Consommeur;
import beldalia.smartgestdom.util.Databases;
import serviceweb.ServiceWeb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up of the job tests: a fresh database for each test and the web-service stand-in on
 * a free local port, with data whose visits fall on today (one of them now).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BaseTest {

    protected ServiceWeb serveur;

    @Before
    public void nouvelleBase() throws Exception {
        oublierBase();
    }

    @After
    public void arreterServeur() throws Exception {
        if (serveur != null) serveur.arreter();
        oublierBase();
    }

    // The helper is a process-wide singleton: each test gets its own database file
    private static void oublierBase() throws Exception {
        Field f = Databases.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        Databases ancienne = (Databases) f.get(null);
        if (ancienne != null) ancienne.getWritableDatabase().close();
        f.set(null, null);
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static EmployeDao employeDao() {
        EmployeDao dao = new EmployeDao(app());
        dao.open();
        return dao;
    }

    protected static List<Historique> historique() {
        HistoriqueDao dao = new HistoriqueDao(app());
        dao.open();
        return dao.getAllHistoriques();
    }

    protected static String aujourdhui() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /** "HH:mm:ss" of now plus the given minutes, kept within today. */
    protected static String heure(int minutes) {
        Calendar c = Calendar.getInstance();
        int jour = c.get(Calendar.DAY_OF_YEAR);
        c.add(Calendar.MINUTE, minutes);
        if (c.get(Calendar.DAY_OF_YEAR) != jour) return minutes < 0 ? "00:00:00" : "23:59:59";
        return new SimpleDateFormat("HH:mm:ss").format(c.getTime());
    }

    /**
     * The stand-in's data: worker marie/secret/1 (id 12), pointage method gpsNfc; clients 3
     * (Martin Louise, tag 04:A1:B2:C3, at Lyon) and 5 (Durand Paul, no mail, 200 m away); visit 1
     * for client 3 now, visit 2 for client 5 later today, visit 3 tomorrow; one unread note.
     */
    protected static JsonObject donnees(String gpsNfc) {
        Calendar demain = Calendar.getInstance();
        demain.add(Calendar.DAY_OF_MONTH, 1);
        String json = "{"
                + "'intervenants':[{'id':12,'login':'marie','password':'secret','societe':'1','parametres':{"
                + "'gps_nfc':'" + gpsNfc + "','contact_administratif':'1/Secretariat','SGD_SYNCHRO_MAN_interval_nb_hr':'0',"
                + "'SGD_SYNCHRO_AUTO':'1','SGD_CONTACT_gps_maps':'1','SGD_CONTACT_tel_appeler':'1'},"
                + "'planningASupprimer':[],'noteASupprimer':[],'usagerASupprimer':[]}],"
                + "'clients':["
                + "{'id':3,'nom':'Martin','prenom':'Louise','adresse':'4 rue des Lilas, Lyon','tel':'0478000001',"
                + "'email':'louise.martin@example.org','id_nfc':'04=#=A1=#=B2=#=C3','gps_lat':45.7597,'gps_long':4.8422},"
                + "{'id':5,'nom':'Durand','prenom':'Paul','adresse':'12 cours Gambetta, Lyon','tel':'0478000002',"
                + "'email':'','id_nfc':'04=#=D4=#=E5=#=F6','gps_lat':45.7615,'gps_long':4.8422}],"
                + "'agendas':["
                + "{'Id_Aux':12,'Id_Usg':3,'date':'" + aujourdhui() + "','time_deb':'" + heure(-60) + "','time_fin':'" + heure(60)
                + "','prestation':'Aide au lever','status':1,'observation':'Sonner deux fois'},"
                + "{'Id_Aux':12,'Id_Usg':5,'date':'" + aujourdhui() + "','time_deb':'" + heure(120) + "','time_fin':'" + heure(180)
                + "','prestation':'Courses','status':1,'observation':''},"
                + "{'Id_Aux':12,'Id_Usg':5,'date':'" + new SimpleDateFormat("yyyy-MM-dd").format(demain.getTime())
                + "','time_deb':'09:00:00','time_fin':'10:00:00','prestation':'Toilette','status':1,'observation':''}],"
                + "'notes':[{'Id':7,'de':'Secretariat','a':'12','objet':'Planning','message':'Votre planning est à jour.',"
                + "'datem':'" + aujourdhui() + "','type':'RECU'}],"
                + "'pointages':[],'notesEnvoyees':[],'notesAcquittees':[],'visitesRealisees':[]}";
        return JsonParser.parseString(json).getAsJsonObject();
    }

    protected void demarrerServeur(JsonObject donnees) throws Exception {
        File fichier = File.createTempFile("donnees", ".json");
        fichier.deleteOnExit();
        Files.write(fichier.toPath(), donnees.toString().getBytes(StandardCharsets.UTF_8));
        serveur = ServiceWeb.demarrer(0, fichier);
    }

    protected String machine() {
        return "127.0.0.1:" + serveur.port();
    }

    /** Stores the account as the configuration screen does, without downloading. */
    protected void enregistrerCompte(String machine, String password) {
        ContentValues values = new ContentValues();
        values.put("machine", machine);
        values.put("login", "marie");
        values.put("password", password);
        values.put("id_societe", "1");
        employeDao().ajoutE(values, 1);
    }

    /** Starts the stand-in with this data, stores the account and runs the app's full download; returns its summary. */
    protected String telecharger(JsonObject donnees) throws Exception {
        demarrerServeur(donnees);
        enregistrerCompte(machine(), "secret");
        String[] resume = new String[1];
        Handler handler = new Handler(Looper.getMainLooper(), m -> (resume[0] = (String) m.obj) != null);
        new Consommeur(app(), employeDao().getE(1).toString() + "&checkout=all", handler, false).execute();
        attendre(() -> resume[0] != null);
        assertTrue(resume[0], resume[0].startsWith("Horaires"));
        return resume[0];
    }

    protected static Home_activity accueil() {
        return Robolectric.buildActivity(Home_activity.class).setup().get();
    }

    /** Opens the screen that the home screen's button starts, checking it is that one. */
    protected static <T extends Activity> ActivityController<T> depuisLAccueil(int bouton, Class<T> ecran) {
        Home_activity home = accueil();
        home.findViewById(bouton).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ecran.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ecran, intent).setup();
    }

    protected static String texte(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** What the stand-in has kept under one of its upload arrays. */
    protected JsonArray recu(String tableau) {
        synchronized (serveur.donnees()) {
            return serveur.donnees().getAsJsonArray(tableau).deepCopy();
        }
    }

    /** Runs the main looper until the condition holds, ten seconds at most. */
    protected static void attendre(BooleanSupplier condition) throws InterruptedException {
        long fin = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < fin) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
