/*
 * Checks the planning screen built from downloaded visits: the month grid, the expandable list of
 * a chosen day's visits with their client, and the icons of each day cell. It also checks the
 * AgendaDao queries behind the day counts and the pointage slots. Visits come either from the
 * default data or from lists built with visite, all for worker 12. The screen is opened either
 * from the home button or built directly with Robolectric. Helpers read the grid and the list
 * through the same adapters the screen draws with, so the assertions compare the text and drawable
 * ids shown.
 */
package beldalia.smartgestdom;

import android.content.ContentValues;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import beldalia.smartgestdom.activities.Agenda_activity;
import beldalia.smartgestdom.adapters.CalendarAdapter;
import beldalia.smartgestdom.dao.AgendaDao;
import beldalia.smartgestdom.dao.TelegestionDao;
import beldalia.smartgestdom.modeles.Agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Planning calendar (Agenda_activity). */
public class AgendaTest extends BaseTest {

    private Agenda_activity ouvrirPlanning() {
        return depuisLAccueil(R.id.button2, Agenda_activity.class).get();
    }

    private static JsonObject visite(int client, String date, String debut, String fin, String prestation) {
        // Builds one visit in the server's JSON shape; JsonParser reads the single quotes
        // leniently, and observation is always empty.
        return JsonParser.parseString(String.format("{'Id_Aux':12,'Id_Usg':%d,'date':'%s','time_deb':'%s','time_fin':'%s',"
                + "'prestation':'%s','status':1,'observation':''}", client, date, debut, fin, prestation)).getAsJsonObject();
    }

    private static View cellule(Agenda_activity planning, int jour) {
        GridView grille = planning.findViewById(R.id.gridview);
        // The adapter's days array holds each cell's label, and cells before the 1st of the month
        // come first, so the day is found by its text rather than by its number.
        int position = Arrays.asList(((CalendarAdapter) grille.getAdapter()).days).indexOf(String.valueOf(jour));
        // A new view for that position; its tag carries the position so that toucher can pass it
        // to performItemClick.
        View cellule = grille.getAdapter().getView(position, null, grille);
        cellule.setTag(position);
        return cellule;
    }

    private static void toucher(Agenda_activity planning, int jour) {
        View cellule = cellule(planning, jour);
        ((GridView) planning.findViewById(R.id.gridview)).performItemClick(cellule, (Integer) cellule.getTag(), 0);
    }

    private static int image(View cellule, int id) {
        ImageView vue = cellule.findViewById(id);
        // Gives 0 when the cell shows no image, otherwise the resource id the drawable was loaded
        // from.
        return vue.getDrawable() == null ? 0 : shadowOf(vue.getDrawable()).getCreatedFromResId();
    }

    /** One line per group: its label, then its rows after '|'. */
    private static String liste(Agenda_activity planning) {
        ExpandableListView vue = planning.findViewById(R.id.expandableLV);
        ExpandableListAdapter a = vue.getExpandableListAdapter();
        StringBuilder sb = new StringBuilder();
        for (int g = 0; g < a.getGroupCount(); g++) {
            sb.append(((TextView) a.getGroupView(g, true, null, vue).findViewById(R.id.textViewGroupName)).getText());
            // isLastChild is true only for a group's last row, as the list view itself would pass
            // it.
            for (int c = 0; c < a.getChildrenCount(g); c++)
                sb.append('|').append(((TextView) a.getChildView(g, c, c == a.getChildrenCount(g) - 1, null, vue)
                        .findViewById(R.id.textViewChild)).getText());
            sb.append('\n');
        }
        return sb.toString();
    }

