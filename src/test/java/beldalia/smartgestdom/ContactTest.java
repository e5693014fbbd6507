/*
 * Drives the contacts screen as a user would, starting from the home screen's button4, and checks
 * the client list, its search, the contact sheet and the dial, mail and map intents these screens
 * start. Each test loads a data set through telecharger and then reads the ExpandableListView's
 * adapter directly: groupes gets the header texts and ligne builds a child row. Robolectric does
 * not start activities, so fiche catches the intent that a clicked row records and builds the
 * sheet activity from it. Some tests add a third client through donneesAvecPetit, and its flags
 * argument switches the map and call rights on or off.
 */
package beldalia.smartgestdom;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import beldalia.smartgestdom.activities.Carte_activity;
import beldalia.smartgestdom.activities.Contact_activity;
import beldalia.smartgestdom.activities.Contact_carte_activity;
import beldalia.smartgestdom.activities.Contact_view_activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Contacts (list, search, contact sheet, call, mail). */
public class ContactTest extends BaseTest {

    /** donnees("1") with a third client visited, Petit Jeanne: a mail but no phone and no position. */
    private static JsonObject donneesAvecPetit(String flags) {
        // Client 8 has an empty tel and gps_lat/gps_long at 0, so the sheet has only a mail to
        // show for it.
        JsonObject donnees = donnees("1");
        donnees.getAsJsonArray("clients").add(JsonParser.parseString("{'id':8,'nom':'Petit','prenom':'Jeanne',"
                + "'adresse':'1 place Bellecour, Lyon','tel':'','email':'jeanne.petit@example.org','id_nfc':'04=#=07',"
                + "'gps_lat':0,'gps_long':0}"));
        // The agenda entry ties client 8 to worker 12, the Id_Aux the list is built for; without
        // it the list would keep showing two clients and group 2 would not exist.
        donnees.getAsJsonArray("agendas").add(JsonParser.parseString("{'Id_Aux':12,'Id_Usg':8,'date':'2030-03-11',"
                + "'time_deb':'09:00:00','time_fin':'10:00:00','prestation':'Repas','status':1,'observation':''}"));
        // Both rights live in the first worker's parametres. With "1" the map button and address
        // row work; with "0" they do nothing and the sheet's call and address buttons are
        // disabled.
        JsonObject parametres = donnees.getAsJsonArray("intervenants").get(0).getAsJsonObject().getAsJsonObject("parametres");
        parametres.addProperty("SGD_CONTACT_gps_maps", flags);
        parametres.addProperty("SGD_CONTACT_tel_appeler", flags);
        return donnees;
    }

    private Contact_activity ouvrirContacts() {
        return depuisLAccueil(R.id.button4, Contact_activity.class).get();
    }

    private static ExpandableListView liste(Contact_activity contacts) {
        return contacts.findViewById(R.id.expandableListView);
    }

    /**
     * Builds each group view from the adapter without attaching it, so the names come back in
     * adapter order, which is what the list shows.
     */
    private static String[] groupes(Contact_activity contacts) {
        ExpandableListAdapter a = liste(contacts).getExpandableListAdapter();
        String[] noms = new String[a.getGroupCount()];
        for (int g = 0; g < noms.length; g++)
            noms[g] = ((TextView) a.getGroupView(g, false, null, liste(contacts)).findViewById(R.id.textViewGroupName)).getText().toString();
        return noms;
    }

    /**
     * The row is built by getChildView, so clicking it runs whatever listener the adapter set on
     * that row. Rows are ordered as the first test checks: 0 name, 1 first name, 2 address, 3
     * phone, 4 mail, 5 NFC.
     */
    private static View ligne(Contact_activity contacts, int groupe, int rang) {
        ExpandableListView vue = liste(contacts);
        return vue.getExpandableListAdapter().getChildView(groupe, rang, false, null, vue);
    }

    private static String texte(View ligne) {
        return ((TextView) ligne.findViewById(R.id.textViewChild)).getText().toString();
    }

