/*
 * Tests the notes screen, reached from the home screen's btn_mess: reading received notes, the
 * unread badge, and sending a note to the test server. The data set adds a second unread note
 * dated yesterday, so reading today's note leaves one unread. ecrire fills and submits the
 * new-note form, and each test then checks the server side through recu("notesEnvoyees"), the
 * screen through the adapter's groups and toasts, and local storage through MessageDao. Sending is
 * asynchronous, so results are waited for with attendre or a short sleep followed by draining the
 * main looper.
 */
package beldalia.smartgestdom;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import beldalia.smartgestdom.activities.Home_activity;
import beldalia.smartgestdom.activities.Message_activity;
import beldalia.smartgestdom.dao.MessageDao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Notes, read the notes received, send a note (Message_activity). */
public class MessageTest extends BaseTest {

    /**
     * Each ouvrirNotes call replaces this controller, and ouvrirUneNoteLaMarqueLue pauses and
     * resumes it to make the home screen recount its unread badge.
     */
    private ActivityController<Home_activity> home;

    // A second unread note, from yesterday, so that reading one leaves one
    private static JsonObject donneesAvecNoteDHier() {
        JsonObject donnees = donnees("1");
        // The date is taken from the clock of the run, so the note is always exactly one day old
        // and sorts after today's.
        Calendar hier = Calendar.getInstance();
        hier.add(Calendar.DAY_OF_MONTH, -1);
        donnees.getAsJsonArray("notes").add(JsonParser.parseString("{'Id':9,'de':'Direction','a':'12','objet':'Congés',"
                + "'message':'Pensez à poser vos congés.','datem':'" + new SimpleDateFormat("yyyy-MM-dd").format(hier.getTime())
                + "','type':'RECU'}"));
        return donnees;
    }

    /**
     * Builds a fresh home screen each time, so a second call shows the state stored so far and not
     * what is left over in memory.
     */
    private Message_activity ouvrirNotes() {
        home = Robolectric.buildActivity(Home_activity.class).setup();
        home.get().findViewById(R.id.btn_mess).performClick();
        Intent suivante = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(Message_activity.class.getName(), suivante.getComponent().getClassName());
        return Robolectric.buildActivity(Message_activity.class, suivante).setup().get();
    }

    private static TextView groupe(Message_activity notes, int i) {
        ExpandableListView liste = notes.findViewById(R.id.exp_lv_mess);
        return (TextView) liste.getExpandableListAdapter().getGroupView(i, false, null, liste).findViewById(R.id.textViewGroupName);
    }

    /**
     * The assertions compare these group objects with strings, so each group is its header text.
     */
    private static List<Object> groupes(Message_activity notes) {
        ExpandableListAdapter adapter = ((ExpandableListView) notes.findViewById(R.id.exp_lv_mess)).getExpandableListAdapter();
        List<Object> groupes = new ArrayList<>();
        for (int i = 0; i < adapter.getGroupCount(); i++) groupes.add(adapter.getGroup(i));
        return groupes;
    }

    /**
     * A TextView with no typeface set counts as not bold.
     */
    private static boolean gras(TextView texte) {
        return texte.getTypeface() != null && (texte.getTypeface().getStyle() & Typeface.BOLD) != 0;
    }

    /**
     * The spinner positions map to recipients as the first test shows: 0 is client "Durand Paul",
     * sent as "5", and 2 is "Contact administratif", sent as "1/Secretariat".
     */
    private static void ecrire(Message_activity notes, int destinataire, String objet, String message) {
        notes.findViewById(R.id.new_mess).performClick();
        ((Spinner) notes.findViewById(R.id.spinner_dest)).setSelection(destinataire);
        ((EditText) notes.findViewById(R.id.et_sujet)).setText(objet);
        ((EditText) notes.findViewById(R.id.et_note)).setText(message);
        notes.findViewById(R.id.btn_note_send).performClick();
    }

    /**
     * Opens a new DAO each call and counts every stored note; the data set has 2, so a note that
     * is refused or fails to send leaves the count at 2.
     */
    private static int notesGardees() {
        MessageDao messageDao = new MessageDao(RuntimeEnvironment.getApplication());
        messageDao.open();
        return messageDao.getAllMessages().size();
    }