    private static String titre(Agenda_activity planning) {
        return ((TextView) planning.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void lePlanningListeLesVisitesDuJourAvecLeurClient() throws Exception {
        JsonObject donnees = donnees("1");
        telecharger(donnees);
        Agenda_activity planning = ouvrirPlanning();

        Calendar c = Calendar.getInstance();
        // The screen opens on the current month, titled with its month and year.
        assertEquals(DateFormat.format("MMMM yyyy", c).toString(), titre(planning));
        JsonObject visite1 = donnees.getAsJsonArray("agendas").get(0).getAsJsonObject();
        // Today's first visit opens the list: its date with start and end times, then the client's
        // name, first name and address, the service, the client id and the observation.
        String premier = new SimpleDateFormat("dd-MM-yyyy").format(c.getTime()) + " " + visite1.get("time_deb").getAsString()
                + "-" + visite1.get("time_fin").getAsString()
                + "|Martin|Louise|4 rue des Lilas, Lyon|Aide au lever|3|Sonner deux fois\n";
        assertTrue(liste(planning), liste(planning).startsWith(premier));
        assertTrue(liste(planning), liste(planning).contains("|Durand|Paul|12 cours Gambetta, Lyon|Courses|5|"));
        assertEquals(View.VISIBLE, planning.findViewById(R.id.ll_exp).getVisibility());

        c.add(Calendar.DAY_OF_MONTH, 1);
        // When tomorrow is the 1st of next month, the grid is moved to that month before its day
        // is touched.
        if (c.get(Calendar.DAY_OF_MONTH) == 1) planning.findViewById(R.id.next).performClick();
        toucher(planning, c.get(Calendar.DAY_OF_MONTH));
        // Tomorrow has a single default visit, from 09:00 to 10:00 for client 5.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(c.getTime())
                + " 09:00:00-10:00:00|Durand|Paul|12 cours Gambetta, Lyon|Toilette|5|\n", liste(planning));
    }

    @Test
    public void unJourSansVisiteEtLesMoisVoisins() throws Exception {
        telecharger(donnees("1"));
        Agenda_activity planning = ouvrirPlanning();
        Calendar c = Calendar.getInstance();
        // Day 2 is used when today is after the 3rd, and day 5 otherwise, so the touched day is
        // never today or tomorrow.
        int vide = c.get(Calendar.DAY_OF_MONTH) > 3 ? 2 : 5;

        toucher(planning, vide);
        assertEquals("Aucune tâche pour le moment", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, planning.findViewById(R.id.ll_exp).getVisibility());
        assertEquals(View.VISIBLE, planning.findViewById(R.id.rl_footer).getVisibility());
        // The grid hides once a day is chosen; its title must stay to bring it back
        assertTrue(planning.findViewById(R.id.title).isShown());
        planning.findViewById(R.id.title).performClick();
        assertTrue(planning.findViewById(R.id.gridview).isShown());

        Calendar decembre = Calendar.getInstance();
        decembre.set(c.get(Calendar.YEAR) - 1, Calendar.DECEMBER, 1);
        // MONTH counts from 0, so MONTH+1 presses reach December of last year: in March (2), three
        // presses.
        for (int i = 0; i <= c.get(Calendar.MONTH); i++) planning.findViewById(R.id.previous).performClick();
        assertEquals(DateFormat.format("MMMM yyyy", decembre).toString(), titre(planning));
        String[] jours = ((CalendarAdapter) ((GridView) planning.findViewById(R.id.gridview)).getAdapter()).days;
        // The 1st sits after the week's earlier days: a December starting on a Tuesday
        // (DAY_OF_WEEK 3) has "1" at index 2.
        assertEquals(decembre.get(Calendar.DAY_OF_WEEK) - 1, Arrays.asList(jours).indexOf("1"));

        Calendar janvier = Calendar.getInstance();
        janvier.set(c.get(Calendar.YEAR), Calendar.JANUARY, 1);
        // One step forward from that December gives January of this year.
        planning.findViewById(R.id.next).performClick();
        assertEquals(DateFormat.format("MMMM yyyy", janvier).toString(), titre(planning));

        // now returns to the current month and reopens today's list, which has one group per visit
        // of today, two here.
        planning.findViewById(R.id.now).performClick();
        assertEquals(DateFormat.format("MMMM yyyy", c).toString(), titre(planning));
        assertEquals(View.VISIBLE, planning.findViewById(R.id.ll_exp).getVisibility());
        assertEquals(2, liste(planning).split("\n").length);
    }

    @Test
    public void leCompteDuJourEtLesVisitesFaites() throws Exception {
        // The yyyy-MM- prefix puts these visits on the 1st and 2nd of the current month, the month
        // the screen opens on.
        String mois = new SimpleDateFormat("yyyy-MM-").format(Calendar.getInstance().getTime());
        JsonObject donnees = donnees("1");
        JsonArray agendas = new JsonArray();
        // Six half-hour visits on the 1st, starting at 10:00 through 15:00, and one visit on the
        // 2nd.
        for (int h = 10; h < 16; h++) agendas.add(visite(3, mois + "01", h + ":00:00", h + ":30:00", "Aide " + h));
        agendas.add(visite(5, mois + "02", "09:00:00", "10:00:00", "Courses"));
        // Replacing the agendas array means only these seven visits are downloaded.
        donnees.add("agendas", agendas);
        telecharger(donnees);

        AgendaDao agendaDao = new AgendaDao(app());
        agendaDao.open();
        assertEquals(6, agendaDao.getCountAgenda(mois + "01"));
        assertEquals(1, agendaDao.getCountAgenda(mois + "02"));
        assertEquals(0, agendaDao.getCountAgendaFait(mois + "01"));

        TelegestionDao telegestionDao = new TelegestionDao(app());
        telegestionDao.open();
        // Closing the telegestions of the 1st's first two visits makes the done count 2.
        for (Agenda a : agendaDao.getListAgenda(mois + "01").subList(0, 2)) fermer(telegestionDao, a);
        assertEquals(2, agendaDao.getCountAgendaFait(mois + "01"));

        Agenda_activity planning = Robolectric.buildActivity(Agenda_activity.class).setup().get();
        // Six visits on the 1st show timezone_5px with deuxblue for two done; the single visit on
        // the 2nd shows unred and no done image; a day with no visit shows neither.
        assertEquals(R.drawable.timezone_5px, image(cellule(planning, 1), R.id.date_icon));
        assertEquals(R.drawable.deuxblue, image(cellule(planning, 1), R.id.tgFait));
        assertEquals(R.drawable.unred, image(cellule(planning, 2), R.id.date_icon));
        assertEquals(0, image(cellule(planning, 2), R.id.tgFait));
        assertEquals(0, image(cellule(planning, 3), R.id.date_icon));
    }

    // As a departure pointage closes its slot
    private static void fermer(TelegestionDao telegestionDao, Agenda a) {
        // These two columns are the ones that made the done count above go from 0 to 2.
        ContentValues values = new ContentValues();
        values.put("heureF", a.getTime_fin());
        values.put("validite", "o");
        assertTrue(telegestionDao.modifierTelG(values, telegestionDao.getByIdAgenda(a.getId_agenda()).getIdTelegestion()));
    }

    @Test
    public void leCreneauDUnPointageArriveeOuDepart() throws Exception {
        String jour = "2030-03-10", lendemain = "2030-03-11";
        JsonObject donnees = donnees("1");
        JsonArray agendas = new JsonArray();
        agendas.add(visite(3, jour, "08:00:00", "09:00:00", "A"));
        agendas.add(visite(5, jour, "10:00:00", "11:30:00", "B"));
        agendas.add(visite(3, jour, "14:00:00", "15:00:00", "C"));
        agendas.add(visite(5, lendemain, "08:00:00", "09:00:00", "D"));
        // The array is replaced, so only these four visits exist for the queries below.
        donnees.add("agendas", agendas);
        telecharger(donnees);
        AgendaDao agendaDao = new AgendaDao(app());
        agendaDao.open();

        // An arrival matches a slot from its start to its end, both included: 08:00 and 09:00 give
        // A and 10:45 gives B, while 09:30 between slots gives null, as does a day with no visit.
        assertEquals("A", agendaDao.getAgendaByDateTimesArrive(jour, "08:00").getPrestation());
        assertEquals("A", agendaDao.getAgendaByDateTimesArrive(jour, "09:00").getPrestation());
        assertEquals("B", agendaDao.getAgendaByDateTimesArrive(jour, "10:45").getPrestation());
        assertNull(agendaDao.getAgendaByDateTimesArrive(jour, "09:30"));
        assertNull(agendaDao.getAgendaByDateTimesArrive("2030-03-12", "08:30"));

        // A departure goes to the slot with the latest start at or before its time: none before
        // 08:00, A at 09:30 even after A's end, B at 10:00, C at 14:30, and D at 08:30 on the next
        // day.
        assertNull(agendaDao.getAgendaByDateTimesDep(jour, "07:59:59"));
        assertEquals("A", agendaDao.getAgendaByDateTimesDep(jour, "09:30:00").getPrestation());
        assertEquals("B", agendaDao.getAgendaByDateTimesDep(jour, "10:00:00").getPrestation());
        assertEquals("D", agendaDao.getAgendaByDateTimesDep(lendemain, "08:30:00").getPrestation());
        assertEquals("C", agendaDao.getAgendaByDateTimesDep(jour, "14:30:00").getPrestation());
        // A slot already done is still the one a departure belongs to: the screens say so
        TelegestionDao telegestionDao = new TelegestionDao(app());
        telegestionDao.open();
        fermer(telegestionDao, agendaDao.getAgendaByDateTimesDep(jour, "11:00:00"));
        // B is still returned after it has been closed at 11:00.
        assertEquals("B", agendaDao.getAgendaByDateTimesDep(jour, "11:00:00").getPrestation());
    }
}