    /**
     * Row 0 of any group opens the sheet. The intent is checked to name the sheet activity before
     * it is built, so a click that starts something else fails here instead of in a later
     * assertion.
     */
    private Contact_view_activity fiche(Contact_activity contacts, int groupe) {
        ligne(contacts, groupe, 0).performClick();
        Intent intent = shadowOf(contacts).getNextStartedActivity();
        assertEquals(Contact_view_activity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(Contact_view_activity.class, intent).setup().get();
    }

    @Test
    public void laListeOuvreLaFicheDuClientTouche() throws Exception {
        telecharger(donnees("1"));
        Contact_activity contacts = ouvrirContacts();
        // With no filter the groups read "nom prenom", ordered as in the expected array.
        assertArrayEquals(new String[]{"Durand Paul", "Martin Louise"}, groupes(contacts));

        // expandGroup returns true only if the group was collapsed, so this also checks that the
        // list starts collapsed.
        assertTrue(liste(contacts).expandGroup(1));
        ExpandableListAdapter a = liste(contacts).getExpandableListAdapter();
        String[] lignes = new String[a.getChildrenCount(1)];
        for (int i = 0; i < lignes.length; i++) lignes[i] = texte(ligne(contacts, 1, i));
        assertArrayEquals(new String[]{"Martin", "Louise", "Adresse :4 rue des Lilas, Lyon", "0478000001",
                "louise.martin@example.org", "NFC : 04:A1:B2:C3"}, lignes);

        Contact_view_activity fiche = fiche(contacts, 1);
        assertEquals("Martin Louise", ((TextView) fiche.findViewById(R.id.txtVc)).getText().toString());
        String adresse = ((TextView) fiche.findViewById(R.id.contactAdr)).getText().toString();
        // The address field holds the street and the stored coordinates together, so the test only
        // checks that each piece appears.
        assertTrue(adresse, adresse.contains("4 rue des Lilas, Lyon") && adresse.contains("45.7597") && adresse.contains("4.8422"));
        assertEquals("0478000001", ((TextView) fiche.findViewById(R.id.contactTel)).getText().toString());
        assertEquals("louise.martin@example.org", ((TextView) fiche.findViewById(R.id.contactMail)).getText().toString());
    }

    @Test
    public void laRechercheRestreintLaListe() throws Exception {
        telecharger(donneesAvecPetit("1"));
        Contact_activity contacts = ouvrirContacts();
        SearchView recherche = contacts.findViewById(R.id.searchView);
        // The query only filters once the SearchView's inner text field has focus; the id is the
        // platform's own search_src_text.
        TextView saisie = recherche.findViewById(recherche.getContext().getResources().getIdentifier("search_src_text", "id", "android"));
        assertTrue(saisie.requestFocus());

        // "mar" matches "Martin" but not "Durand", so matching ignores case. The filtered group
        // keeps the full row layout, with the phone still at row 3.
        recherche.setQuery("mar", false);
        assertArrayEquals(new String[]{"Martin Louise"}, groupes(contacts));
        assertEquals("Martin", texte(ligne(contacts, 0, 0)));
        assertEquals("0478000001", texte(ligne(contacts, 0, 3)));
        // "Petit Jea" only matches across the last name and first name together.
        recherche.setQuery("Petit Jea", false);
        assertArrayEquals(new String[]{"Petit Jeanne"}, groupes(contacts));
        recherche.setQuery("Dupont", false);
        assertEquals(0, groupes(contacts).length);

        // Losing focus brings back the full list, client 8 included, whatever text is still in the
        // query.
        saisie.clearFocus();
        assertFalse(saisie.hasFocus());
        assertArrayEquals(new String[]{"Durand Paul", "Martin Louise", "Petit Jeanne"}, groupes(contacts));
    }

    @Test
    public void laFicheMasqueCeQuiManqueEtAppelleOuEcrit() throws Exception {
        telecharger(donneesAvecPetit("1"));
        Contact_activity contacts = ouvrirContacts();

        Contact_view_activity durand = fiche(contacts, 0);
        // A missing value hides its block with INVISIBLE, not GONE, so the layout keeps its space.
        assertEquals(View.INVISIBLE, durand.findViewById(R.id.ll_mail).getVisibility());
        assertEquals(View.VISIBLE, durand.findViewById(R.id.ll_tel).getVisibility());
        assertEquals(View.VISIBLE, durand.findViewById(R.id.ll_map).getVisibility());
        durand.findViewById(R.id.imBtnTelC).performClick();
        Intent appel = shadowOf(durand).getNextStartedActivity();
        // ACTION_DIAL only opens the dialer with the number filled in.
        assertEquals(Intent.ACTION_DIAL, appel.getAction());
        assertEquals("tel:0478000002", appel.getDataString());

        // Group 2 is client 8, last in name order.
        Contact_view_activity petit = fiche(contacts, 2);
        assertEquals("Petit Jeanne", ((TextView) petit.findViewById(R.id.txtVc)).getText().toString());
        assertEquals(View.INVISIBLE, petit.findViewById(R.id.ll_tel).getVisibility());
        // Client 8's coordinates are 0,0, and the map block is hidden for them just as it is for
        // the empty phone.
        assertEquals(View.INVISIBLE, petit.findViewById(R.id.ll_map).getVisibility());
        assertEquals(View.VISIBLE, petit.findViewById(R.id.ll_mail).getVisibility());
        petit.findViewById(R.id.imBtnMailC).performClick();
        Intent mail = shadowOf(petit).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The address goes in EXTRA_EMAIL as a String array, as ACTION_SEND expects.
        assertEquals(Arrays.asList("jeanne.petit@example.org"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
    }

    @Test
    public void lesLignesDeLaListeAppellentEcriventEtMontrentLaCarte() throws Exception {
        telecharger(donnees("1"));
        Contact_activity contacts = ouvrirContacts();
        assertEquals(View.VISIBLE, contacts.findViewById(R.id.btn_mapview).getVisibility());

        // Rows 3, 4 and 2 of group 1 are client 3's phone, mail and address; each click records
        // one intent, read back before the next click.
        ligne(contacts, 1, 3).performClick();
        Intent appel = shadowOf(contacts).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, appel.getAction());
        assertEquals("tel:0478000001", appel.getDataString());
        ligne(contacts, 1, 4).performClick();
        Intent mail = shadowOf(contacts).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("louise.martin@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        ligne(contacts, 1, 2).performClick();
        Intent carte = shadowOf(contacts).getNextStartedActivity();
        assertEquals(Carte_activity.class.getName(), carte.getComponent().getClassName());
        // Carte_activity gets the client id and latitude as extras; 0 is the fallback if an extra
        // is missing.
        assertEquals(3, carte.getIntExtra("idCli", 0));
        assertEquals(45.7597, carte.getDoubleExtra("lat", 0), 1e-9);

        contacts.findViewById(R.id.btn_mapview).performClick();
        assertEquals(Contact_carte_activity.class.getName(),
                shadowOf(contacts).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sansDroitCarteNiAppelLesBoutonsSontCoupes() throws Exception {
        telecharger(donneesAvecPetit("0"));
        Contact_activity contacts = ouvrirContacts();
        // With the rights at "0" the list's map button is hidden, and the address row starts
        // nothing.
        assertEquals(View.INVISIBLE, contacts.findViewById(R.id.btn_mapview).getVisibility());
        ligne(contacts, 1, 2).performClick();
        assertNull(shadowOf(contacts).getNextStartedActivity());

        Contact_view_activity martin = fiche(contacts, 1);
        // On the sheet, call and address are disabled rather than hidden, while mail needs no
        // right and stays enabled.
        assertFalse(martin.findViewById(R.id.imBtnTelC).isEnabled());
        assertFalse(martin.findViewById(R.id.imBtnAdC).isEnabled());
        assertTrue(martin.findViewById(R.id.imBtnMailC).isEnabled());
    }
}
