/*
 * Exercises the two map screens against data first downloaded from the local ServiceWeb server
 * with telecharger. Each test opens a screen, pushes device fixes through the shadow
 * LocationManager with position, and reads the map fragment's view as text: one line for the
 * camera target and one bullet per marker with its coordinates. Setup grants both location
 * permissions and enables the GPS and network providers. Individual tests then disable the
 * providers or deny the permissions to check how each screen behaves without them.
 */
package beldalia.smartgestdom;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

import beldalia.smartgestdom.activities.Carte_activity;
import beldalia.smartgestdom.activities.Contact_activity;
import beldalia.smartgestdom.activities.Contact_carte_activity;
import beldalia.smartgestdom.activities.Contact_view_activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Maps, one client with the distance to it (Carte_activity), and all clients (Contact_carte_activity). */
public class CarteTest extends BaseTest {

    /**
     * Shadow-controlled location service, shared by the setup, by position, and by the tests that
     * switch providers off or inspect registered listeners.
     */
    private LocationManager locationManager;

    @Before
    public void appareil() {
        // Both permissions and both providers start enabled so a map can subscribe to updates as
        // soon as it is set up; tests needing the opposite case change this after telecharger.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    // Client 8 has no position and a visit tomorrow, so the stand-in sends it too
    private static JsonObject donneesAvecBernard() {
        // Starts from the base data with pointage method "1", so clients 3 and 5 and their visits
        // are already present.
        JsonObject donnees = donnees("1");
        Calendar demain = Calendar.getInstance();
        demain.add(Calendar.DAY_OF_MONTH, 1);
        // Coordinates 0,0 serve as the missing position here; the map tests assert that no Bernard
        // marker appears.
        donnees.getAsJsonArray("clients").add(JsonParser.parseString("{'id':8,'nom':'Bernard','prenom':'Jean',"
                + "'adresse':'1 place Bellecour, Lyon','tel':'','email':'','id_nfc':'','gps_lat':0,'gps_long':0}"));
        donnees.getAsJsonArray("agendas").add(JsonParser.parseString("{'Id_Aux':12,'Id_Usg':8,'date':'"
                + new SimpleDateFormat("yyyy-MM-dd").format(demain.getTime())
                + "','time_deb':'11:00:00','time_fin':'12:00:00','prestation':'Repas','status':1,'observation':''}"));
        return donnees;
    }

    /**
     * Reaches the map the way the app does, from the contact detail screen of the given client and
     * its address button, so the intent carries exactly the extras the app sets; it fails if that
     * button starts any other screen.
     */
    private Intent carteDuClient(String idContact) {
        Intent fiche = new Intent(RuntimeEnvironment.getApplication(), Contact_view_activity.class).putExtra("idContact", idContact);
        Activity vue = Robolectric.buildActivity(Contact_view_activity.class, fiche).setup().get();
        vue.findViewById(R.id.imBtnAdC).performClick();
        Intent suivante = shadowOf(vue).getNextStartedActivity();
        assertEquals(Carte_activity.class.getName(), suivante.getComponent().getClassName());
        return suivante;
    }

    /**
     * Under Robolectric the map fragment's view is a TextView, and every map assertion reads its
     * text.
     */
    private static String carte(Activity activity) {
        return ((TextView) activity.getFragmentManager().findFragmentById(R.id.the_map).getView()).getText().toString();
    }

    /**
     * Advancing the looper three seconds moves the emulated clock forward before the fix is
     * stamped, so each fix has a later elapsed time than the one before; the final idle runs the
     * listener callbacks queued on the main thread.
     */
    private void position(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Single-client map for client 3: the camera starts on the client, and a fix at 45.7615
     * updates the own marker and the distance. Latitude differs by 0.0018 degrees, at about 111.2
     * km per degree, so the expected value is 0.0018 × 111.2 ≈ 0.200 km, with 0.003 km of
     * tolerance.
     */
    @Test
    public void laCarteDuClientSuitLaPositionEtDonneLaDistance() throws Exception {
        telecharger(donneesAvecBernard());
        Carte_activity activity = Robolectric.buildActivity(Carte_activity.class, carteDuClient("3")).setup().get();

        String carte = carte(activity);
        assertTrue(carte, carte.contains("Caméra : 45.759700, 4.842200"));
        assertTrue(carte, carte.contains("• Martin Louise — 4 rue des Lilas, Lyon ( 1 taches ) — 45.759700, 4.842200"));
        assertTrue(carte, carte.contains("• Ma position — Intervenant"));

        position(45.7615, 4.8422);
        assertTrue(carte(activity), carte(activity).contains("• Ma position — Intervenant — 45.761500, 4.842200"));
        String distance = texte(activity, R.id.txt_distance);
        assertTrue(distance, distance.startsWith("Distance par rapport au client: ") && distance.endsWith(" km"));
        // Keeps only digits, commas and dots and turns a decimal comma into a dot, so "0,20" from
        // a French locale parses as 0.20.
        double km = Double.parseDouble(distance.replaceAll("[^0-9,.]", "").replace(',', '.'));
        assertEquals(0.200, km, 0.003);

        // The two buttons move the camera to the device fix and back to the client.
        activity.findViewById(R.id.btn_my_position).performClick();
        assertTrue(carte(activity).contains("Caméra : 45.761500, 4.842200"));
        activity.findViewById(R.id.btn_cli_position).performClick();
        assertTrue(carte(activity).contains("Caméra : 45.759700, 4.842200"));

        activity.findViewById(R.id.buttonhome).performClick();
        // After the home button the screen is finishing, and a further fix at 45.7700 must leave
        // the distance text unchanged, which shows that updates no longer reach it.
        assertTrue(activity.isFinishing());
        position(45.7700, 4.8422);
        assertEquals(distance, texte(activity, R.id.txt_distance));
    }

    @Test
    public void sansGpsNiReseauLaCarteSeFerme() throws Exception {
        telecharger(donneesAvecBernard());
        // Both providers are switched off after the download and before the map is built, so the
        // check runs while the screen is being set up.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ActivityController<Carte_activity> carte = Robolectric.buildActivity(Carte_activity.class, carteDuClient("3")).setup();
        assertEquals("Veuillez activer votre GPS ou donnée mobile", ShadowToast.getTextOfLatestToast());
        assertTrue(carte.get().isFinishing());
    }

    @Test
    public void laCarteDesClientsMontreChaqueClientPlace() throws Exception {
        // The all-clients map is reached from the contact list's map button, with the intent that
        // button starts.
        telecharger(donneesAvecBernard());
        Activity liste = Robolectric.buildActivity(Contact_activity.class).setup().get();
        liste.findViewById(R.id.btn_mapview).performClick();
        Intent suivante = shadowOf(liste).getNextStartedActivity();
        assertEquals(Contact_carte_activity.class.getName(), suivante.getComponent().getClassName());
        Contact_carte_activity activity = Robolectric.buildActivity(Contact_carte_activity.class, suivante).setup().get();

        String carte = carte(activity);
        // Here the markers carry surnames only, while the single-client map shows surname and
        // first name.
        assertTrue(carte, carte.contains("• Durand — 12 cours Gambetta, Lyon ( 1 taches ) — 45.761500, 4.842200"));
        assertTrue(carte, carte.contains("• Martin — 4 rue des Lilas, Lyon ( 1 taches ) — 45.759700, 4.842200"));
        // Before any fix the own marker sits at 0,0.
        assertTrue(carte, carte.contains("• Ma position — Intervenant — 0.000000, 0.000000"));
        assertFalse(carte, carte.contains("Bernard"));

        position(45.7600, 4.8500);
        assertTrue(carte(activity), carte(activity).contains("• Ma position — Intervenant — 45.760000, 4.850000"));
    }

    /**
     * Builds the map by hand for a client without a position; with create only, the first click
     * happens before start and resume, and the test passes if neither click breaks the screen and
     * later fixes still move the own marker.
     */
    @Test
    public void sansPositionDuClientNiCarteChargeeLaCarteTientBon() throws Exception {
        telecharger(donneesAvecBernard());
        // What the contact list's address row sends for a client with no position
        Intent bernard = new Intent(app(), Carte_activity.class).putExtra("lat", 0.0).putExtra("long", 0.0)
                .putExtra("nomCli", "Bernard Jean").putExtra("adresse", "1 place Bellecour, Lyon").putExtra("idCli", 8);
        ActivityController<Carte_activity> controleur = Robolectric.buildActivity(Carte_activity.class, bernard).create();
        controleur.get().findViewById(R.id.btn_cli_position).performClick(); // the map is not there yet
        Carte_activity activity = controleur.start().resume().visible().get();
        activity.findViewById(R.id.btn_cli_position).performClick();
        position(45.7600, 4.8500);
        assertTrue(carte(activity), carte(activity).contains("• Ma position — Intervenant — 45.760000, 4.850000"));
        assertFalse(carte(activity), carte(activity).contains("Bernard"));
    }

    @Test
    public void sansDroitDeLocalisationLesCartesLeDemandentPuisLocalisent() throws Exception {
        // With both permissions denied, the client list still appears but each screen must ask for
        // location access and register no listener.
        telecharger(donneesAvecBernard());
        String[] droits = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        shadowOf(app()).denyPermissions(droits);
        Contact_carte_activity clients = Robolectric.buildActivity(Contact_carte_activity.class).setup().get();
        assertTrue(carte(clients), carte(clients).contains("• Durand — 12 cours Gambetta"));
        ShadowActivity.PermissionsRequest demandeClients = shadowOf(clients).getLastRequestedPermission();
        // The all-clients map asks for exactly coarse then fine, in that order; the single-client
        // map only has to include fine.
        assertArrayEquals(droits, demandeClients.requestedPermissions);
        Carte_activity client = Robolectric.buildActivity(Carte_activity.class, carteDuClient("3")).setup().get();
        ShadowActivity.PermissionsRequest demandeClient = shadowOf(client).getLastRequestedPermission();
        assertTrue(Arrays.asList(demandeClient.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // a device refuses updates without the permission
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

        shadowOf(app()).grantPermissions(droits);
        position(45.7615, 4.8422);
        // The result callback is called by hand because Robolectric shows no permission dialog; 0
        // equals PackageManager.PERMISSION_GRANTED, and new int[n] is all zeros, so every
        // requested permission counts as granted.
        clients.onRequestPermissionsResult(demandeClients.requestCode, droits, new int[]{0, 0});
        client.onRequestPermissionsResult(demandeClient.requestCode, demandeClient.requestedPermissions, new int[demandeClient.requestedPermissions.length]);
        assertTrue(carte(clients), carte(clients).contains("• My Location — .... — 45.761500, 4.842200"));
        // A second fix after the grant must reach both screens, which shows that each subscribed
        // once permission arrived.
        position(45.7600, 4.8500);
        assertTrue(carte(clients), carte(clients).contains("• Ma position — Intervenant — 45.760000, 4.850000"));
        assertTrue(carte(client), carte(client).contains("• Ma position — Intervenant — 45.760000, 4.850000"));
        assertTrue(texte(client, R.id.txt_distance).startsWith("Distance par rapport au client: "));
    }
}
