/*
 * Robolectric tests for the NFC clock-in screen. Each test loads data with telechargerAvecNfc,
 * opens Pointage_NFC_activity from the home screen with a button id, and hands it a mock tag
 * through a new ACTION_TAG_DISCOVERED intent. The outcome is checked in three places: the screen's
 * views, the telegestion row joined to its agenda row in the local database, and the lists
 * returned by recu and historique. Setup must come before ouvrir, because the last test shows that
 * the screen closes at once when NFC is off at creation.
 */
package beldalia.smartgestdom;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import beldalia.smartgestdom.activities.Home_activity;
import beldalia.smartgestdom.activities.Pointage_NFC_activity;
import beldalia.smartgestdom.modeles.Historique;
import beldalia.smartgestdom.util.Databases;
import serviceweb.ServiceWeb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Clock in and out by NFC tag (Pointage_NFC_activity). */
public class PointageNfcTest extends BaseTest {

    /**
     * Four-byte tag ids. The screen shows them as lowercase colon-separated hex, so TAG_MARTIN
     * appears as "04:a1:b2:c3" (asserted below). In the data used here, TAG_MARTIN's visits are on
     * client 3 and TAG_DURAND's departure lands on client 5.
     */
    private static final byte[] TAG_MARTIN = {0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3};
    private static final byte[] TAG_DURAND = {0x04, (byte) 0xD4, (byte) 0xE5, (byte) 0xF6};

    /**
     * NFC is switched on only after telecharger. The last test turns the adapter off and the
     * hardware flag off again, to check that the screen closes.
     */
    private void telechargerAvecNfc(JsonObject donnees) throws Exception {
        telecharger(donnees);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
    }

    /**
     * The button id picks the mode. R.id.button1 is used for arrivals, where row_arrive and
     * refresh apply. R.id.btn_depart is used for departures, where nb_km and btndep apply.
     */
    private ActivityController<Pointage_NFC_activity> ouvrir(int bouton) {
        return depuisLAccueil(bouton, Pointage_NFC_activity.class);
    }