    @Test
    public void uneNoteEnvoyeeArriveAuServeurEtSAfficheEnvoyee() throws Exception {
        telecharger(donneesAvecNoteDHier());
        Message_activity notes = ouvrirNotes();
        Spinner dest = notes.findViewById(R.id.spinner_dest);
        // Three recipients: the worker's clients plus "Contact administratif" at position 2.
        assertEquals(3, dest.getCount());
        assertEquals("Durand Paul", dest.getItemAtPosition(0).toString());
        assertEquals("Contact administratif", dest.getItemAtPosition(2).toString());

        ecrire(notes, 0, "Retard", "J'arrive à 10h, merci.");
        attendre(() -> "Message Envoyé avec succès".equals(ShadowToast.getTextOfLatestToast()));
        JsonArray recues = recu("notesEnvoyees");
        assertEquals(1, recues.size());
        JsonObject note = recues.get(0).getAsJsonObject();
        assertEquals("5", note.get("a").getAsString());
        assertEquals("12", note.get("de").getAsString());
        assertEquals("Retard", note.get("objet").getAsString());
        assertEquals("J'arrive à 10h, merci.", note.get("message").getAsString());
        // After a successful send the form is hidden with GONE, and the sent note is listed under
        // today's date.
        assertEquals(View.GONE, notes.findViewById(R.id.layoutMessView).getVisibility());
        assertTrue(groupes(notes).contains("Envoyé à :Durand Paul le " + aujourdhui()));

        // Clears the previous success toast, which has the same text, so the wait only passes on
        // the second send's toast.
        ShadowToast.reset();
        ecrire(notes, 2, "Planning", "Merci de rappeler.");
        attendre(() -> "Message Envoyé avec succès".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1/Secretariat", recu("notesEnvoyees").get(1).getAsJsonObject().get("a").getAsString());
        // Four groups: the two received notes and the two sent ones.
        assertEquals(4, groupes(notes).size());
        assertTrue(groupes(notes).contains("Envoyé à :Contact administratif le " + aujourdhui()));
    }

    @Test
    public void ouvrirUneNoteLaMarqueLue() throws Exception {
        telecharger(donneesAvecNoteDHier());
        Message_activity notes = ouvrirNotes();
        // Both received notes start unread, so the badge shows 2.
        assertEquals("2", ((TextView) home.get().findViewById(R.id.badge_notification_4)).getText().toString());
        TextView recue = groupe(notes, 0);
        assertEquals("Reçu de :Secretariat le " + aujourdhui(), recue.getText().toString());
        assertTrue(gras(recue));

        ExpandableListView liste = notes.findViewById(R.id.exp_lv_mess);
        // Expanding a group opens the note, and that marks it read; its two children are the
        // subject and the body.
        liste.expandGroup(0);
        ExpandableListAdapter adapter = liste.getExpandableListAdapter();
        assertEquals("Objet: Planning", adapter.getChild(0, 0));
        assertEquals("Message: Votre planning est à jour.", adapter.getChild(0, 1));

        // The badge only updates when the home screen resumes, going from 2 to 1.
        home.pause().resume();
        assertEquals("1", ((TextView) home.get().findViewById(R.id.badge_notification_4)).getText().toString());
        Message_activity encore = ouvrirNotes();
        assertFalse(gras(groupe(encore, 0)));
        // Only the opened note loses bold; yesterday's note, group 1, stays unread.
        assertTrue(gras(groupe(encore, 1)));
    }

    @Test
    public void unChampVideEstRefuseEtRienNEstEnvoye() throws Exception {
        telecharger(donneesAvecNoteDHier());
        Message_activity notes = ouvrirNotes();
        ecrire(notes, 0, "", "Bonjour");
        assertNotNull(((EditText) notes.findViewById(R.id.et_sujet)).getError());
        // Validation checks each field on its own: an empty subject sets an error only on the
        // subject.
        assertNull(((EditText) notes.findViewById(R.id.et_note)).getError());
        ((EditText) notes.findViewById(R.id.et_sujet)).setError(null);
        ecrire(notes, 0, "Retard", "");
        assertNotNull(((EditText) notes.findViewById(R.id.et_note)).getError());
        assertNull(((EditText) notes.findViewById(R.id.et_sujet)).getError());
        // Gives any request a moment to reach the server before checking that none arrived.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, recu("notesEnvoyees").size());
        assertEquals(2, notesGardees());
        // A refused form stays open with its text, unlike a successful send.
        assertEquals(View.VISIBLE, notes.findViewById(R.id.layoutMessView).getVisibility());
    }

    @Test
    public void sansServeurLaNoteNEstPasGardee() throws Exception {
        telecharger(donneesAvecNoteDHier());
        Message_activity notes = ouvrirNotes();
        // The server is stopped before sending, so the request fails and the screen shows the
        // toast asking to check the machine field.
        serveur.arreter();
        serveur = null;
        ecrire(notes, 0, "Retard", "J'arrive à 10h.");
        attendre(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Le message n'a pas été envoyé, Veuillez vérifier le champ machine de votre configuration",
                ShadowToast.getTextOfLatestToast());
        // A failed send stores nothing locally.
        assertEquals(2, notesGardees());
    }
}
