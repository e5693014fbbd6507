/*
 * Tests clocking in and out by location on Pointage_gps_activity, opened from the home screen's
 * arrival or departure button. Each fix goes to the shadow LocationManager through position and
 * the main looper is drained, so the screen has picked its client before the test asserts. Results
 * are checked in three places: the telegestion row joined to its agenda entry (ligne), the GPS
 * Historique rows counted by status, and what the server received through recu. Sending is
 * asynchronous, so tests wait on history counts or received items with attendre. The permission
 * and both providers are set up before each test, and single tests take them away.
 */
package beldalia.smartgestdom;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import beldalia.smartgestdom.activities.Pointage_gps_activity;
import beldalia.smartgestdom.util.Databases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Clock in and out by GPS (Pointage_gps_activity). */
public class PointageGpsTest extends BaseTest {

    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;

    /**
     * Every test starts with fine location granted and GPS on; the refusal and no-provider tests
     * turn these off themselves.
     */
    @Before
    public void gpsActif() {
        shadowOf(app()).grantPermissions(FINE);
        shadowOf(gestionnaire()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private static LocationManager gestionnaire() {
        return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    // The home screen's arrival (button1) or departure (btn_depart) button opens the screen
    private Pointage_gps_activity ouvrir(int bouton) {
        return depuisLAccueil(bouton, Pointage_gps_activity.class).get();
    }

    /** Opens the screen and gives a fix at client 3's door. */
    private Pointage_gps_activity chezLouise(int bouton) {
        Pointage_gps_activity gps = ouvrir(bouton);
        position(45.7597, 4.8422);
        return gps;
    }

    /**
     * Timestamped with the wall clock, so the fix counts as current.
     */
    private static Location lieu(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /**
     * Static, so it keeps growing across tests too and every fix is strictly later than the one
     * before it.
     */
    private static long nanos;

    private static void position(double lat, double lng) {
        Location l = lieu(lat, lng);
        // Each fix comes 3 s after the last one, past the screen's 2 s interval
        l.setElapsedRealtimeNanos(nanos += 3_000_000_000L);
        shadowOf(gestionnaire()).simulateLocation(l);
        // Runs the location callbacks, and any toast or dialog they raise, before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Cursor requete(String sql, String... args) {
        return Databases.getInstance(app()).getReadableDatabase().rawQuery(sql, args);
    }

    /** The telegestion row of the visit with this prestation. */
    private static ContentValues ligne(String prestation) {
        // Reads the first row only, and fails if the visit has no telegestion row.
        Cursor c = requete("SELECT t.* FROM telegestion t JOIN agenda a ON a._id = t.idagenda WHERE a.prestation = ?", prestation);
        assertTrue(c.moveToFirst());
        ContentValues v = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(c, v);
        return v;
    }

    /**
     * Counts GPS clocking history rows; the tests read status 1 after a successful send and status
     * 0 when the server is unreachable.
     */
    private static int historiques(int status) {
        return requete("SELECT * FROM Historique WHERE methode = 'GPS' AND status = ?", String.valueOf(status)).getCount();
    }

    /** Keys and expected values, in pairs, of a stored row or of what the stand-in kept. */
    private static void verifier(Object o, String... cv) {
        // cv must hold key/value pairs, so its length must be even. Each key is also the assertion
        // message, and the value is read as a string from either a database row or a received JSON
        // object.
        for (int i = 0; i < cv.length; i += 2)
            assertEquals(cv[i], cv[i + 1], o instanceof ContentValues ? ((ContentValues) o).getAsString(cv[i])
                    : ((JsonObject) o).get(cv[i]).getAsString());
    }

    private JsonObject pointage() {
        return recu("pointages").get(0).getAsJsonObject();
    }

    @Test
    public void arriveeParPositionEnvoyeeAuServeur() throws Exception {
        telecharger(donnees("1"));
        Pointage_gps_activity gps = ouvrir(R.id.button1);
        // This fix is about 0.0001 degrees off client 3 in each axis: close enough to pick the
        // client, and distinct from the stored position, so the two displays can be told apart.
        position(45.7598, 4.8423);
        assertEquals("Martin Louise", texte(gps, R.id.currentCli_gps));
        // gps_gd shows the client's stored coordinates and gps_scanne shows the fix; note the
        // comma only in the second format.
        assertEquals("Lat: 45.7597 Long: 4.8422", texte(gps, R.id.gps_gd));
        assertEquals("Lat: 45.7598, Long: 4.8423", texte(gps, R.id.gps_scanne));

        gps.findViewById(R.id.refresh_gps).performClick();
        attendre(() -> historiques(1) == 1);
        assertTrue(gps.isFinishing());
        JsonObject p = pointage();
        // Type 1 is an arrival. no_appelant carries the fix and no_appele the client's position,
        // and code 5 is sent as nfc_gps and stored as arrive_met.
        verifier(p, "type", "1", "nfc_gps", "5", "usg", "3", "date", aujourdhui(),
                "no_appelant", "45.7598,4.8423", "no_appele", "45.7597,4.8422");
        // The stored start time must equal the hr the server received, and the row is marked SENT
        // only after the send.
        verifier(ligne("Aide au lever"), "heureD", p.get("hr").getAsString(), "arrive_met", "5",
                "appele", "45.7597,4.8422", "appellant", "45.7598,4.8423", "arrive_synchro", "SENT");
    }

    @Test
    public void departParPositionEnvoieLePointageEtLaVisite() throws Exception {
        telecharger(donnees("1"));
        Pointage_gps_activity gps = chezLouise(R.id.btn_depart);
        // Only departure shows the kilometres row.
        assertEquals(View.VISIBLE, gps.findViewById(R.id.nb_km_row_gps).getVisibility());
        EditText km = gps.findViewById(R.id.nb_km_gps);
        km.setText("12.5");
        gps.findViewById(R.id.btndep_gps).performClick();
        // Waits for both the visit report and a second successful GPS history row before checking.
        attendre(() -> recu("visitesRealisees").size() == 1 && historiques(1) == 2);
        assertNull(km.getError());
        assertTrue(gps.isFinishing());
        verifier(pointage(), "type", "2", "nfc_gps", "5", "usg", "3");
        // The visit report carries the kilometres as typed, "12.5", with realiser 2.
        verifier(recu("visitesRealisees").get(0).getAsJsonObject(), "id_usg", "3", "nb_km", "12.5", "realiser", "2");
        verifier(ligne("Aide au lever"), "heureF", pointage().get("hr").getAsString(), "validite", "o",
                "depart__meth", "5", "nb_km", "12.5", "depart__synchro", "SENT");
    }

    @Test
    public void desKilometresQuiNeSontPasUnNombreSontRefuses() throws Exception {
        telecharger(donnees("1"));
        Pointage_gps_activity gps = chezLouise(R.id.btn_depart);
        EditText km = gps.findViewById(R.id.nb_km_gps);
        // Text that is not a number sets an error and leaves the row untouched: still invalid,
        // with no end time.
        km.setText("douze");
        gps.findViewById(R.id.btndep_gps).performClick();
        assertNotNull(km.getError());
        verifier(ligne("Aide au lever"), "validite", "n", "heureF", "--:--");

        km.setError(null);
        // Zero is accepted: the departure is clocked and sent, but no visit report reaches the
        // server.
        km.setText("0");
        gps.findViewById(R.id.btndep_gps).performClick();
        attendre(() -> historiques(1) == 1);
        verifier(ligne("Aide au lever"), "validite", "o");
        assertEquals(1, recu("pointages").size());
        assertEquals(0, recu("visitesRealisees").size());
    }

    @Test
    public void lArriveePointeePeutEtreAnnulee() throws Exception {
        telecharger(donnees("1"));
        Pointage_gps_activity gps = chezLouise(R.id.button1);
        gps.findViewById(R.id.refresh_gps).performClick();
        // Cancelling right after clocking in puts the start time back to "--:--" and closes the
        // screen.
        gps.findViewById(R.id.btn_cancel_ar_gps).performClick();
        assertTrue(gps.isFinishing());
        verifier(ligne("Aide au lever"), "heureD", "--:--");
    }

    @Test
    public void uneJourneePasseeNeBloquePasLePointage() throws Exception {
        telecharger(donnees("1"));
        Pointage_gps_activity gps = chezLouise(R.id.btn_depart);
        // As past midnight: the open visit is no longer today's, so no slot is current
        Databases.getInstance(app()).getWritableDatabase().execSQL("UPDATE agenda SET date = '2000-01-01'");
        position(45.7598, 4.8422);
        position(45.7597, 4.8423);
        // Later fixes still update the displayed position, and the departure form stays usable.
        assertEquals("Lat: 45.7597, Long: 4.8423", texte(gps, R.id.gps_scanne));
        assertEquals(View.VISIBLE, gps.findViewById(R.id.nb_km_row_gps).getVisibility());
    }

    @Test
    public void serveurInjoignableLaisseLePointageEnErreur() throws Exception {
        telecharger(donnees("1"));
        // Stopping the server makes the send fail: the history row gets status 0 and the row gets
        // ERROR, yet the screen still closes.
        serveur.arreter();
        Pointage_gps_activity gps = chezLouise(R.id.button1);
        gps.findViewById(R.id.refresh_gps).performClick();
        attendre(() -> historiques(0) == 1);
        verifier(ligne("Aide au lever"), "arrive_synchro", "ERROR");
        assertTrue(gps.isFinishing());
    }

    @Test
    public void sansSynchroAutoLArriveeResteSurLAppareil() throws Exception {
        JsonObject d = donnees("1");
        // With SGD_SYNCHRO_AUTO at "0", clocking only stores the time as HH:MM:SS and leaves
        // arrive_synchro null.
        d.getAsJsonArray("intervenants").get(0).getAsJsonObject().getAsJsonObject("parametres").addProperty("SGD_SYNCHRO_AUTO", "0");
        telecharger(d);
        Pointage_gps_activity gps = chezLouise(R.id.button1);
        gps.findViewById(R.id.refresh_gps).performClick();
        assertTrue(gps.isFinishing());
        ContentValues t = ligne("Aide au lever");
        assertTrue(t.getAsString("heureD").matches("\\d\\d:\\d\\d:\\d\\d"));
        assertNull(t.getAsString("arrive_synchro"));
        // Gives any stray request time to arrive before checking that nothing was sent.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, recu("pointages").size());
    }

    @Test
    public void deuxClientsProchesLaissentChoisir() throws Exception {
        JsonObject d = donnees("1");
        // Client 9 sits 0.0002 degrees of latitude from client 3.
        d.getAsJsonArray("clients").add(JsonParser.parseString("{'id':9,'nom':'Petit','prenom':'Jean','gps_lat':45.7599,'gps_long':4.8422}"));
        // The stand-in sends only the clients the worker visits
        JsonObject visite = d.getAsJsonArray("agendas").get(2).getAsJsonObject().deepCopy();
        visite.addProperty("Id_Usg", 9);
        d.getAsJsonArray("agendas").add(visite);
        telecharger(d);
        Pointage_gps_activity gps = ouvrir(R.id.button1);
        // This fix lies between the two clients and near both, so the screen asks which one
        // instead of picking.
        position(45.7598, 4.8422);
        AlertDialog choix = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] noms = shadowOf(choix).getItems();
        assertEquals(2, noms.length);
        // The item is found by its name, so the test does not depend on the order of the list.
        shadowOf(choix).clickOnItem(Arrays.asList(noms).indexOf("Martin Louise"));
        assertEquals("Martin Louise", texte(gps, R.id.currentCli_gps));
        gps.findViewById(R.id.refresh_gps).performClick();
        attendre(() -> historiques(1) == 1);
        verifier(pointage(), "usg", "3");
    }

    @Test
    public void aucunClientProcheNePointeRien() throws Exception {
        telecharger(donnees("1"));
        Pointage_gps_activity gps = ouvrir(R.id.button1);
        // About 0.0027 degrees of latitude, roughly 300 m south of client 3: too far to clock in.
        position(45.7570, 4.8422);
        // The expected distance is computed with Location.distanceTo, so the toast text can be
        // matched exactly.
        float reste = lieu(45.7570, 4.8422).distanceTo(lieu(45.7597, 4.8422));
        assertEquals("Vous êtes encore à " + reste + " mètres du client de Martin Louise", ShadowToast.getTextOfLatestToast());
        gps.findViewById(R.id.refresh_gps).performClick();
        verifier(ligne("Aide au lever"), "heureD", "--:--");
        // Clicking while out of range changes nothing and creates no unplanned visit.
        assertEquals(0, requete("SELECT * FROM agenda WHERE prestation = 'IMPREVU'").getCount());
    }

    @Test
    public void sansVisitePrevueUneVisiteImprevueEstPointee() throws Exception {
        JsonObject d = donnees("1");
        // Entry 0 is given entry 2's date; clocking at client 3 then ends up on a visit with the
        // prestation IMPREVU, which is sent like a planned one.
        d.getAsJsonArray("agendas").get(0).getAsJsonObject().add("date", d.getAsJsonArray("agendas").get(2).getAsJsonObject().get("date"));
        telecharger(d);
        Pointage_gps_activity gps = chezLouise(R.id.button1);
        gps.findViewById(R.id.refresh_gps).performClick();
        attendre(() -> historiques(1) == 1);
        verifier(ligne("IMPREVU"), "arrive_met", "5", "arrive_synchro", "SENT");
        verifier(pointage(), "usg", "3");
    }

    @Test
    public void laLocalisationEstDemandeeEtUnRefusFermeLEcran() throws Exception {
        telecharger(donnees("1"));
        shadowOf(app()).denyPermissions(FINE);
        Pointage_gps_activity refus = ouvrir(R.id.button1);
        // Without the permission, opening the screen asks for fine location; the test passes the
        // answer itself with request code 101.
        assertEquals(FINE, shadowOf(refus).getLastRequestedPermission().requestedPermissions[0]);
        refus.onRequestPermissionsResult(101, new String[]{FINE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(refus.isFinishing());

        // After the permission is granted, the screen stays open and a fix at client 3 selects
        // that client.
        Pointage_gps_activity accord = ouvrir(R.id.button1);
        shadowOf(app()).grantPermissions(FINE);
        accord.onRequestPermissionsResult(101, new String[]{FINE}, new int[]{PackageManager.PERMISSION_GRANTED});
        position(45.7597, 4.8422);
        assertFalse(accord.isFinishing());
        assertEquals("Martin Louise", texte(accord, R.id.currentCli_gps));
    }

    @Test
    public void sansGpsNiReseauLEcranSeFerme() throws Exception {
        telecharger(donnees("1"));
        // With both GPS and network off, the screen shows a toast and closes at once.
        shadowOf(gestionnaire()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(gestionnaire()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Pointage_gps_activity gps = ouvrir(R.id.button1);
        assertEquals("Veuillez activer votre GPS ou votre donnée mobile", ShadowToast.getTextOfLatestToast());
        assertTrue(gps.isFinishing());
    }
}