    private static void scanner(ActivityController<Pointage_NFC_activity> ecran, byte[] id) {
        // The mock tag carries only the id: no tech list, no extras, handle 0. newIntent delivers
        // it to the already created activity.
        ecran.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, Tag.createMockTag(id, new int[0], new Bundle[0], 0L)));
    }

    private static String texte(ActivityController<Pointage_NFC_activity> ecran, int id) {
        return ((TextView) ecran.get().findViewById(id)).getText().toString();
    }

    /** The telegestion row of the visit of that client with that prestation, column by name. */
    private static String ligne(int client, String prestation, String colonne) {
        // The column name is concatenated into the SQL because a column cannot be a bind
        // parameter. Every caller here passes a literal.
        try (Cursor c = Databases.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(
                "SELECT t." + colonne + " FROM telegestion t JOIN agenda a ON a._id = t.idagenda"
                        + " WHERE a.idClient = ? AND a.prestation = ?", new String[]{"" + client, prestation})) {
            // Exactly one row is required, so a second visit for the same client and prestation
            // fails the test instead of picking one.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getString(0);
        }
    }

    private void arriver(byte[] tag) throws Exception {
        // The history size is read first so the wait below is relative, and the helper works after
        // any earlier steps.
        int avant = historique().size();
        ActivityController<Pointage_NFC_activity> ecran = ouvrir(R.id.button1);
        scanner(ecran, tag);
        ecran.get().findViewById(R.id.refresh).performClick();
        attendre(() -> historique().size() == avant + 1);
    }

    @Test
    public void pointerLArriveeEnScannantLeTagDuClient() throws Exception {
        telechargerAvecNfc(donnees("2"));
        ActivityController<Pointage_NFC_activity> ecran = ouvrir(R.id.button1);
        scanner(ecran, TAG_MARTIN);
        assertEquals("Martin Louise", texte(ecran, R.id.currentCli));
        // The scanned id is shown as hex, and the client found for it is named.
        assertEquals("04:a1:b2:c3", texte(ecran, R.id.gps_scanne));
        assertEquals(View.VISIBLE, ecran.get().findViewById(R.id.row_arrive).getVisibility());

        // The arrival is stored and sent only on the refresh click. One history entry marks it
        // done.
        ecran.get().findViewById(R.id.refresh).performClick();
        attendre(() -> historique().size() == 1);

        // The first upload is an arrival: type "1", nfc_gps "6", and usg "3", which is the same
        // client id that ligne queries.
        JsonObject p = recu("pointages").get(0).getAsJsonObject();
        assertEquals("1", p.get("type").getAsString());
        assertEquals("6", p.get("nfc_gps").getAsString());
        assertEquals("3", p.get("usg").getAsString());
        assertEquals(aujourdhui(), p.get("date").getAsString());
        assertEquals("04:a1:b2:c3", p.get("no_appele").getAsString());
        // The time sent equals the local heureD, so a single time is both stored and uploaded.
        assertEquals(p.get("hr").getAsString(), ligne(3, "Aide au lever", "heureD"));
        assertTrue(p.get("hr").getAsString().matches("\\d\\d:\\d\\d:\\d\\d"));
        assertEquals("6", ligne(3, "Aide au lever", "arrive_met"));
        assertEquals("04:a1:b2:c3", ligne(3, "Aide au lever", "appellant"));
        // "SENT" after a successful upload, against "ERROR" when the server is down (see
        // unServeurInjoignable).
        assertEquals("SENT", ligne(3, "Aide au lever", "arrive_synchro"));
        Historique h = historique().get(0);
        assertEquals("NFC", h.getMethode());
        assertEquals("Pointage : ARRIVE", h.getType_operation());
        assertEquals(1, h.getStatus());
    }

    @Test
    public void pointerLeDepartApresLArrivee() throws Exception {
        telechargerAvecNfc(donnees("2"));
        // The arrival leaves one history entry. The wait at 125 for 3 means the departure adds two
        // more.
        arriver(TAG_MARTIN);
        String arrivee = ligne(3, "Aide au lever", "heureD");

        ActivityController<Pointage_NFC_activity> ecran = ouvrir(R.id.btn_depart);
        scanner(ecran, TAG_MARTIN);
        // The departure screen shows the stored arrival time.
        assertTrue(texte(ecran, R.id.heureAr).endsWith(arrivee));
        assertEquals(View.VISIBLE, ecran.get().findViewById(R.id.nb_km_row).getVisibility());
        ((EditText) ecran.get().findViewById(R.id.nb_km)).setText("12.5");
        ecran.get().findViewById(R.id.btndep).performClick();
        attendre(() -> historique().size() == 3);

        JsonObject p = recu("pointages").get(1).getAsJsonObject();
        // The second upload is the departure, type "2". Its hr is copied to heureF.
        assertEquals("2", p.get("type").getAsString());
        assertEquals(p.get("hr").getAsString(), ligne(3, "Aide au lever", "heureF"));
        // validite goes from "n" before the departure (asserted in the km test) to "o" once the
        // visit is done.
        assertEquals("o", ligne(3, "Aide au lever", "validite"));
        assertEquals("6", ligne(3, "Aide au lever", "depart__meth"));
        assertEquals("12.5", ligne(3, "Aide au lever", "nb_km"));
        assertEquals("SENT", ligne(3, "Aide au lever", "depart__synchro"));
        // Besides the pointage, a finished visit is uploaded with its client id, kilometres and
        // realiser "2".
        JsonObject visite = recu("visitesRealisees").get(0).getAsJsonObject();
        assertEquals("3", visite.get("id_usg").getAsString());
        assertEquals("12.5", visite.get("nb_km").getAsString());
        assertEquals("2", visite.get("realiser").getAsString());

        ListView faits = ecran.get().findViewById(R.id.listeTelG);
        assertEquals(1, faits.getAdapter().getCount());
        View rangee = faits.getAdapter().getView(0, null, faits);
        assertEquals("Martin Louise", ((TextView) rangee.findViewById(R.id.nomCli)).getText().toString());

        // Scanned again, the done visit's departure can be cancelled: the visit is open again
        ActivityController<Pointage_NFC_activity> encore = ouvrir(R.id.btn_depart);
        // A done visit scanned again in departure mode offers btn_cancel_dep. Cancelling closes
        // the screen and resets heureF and validite.
        scanner(encore, TAG_MARTIN);
        encore.get().findViewById(R.id.btn_cancel_dep).performClick();
        assertTrue(encore.get().isFinishing());
        assertEquals("n", ligne(3, "Aide au lever", "validite"));
        assertEquals("--:--", ligne(3, "Aide au lever", "heureF"));
    }

    @Test
    public void desKilometresQuiNeSontPasUnNombreSontRefuses() throws Exception {
        telechargerAvecNfc(donnees("2"));
        ActivityController<Pointage_NFC_activity> ecran = ouvrir(R.id.btn_depart);
        scanner(ecran, TAG_MARTIN);
        EditText km = ecran.get().findViewById(R.id.nb_km);
        km.setText("douze");
        ecran.get().findViewById(R.id.btndep).performClick();
        // No wait condition fits a change that must not happen, so the main looper is idled to run
        // the click's posted work before asserting.
        shadowOf(Looper.getMainLooper()).idle();

        // A non-numeric value is rejected in the field itself. Nothing is stored locally or
        // uploaded, and the screen stays open.
        assertEquals("Veuillez entrer un nombre", String.valueOf(km.getError()));
        assertFalse(ecran.get().isFinishing());
        assertEquals("--:--", ligne(3, "Aide au lever", "heureF"));
        assertEquals("n", ligne(3, "Aide au lever", "validite"));
        assertEquals(0, recu("pointages").size());
        assertEquals(0, historique().size());

        // Corrected, the departure is stored and sent
        km.setError(null);
        km.setText("7.5");
        ecran.get().findViewById(R.id.btndep).performClick();
        // With no arrival before it, the departure alone produces the two history entries.
        attendre(() -> historique().size() == 2);
        assertEquals("o", ligne(3, "Aide au lever", "validite"));
        assertEquals("7.5", ligne(3, "Aide au lever", "nb_km"));
    }

    @Test
    public void unTagInconnuCacheLesPointages() throws Exception {
        telechargerAvecNfc(donnees("2"));
        ActivityController<Pointage_NFC_activity> ecran = ouvrir(R.id.button1);
        scanner(ecran, new byte[]{0x01, 0x02, 0x03, 0x04});
        // An unknown id is still shown, but the arrival row, the departure row and the client name
        // are all hidden.
        assertEquals("01:02:03:04", texte(ecran, R.id.gps_scanne));
        assertEquals(View.GONE, ecran.get().findViewById(R.id.row_arrive).getVisibility());
        assertEquals(View.GONE, ecran.get().findViewById(R.id.row_depart).getVisibility());
        assertEquals(View.GONE, ecran.get().findViewById(R.id.currentCli).getVisibility());
    }

    @Test
    public void sansVisitePrevueOuPourUnAutreClientUneVisiteImprevueEstPointee() throws Exception {
        JsonObject donnees = donnees("2");
        JsonArray agendas = donnees.getAsJsonArray("agendas");
        // The first agenda takes the third one's date. After that, the arrival is stored on an
        // "IMPREVU" row for client 3, not on "Aide au lever".
        agendas.get(0).getAsJsonObject().add("date", agendas.get(2).getAsJsonObject().get("date"));
        telechargerAvecNfc(donnees);

        arriver(TAG_MARTIN);
        assertEquals("SENT", ligne(3, "IMPREVU", "arrive_synchro"));
        JsonObject p = recu("pointages").get(0).getAsJsonObject();
        assertEquals("3", p.get("usg").getAsString());
        assertEquals(p.get("hr").getAsString(), ligne(3, "IMPREVU", "heureD"));

        // Departure scanned at Durand's while Martin's visit is still open
        ActivityController<Pointage_NFC_activity> ecran = ouvrir(R.id.btn_depart);
        // Durand's tag is scanned while Martin's unplanned visit is still open.
        scanner(ecran, TAG_DURAND);
        ((EditText) ecran.get().findViewById(R.id.nb_km)).setText("3");
        ecran.get().findViewById(R.id.btndep).performClick();
        // Both the visit upload and the history count are waited on, since either can finish last.
        attendre(() -> recu("visitesRealisees").size() == 1 && historique().size() == 3);

        // Martin's open visit is closed as done ("o") without a departure time. The departure time
        // and the uploads go to a new "IMPREVU" row for client 5.
        assertEquals("o", ligne(3, "IMPREVU", "validite"));
        assertEquals("--:--", ligne(3, "IMPREVU", "heureF"));
        assertEquals("o", ligne(5, "IMPREVU", "validite"));
        p = recu("pointages").get(1).getAsJsonObject();
        assertEquals("2", p.get("type").getAsString());
        assertEquals("5", p.get("usg").getAsString());
        assertEquals(p.get("hr").getAsString(), ligne(5, "IMPREVU", "heureF"));
        assertEquals("5", recu("visitesRealisees").get(0).getAsJsonObject().get("id_usg").getAsString());
    }

    @Test
    public void unServeurInjoignableLaissePourLaSynchronisation() throws Exception {
        JsonObject donnees = donnees("2");
        telechargerAvecNfc(donnees);
        // The port is kept so that the restarted server listens at the same address as before.
        int port = serveur.port();
        serveur.arreter();

        arriver(TAG_MARTIN);
        // With the server stopped, the arrival is still stored locally, with history status 0 and
        // arrive_synchro "ERROR".
        assertEquals(0, historique().get(0).getStatus());
        assertEquals("ERROR", ligne(3, "Aide au lever", "arrive_synchro"));

        File fichier = File.createTempFile("donnees", ".json");
        fichier.deleteOnExit();
        // ServiceWeb.demarrer reads its data from a file, so the same data is written to a
        // temporary one.
        Files.write(fichier.toPath(), donnees.toString().getBytes(StandardCharsets.UTF_8));
        serveur = ServiceWeb.demarrer(port, fichier);
        Home_activity home = accueil();
        // The sync button on the home screen resends what failed. The wait ends when the row turns
        // "SENT".
        home.findViewById(R.id.btn_sync).performClick();
        attendre(() -> "SENT".equals(ligne(3, "Aide au lever", "arrive_synchro")));

        JsonArray recus = recu("pointages");
        // Exactly one pointage reaches the new server, and it carries the stored arrival time.
        assertEquals(1, recus.size());
        assertEquals("1", recus.get(0).getAsJsonObject().get("type").getAsString());
        assertEquals(ligne(3, "Aide au lever", "heureD"), recus.get(0).getAsJsonObject().get("hr").getAsString());
    }

    @Test
    public void sansNfcOuNfcEteintLEcranSeFerme() throws Exception {
        telechargerAvecNfc(donnees("2"));
        // The NFC feature exists but is disabled, so the screen closes with the "activate" toast.
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(false);
        assertTrue(ouvrir(R.id.button1).get().isFinishing());
        assertEquals("Veuillez activer votre NFC.", ShadowToast.getTextOfLatestToast());

        // With no NFC hardware at all, a different toast is shown.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        assertTrue(ouvrir(R.id.button1).get().isFinishing());
        assertEquals("Ce support ne supporte pas NFC.", ShadowToast.getTextOfLatestToast());
    }
}
