/*
 * Drives the account configuration screen, MyActivity, from a fresh database. A new user is sent
 * there from the home screen, and the fields filled by saisir are validated. Once they pass, the
 * account is stored through EmployeDao and downloaded from the local ServiceWeb server. The tests
 * cover success, an empty field, a wrong password and an unreachable server, checking toasts,
 * field errors, stored rows and whether the screen finishes.
 */
package beldalia.smartgestdom;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import beldalia.smartgestdom.activities.Home_activity;
import beldalia.smartgestdom.activities.MyActivity;
import beldalia.smartgestdom.dao.AgendaDao;
import beldalia.smartgestdom.dao.ClientDao;
import beldalia.smartgestdom.dao.EmployeDao;
import beldalia.smartgestdom.dao.MessageDao;
import beldalia.smartgestdom.modeles.Employe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** First start, account configuration and first download (MyActivity). */
public class ConfigurationTest extends BaseTest {

    // The app starts on the home screen, which sends a new user to MyActivity
    private MyActivity ouvrirConfiguration(ActivityController<Home_activity> home) {
        // The first intent the home screen starts must target MyActivity, and it is reused to
        // build that screen.
        Intent suivante = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(MyActivity.class.getName(), suivante.getComponent().getClassName());
        // onCreate and onResume both send the user there: one screen comes up (singleTop)
        while (shadowOf(home.get()).getNextStartedActivity() != null) ;
        // With the queue drained above, the later assertNull sees only activities started after
        // configuration.
        return Robolectric.buildActivity(MyActivity.class, suivante).setup().get();
    }

    /**
     * The company is always "1", matching the societe of the worker in donnees, so only machine,
     * login and password vary between tests.
     */
    private void saisir(MyActivity config, String machine, String login, String password) {
        ((EditText) config.findViewById(R.id.machine)).setText(machine);
        ((EditText) config.findViewById(R.id.login)).setText(login);
        ((EditText) config.findViewById(R.id.password)).setText(password);
        ((EditText) config.findViewById(R.id.societe)).setText("1");
        ((Button) config.findViewById(R.id.valider)).performClick();
    }

    @Test
    public void premierDemarrageConfigureLeCompteEtTelecharge() throws Exception {
        demarrerServeur(donnees("2"));
        ActivityController<Home_activity> home = Robolectric.buildActivity(Home_activity.class).setup();
        MyActivity config = ouvrirConfiguration(home);

        saisir(config, machine(), "marie", "secret");
        attendre(config::isFinishing);

        EmployeDao employeDao = new EmployeDao(RuntimeEnvironment.getApplication());
        employeDao.open();
        Employe employe = employeDao.getE(1);
        assertNotNull(employe.getMaj());
        assertEquals("2", employe.getIdTG());
        assertEquals("12", employe.getIdUsg());
        assertEquals("1/Secretariat", employe.getContact_admin());
        AgendaDao agendaDao = new AgendaDao(RuntimeEnvironment.getApplication());
        agendaDao.open();
        assertEquals(3, agendaDao.liste().getCount());
        ClientDao clientDao = new ClientDao(RuntimeEnvironment.getApplication());
        clientDao.open();
        assertEquals("Martin Louise", clientDao.getE(3).toString());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Horaires : 3; Bénéficiaires : 2; Messages: 1"));

        // Back on the home screen: the footer shows the update, the badge the unread note
        home.pause().resume();
        // Pausing and resuming makes the home screen read the stored account again, so the footer
        // and the unread-note badge reflect the download, and no second redirect to configuration
        // follows.
        assertEquals(employe.getMaj(), ((TextView) home.get().findViewById(R.id.maj)).getText().toString());
        assertEquals("1", ((TextView) home.get().findViewById(R.id.badge_notification_4)).getText().toString());
        assertNull(shadowOf(home.get()).getNextStartedActivity());

        // Opened again, the screen shows the stored account
        MyActivity encore = Robolectric.buildActivity(MyActivity.class).setup().get();
        // Built with no intent, the screen fills its fields from the row stored by the first
        // download.
        assertEquals(machine(), ((EditText) encore.findViewById(R.id.machine)).getText().toString());
        assertEquals("marie", ((EditText) encore.findViewById(R.id.login)).getText().toString());
    }

    @Test
    public void unChampVideEstRefuseSansRienEnregistrer() throws Exception {
        MyActivity config = Robolectric.buildActivity(MyActivity.class).setup().get();
        saisir(config, "127.0.0.1:1", "marie", "");
        assertNotNull(((EditText) config.findViewById(R.id.password)).getError());
        assertNull(((EditText) config.findViewById(R.id.login)).getError());
        EmployeDao employeDao = new EmployeDao(RuntimeEnvironment.getApplication());
        employeDao.open();
        assertNull(employeDao.getE(1));
        assertFalse(config.isFinishing());
    }

    @Test
    public void unMauvaisMotDePasseLaisseSurLaConfiguration() throws Exception {
        demarrerServeur(donnees("2"));
        MyActivity config = Robolectric.buildActivity(MyActivity.class).setup().get();
        saisir(config, machine(), "marie", "faux");
        attendre(() -> ShadowToast.getLatestToast() != null);
        assertEquals("LOGIN OU MOT DE PASSE INCORRECT", ShadowToast.getTextOfLatestToast());
        assertFalse(config.isFinishing());
        MessageDao messageDao = new MessageDao(RuntimeEnvironment.getApplication());
        messageDao.open();
        assertEquals(0, messageDao.liste().getCount());
    }

    @Test
    public void unServeurInjoignableEstSignale() throws Exception {
        MyActivity config = Robolectric.buildActivity(MyActivity.class).setup().get();
        saisir(config, "127.0.0.1:1", "marie", "secret");
        attendre(() -> ShadowToast.getLatestToast() != null);
        assertEquals("AUCUN ACCES AU SERVEUR", ShadowToast.getTextOfLatestToast());
        assertFalse(config.isFinishing());
    }
}
