/*
 * Runs one synchronization pass off the main thread. It builds a GET address from the machine
 * stored on employee record 1 plus the path and query given at construction, downloads a JSON
 * object, and applies it to the local tables through the DAOs opened in the constructor. The
 * top-level keys decide the action: the three deletion keys remove notes, plannings (with their
 * telegestion rows) or contacts; objects carrying Id_Aux, nom or message are added as agenda,
 * client or message rows; plain values become employee settings. Settings and a timestamp gathered
 * in one shared ContentValues are written to employee 1 at the end, and the outcome goes to the
 * Handler as a status code or summary text.
 */
package beldalia.smartgestdom.network;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import beldalia.smartgestdom.dao.AgendaDao;
import beldalia.smartgestdom.dao.ClientDao;
import beldalia.smartgestdom.dao.EmployeDao;
import beldalia.smartgestdom.dao.HistoriqueDao;
import beldalia.smartgestdom.dao.MessageDao;
import beldalia.smartgestdom.dao.TelegestionDao;
import beldalia.smartgestdom.modeles.Agenda;
import beldalia.smartgestdom.modeles.Client;
import beldalia.smartgestdom.modeles.Telegestion;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes no parameters, publishes no progress and returns no result; everything it produces goes
 * into the database or into the Handler message.
 */
public class Consommeur extends AsyncTask<Void, Integer, Void> {
    private String type_tg;

    /**
     * Top-level JSON keys whose value lists entries to delete rather than to add; each may arrive
     * as an array or as an object whose values are the entries.
     */
    private String NOTE_SUP = "noteASupprimer";
    private String PLANNING_SUP = "planningASupprimer";
    private String CONTACT_SUP = "usagerASupprimer";

    private Context context;
    /**
     * Set once after parsing, each equal to its local counter minus one; only the agenda, client
     * and message counts appear in the summary text.
     */
    private int nbCli, nbAgenda, nbMes, nbCOS, nbMesSup, nbPSup;
    /**
     * URL is a path with an optional query string; the scheme and host are prepended in
     * doInBackground. res is set only when the encoding is rejected.
     */
    private String URL, res = "";
    private boolean manuel;
    /**
     * Accumulates employee columns across the whole parse; putting a key twice keeps the last
     * value, and all of it is written in one update at the end.
     */
    private ContentValues contentValues;
    private Handler handler;
    /**
     * A single Message is obtained up front; every reporting path sets its obj and sends this same
     * instance.
     */
    private Message message;
    private List itineraireList;
    private EmployeDao employeDao;

    private final AgendaDao agendaDao;
    private final ClientDao clientDao;
    private final MessageDao messageDao;
    private TelegestionDao telegestionDao;

    /**
     * Opens the four DAO fields that doInBackground reads and writes, so the task must be built
     * before execute; mHandler must be non-null because a message is obtained from it here.
     */
    public Consommeur(Context context, String URL, Handler mHandler, boolean manuel) {
        this.context = context;
        this.URL = URL;
        this.manuel = manuel;
        this.handler = mHandler;
        agendaDao = new AgendaDao(context);
        clientDao = new ClientDao(context);
        employeDao = new EmployeDao(context);
        telegestionDao = new TelegestionDao(context);
        agendaDao.open();
        clientDao.open();
        employeDao.open();
        contentValues = new ContentValues();
        telegestionDao.open();
        message = mHandler.obtainMessage();
        messageDao = new MessageDao(context);
        messageDao.open();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Both timeouts below are 3000 milliseconds, one for opening the connection and one for
        // waiting on data.
        String url = URL;
        HttpParams httpParameters = new BasicHttpParams();
        int timeoutConnection = 3000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = 3000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        HttpClient client = new DefaultHttpClient(httpParameters);
        URI uri = null;
        try {
            // split takes a regex, so the question mark is escaped; for example "/ws/sync?a=1"
            // gives ["/ws/sync", "a=1"].
            String path[] = url.split("\\?");
            // no query part: keep the path and an empty query slot
            if(path.length<2)
                path = new String[]{path[0], ""};

            String turl = "http://"+employeDao.getE(1).getMachine()+path[0]+"?"+path[1];
            uri = new URI(turl);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            Log.e("ERROR ","URI 1 "+e.getMessage());
        }catch (IllegalStateException e){
            e.printStackTrace();
            Log.e("ERROR ","URI 2 "+e.getMessage());
        }
        HttpGet httpGet = new HttpGet(uri);
        // Asks the server to answer in JSON.
        httpGet.setHeader("Accept", "application/json");
        // the query carries the authentication parameters, so only the path is logged
        Log.d("status", "Recupération a l'addresse 111 : " + url.split("\\?")[0]);
        try {
            Log.d("status", " try : ");
            // Drops pooled connections first; the idle limit here is given in seconds, so only
            // connections idle for 3000 seconds are closed.
            client.getConnectionManager().closeExpiredConnections();
            client.getConnectionManager().closeIdleConnections(3000, TimeUnit.SECONDS);
            HttpResponse httpResponse = client.execute(httpGet);

            Log.e("STATUT","==> "+httpResponse.getStatusLine().getStatusCode());

            // Any status other than 200 is reported as "3". The body stream is closed unread and
            // the method returns before any table is touched.
            if(httpResponse.getStatusLine().getStatusCode()!=200){
                httpResponse.getEntity().getContent().close();
                Log.e("TSY 200","OK");
                message.obj = "3";
                handler.sendMessage(message);
                return null;
            }else{
                // The body is decoded as ISO-8859-1, and lines are joined back with "\n"; the
                // 100000 capacity only presizes the buffer.
                BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), "iso-8859-1"));

                StringBuilder sb = new StringBuilder(100000);
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                // An authentication failure comes back as text inside a 200 response; it is
                // reported as "6" and the tables are left unchanged.
                if (sb.toString().contains("ERROR authentification web service")) {
                    message.obj = "6";
                    handler.sendMessage(message);
                } else {
                    JSONObject myJSON = null;
                    String m = "";

                    try {
                        myJSON = new JSONObject(sb.toString());
                        // a body that is not JSON leaves the tables as they were
                        if (!manuel) vider_all();
                        Iterator<String> cles = myJSON.keys();
                        // The counters start at 1 and are reduced by one when stored, so two new
                        // clients leave nbCli at 3 and the field at 2. This nbAgenda shadows the
                        // field.
                        int nbAgenda = 1;
                        int nbCli = 1, nbMes = 1, mesSup = 1, planiss = 1, contactSup = 1;
                        while (cles.hasNext()) {

                            String key = cles.next();
                            Object value = myJSON.get(key); // obtient la Valeur associee

                            // Arrays are used only under the two deletion keys; an array under any
                            // other key is skipped.
                            if (value instanceof JSONArray) {
                                JSONArray jArray = (JSONArray) value;

                                if (key.equals(NOTE_SUP) && jArray.length() > 0) {
                                    for (int i = 0; jArray.length() > i; i++) {
                                        String chaine = jArray.getString(i);
                                        beldalia.smartgestdom.modeles.Message message = new beldalia.smartgestdom.modeles.Message();

                                        // A note entry holds five "##"-separated fields: sender,
                                        // recipient, date, subject and text. The recipient loses
                                        // its first character and keeps what comes before the
                                        // first "/", so "X12/3" becomes "12".
                                        String[] parametre = chaine.split("##");
                                        if (parametre.length > 0) {
                                            message.setDe(parametre[0]);
                                            String[] to = parametre[1].substring(1).split("/");
                                            message.setA(to[0]);
                                            message.setDatem(parametre[2]);
                                            message.setObjet(parametre[3]);
                                            message.setMessage(parametre[4]);
                                            // The DAO looks up a stored note matching these
                                            // fields; a deletion counts only when one is found and
                                            // its removal reports success.
                                            beldalia.smartgestdom.modeles.Message note = messageDao.getByMes(message);
                                            if (note != null) if (messageDao.supprimer(note.getId())) mesSup++;
                                        }
                                    }
                                    continue;
                                }
                                if (key.equals(PLANNING_SUP) && jArray.length() > 0) {
                                    for (int i = 0; jArray.length() > i; i++) {
                                        String chaine = jArray.getString(i);
                                        // A planning entry holds seven "##"-separated fields: aux
                                        // id, user id, date, start, end, prestation and status.
                                        // The first, second and seventh must be integers.
                                        Agenda agenda = new Agenda(null, 0, 0, null, null, null);
                                        String[] parametres = chaine.split("##");
                                        if (parametres.length > 0) {
                                            agenda.setId_Aux(Integer.parseInt(parametres[0]));
                                            agenda.setId_Usg(Integer.parseInt(parametres[1]));
                                            agenda.setDate(parametres[2]);
                                            agenda.setTime_deb(parametres[3]);
                                            agenda.setTime_fin(parametres[4]);
                                            agenda.setPrestation(parametres[5]);
                                            agenda.setStatus(Integer.parseInt(parametres[6]));

                                            Agenda nAg = agendaDao.getSingle(agenda);
                                            if (nAg != null) {
                                                // The agenda's telegestion rows are deleted first.
                                                // The agenda row is deleted only if that succeeded,
                                                // and it is counted only when both succeed.
                                                if ((telegestionDao.deleteByIdAgenda(nAg.getId_agenda()))) {
                                                    if (agendaDao.delete(nAg.getId_agenda())) {
                                                        planiss++;
                                                    }
                                                }
                                            }

                                        }
                                    }
                                    continue;
                                }
                                continue;
                            }

                            // In the object form of a deletion list, only the values are read; the
                            // keys are ignored.
                            if (value instanceof JSONObject) {
                                JSONObject jsonObject = (JSONObject) value;
                                if (PLANNING_SUP.equals(key)) {
                                    Iterator<String> cles2 = jsonObject.keys();
                                    while (cles2.hasNext()) {
                                        String chaine = jsonObject.getString(cles2.next());
                                        // Unlike the array form, this form reads only six fields
                                        // and never sets the status.
                                        Agenda agenda = new Agenda(null, 0, 0, null, null, null);
                                        String[] parametres = chaine.split("##");
                                        if (parametres.length > 0) {
                                            agenda.setId_Aux(Integer.parseInt(parametres[0]));
                                            agenda.setId_Usg(Integer.parseInt(parametres[1]));
                                            agenda.setDate(parametres[2]);
                                            agenda.setTime_deb(parametres[3]);
                                            agenda.setTime_fin(parametres[4]);
                                            agenda.setPrestation(parametres[5]);

                                            Agenda nAg = agendaDao.getSingle(agenda);
                                            if (nAg != null) {
                                                if ((telegestionDao.deleteByIdAgenda(nAg.getId_agenda()))) {
                                                    if (agendaDao.delete(nAg.getId_agenda())) {
                                                        planiss++;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    continue;
                                }

                                if (key.equals(CONTACT_SUP)) {
                                    Iterator<String> cles2 = jsonObject.keys();
                                    while (cles2.hasNext()) {
                                        String Id = jsonObject.getString(cles2.next());
                                        // Each value is a client id held as a string. The client's
                                        // agenda rows are removed before the client, and the
                                        // client counts only when both steps succeed.
                                        Client usager = clientDao.getE(Integer.valueOf(Id));
                                        if (usager != null) {
                                            if ((agendaDao.deleteByContact(usager.getId()))) {
                                                if (clientDao.supprimerByNom(usager)) {
                                                    contactSup++;
                                                }
                                            }
                                        }
                                    }
                                    continue;
                                }
                                // Handled like the array form of NOTE_SUP above.
                                if (key.equals(NOTE_SUP)) {
                                    Iterator<String> cles2 = jsonObject.keys();
                                    while (cles2.hasNext()) {
                                        String chaine = jsonObject.getString(cles2.next());
                                        beldalia.smartgestdom.modeles.Message message = new beldalia.smartgestdom.modeles.Message();

                                        String[] parametre = chaine.split("##");
                                        if (parametre.length > 0) {
                                            message.setDe(parametre[0]);
                                            String[] to = parametre[1].substring(1).split("/");
                                            message.setA(to[0]);
                                            message.setDatem(parametre[2]);
                                            message.setObjet(parametre[3]);
                                            message.setMessage(parametre[4]);
                                            beldalia.smartgestdom.modeles.Message note = messageDao.getByMes(message);
                                            if (note != null) if (messageDao.supprimer(note.getId())) mesSup++;
                                        }
                                    }
                                    continue;
                                }

                                // Other objects are told apart by a marker field, tested in this
                                // order: Id_Aux, nom, message, gps_nfc. An object with both Id_Aux
                                // and nom is treated as an agenda.
                                if (jsonObject.has("Id_Aux")) {
                                    // Gson fills the Agenda by matching JSON field names to its
                                    // fields.
                                    Agenda mAgenda = new Gson().fromJson(jsonObject.toString(), Agenda.class);
                                    // Agendas already stored are skipped. The row id returned by
                                    // ajoutAgenda is narrowed to int, and only a positive id goes
                                    // on to create a telegestion row.
                                    if (!agendaDao.agenda_existe(mAgenda)) {
                                        int id = (int) agendaDao.ajoutAgenda(mAgenda);
                                        Log.d("Status", "id agenda : " + id);
                                        if (id > 0) {
                                            // Each new agenda gets a telegestion row with "--:--"
                                            // placeholder times, a range such as "08:00-09:30",
                                            // flag "n" and the new agenda id. Its first argument
                                            // is the running agenda counter, so the first row gets
                                            // 1 and the next 2.
                                            Telegestion telegestion = new Telegestion(nbAgenda, mAgenda.getDate(), "--:--", "--:--",
                                                    mAgenda.getTime_deb() + "-" + mAgenda.getTime_fin(), "n", id);
                                            telegestionDao.ajoutTelG(telegestion);

                                            // Overwritten on each added agenda, so employee 1 ends
                                            // up with the Id_Aux of the last one added.
                                            contentValues.put("idusg", mAgenda.getId_Aux());
                                            nbAgenda++;
                                        }
                                    }
                                    continue;
                                }

                                if (jsonObject.has("nom")) {
                                    Client cl = new Gson().fromJson(jsonObject.toString(), Client.class);
                                    // A client already stored is updated in place and not counted;
                                    // only newly added clients raise nbCli.
                                    if (clientDao.client_existe(cl.getId())) clientDao.update(cl);
                                    else {
                                        if (clientDao.ajoutClient(cl)) nbCli++;
                                    }
                                    continue;
                                }

                                // A message already stored is skipped, and only a successful
                                // insert is counted. A gps_nfc object instead sets the employee's
                                // telegestion type.
                                if (jsonObject.has("message")) {
                                    beldalia.smartgestdom.modeles.Message message = new Gson().fromJson(jsonObject.toString(), beldalia.smartgestdom.modeles.Message.class);
                                    if (!messageDao.message_existe(message)) {
                                        if (messageDao.ajoutMes(message)) nbMes++;
                                    }
                                } else if (jsonObject.has("gps_nfc")) {
                                    contentValues.put("type_telegestion", jsonObject.getString("gps_nfc"));
                                }
                            } else {
                                // Plain values map known keys to employee columns, and other keys
                                // are ignored. Each value must be a JSON string because of the
                                // cast; every column except contact_administratif is parsed to an
                                // Integer.
                                if (key.equals("contact_administratif"))
                                    contentValues.put("contact_administratif", (String) myJSON.get(key));
                                else if (key.equals("SGD_TRACE_nb_jr_page_accueil"))
                                    contentValues.put("nb_jr_page_accueil", Integer.valueOf((String) myJSON.get(key)));
                                else if (key.equals("SGD_MSG_nb_jr_conserv_msg"))
                                    contentValues.put("nb_jr_conserv_msg", Integer.valueOf((String) myJSON.get(key)));
                                else if (key.equals("SGD_SYNCHRO_MAN_interval_nb_hr"))
                                    contentValues.put("interval_nb_hr", Integer.valueOf((String) myJSON.get(key)));
                                else if (key.equals("SGD_SYNCHRO_AUTO"))
                                    contentValues.put("synchro_auto", Integer.valueOf((String) myJSON.get(key)));
                                else if (key.equals("envoi_contact_sgd"))
                                    contentValues.put("envoi_contact_sgd", Integer.valueOf((String) myJSON.get(key)));
                                else if (key.equals("SGD_CONTACT_adr_phys"))
                                    contentValues.put("contact_adr_phys", Integer.valueOf((String) myJSON.get(key)));
                                else if (key.equals("SGD_CONTACT_email_tel_perso"))
                                    contentValues.put("contact_email_tel_perso", Integer.valueOf((String) myJSON.get(key)));
                                else if (key.equals("SGD_CONTACT_etat_civil"))
                                    contentValues.put("contact_etat_civil", Integer.valueOf((String) myJSON.get(key)));
                                else if (key.equals("SGD_CONTACT_entourage"))
                                    contentValues.put("contact_entourage", Integer.valueOf((String) myJSON.get(key)));
                                else if (key.equals("SGD_CONTACT_observation"))
                                    contentValues.put("contact_observation", Integer.valueOf((String) myJSON.get(key)));
                                else if (key.equals("SGD_CONTACT_info_medicale"))
                                    contentValues.put("contact_info_medicale", Integer.valueOf((String) myJSON.get(key)));
                                else if (key.equals("SGD_CONTACT_caisse"))
                                    contentValues.put("contact_caisse", Integer.valueOf((String) myJSON.get(key)));
                                else if (key.equals("SGD_CONTACT_liste_prestation"))
                                    contentValues.put("contact_liste_prestation", Integer.valueOf((String) myJSON.get(key)));
                                else if (key.equals("SGD_CONTACT_gps_maps"))
                                    contentValues.put("contact_gps_maps", Integer.valueOf((String) myJSON.get(key)));
                                else if (key.equals("SGD_CONTACT_tel_appeler"))
                                    contentValues.put("contact_tel_appeler", Integer.valueOf((String) myJSON.get(key)));
                            }
                        }

                        // Stores the totals as counts of actual changes by removing the starting
                        // 1.
                        this.nbCli = nbCli - 1;
                        this.nbAgenda = nbAgenda - 1;
                        this.nbMes = nbMes - 1;
                        this.nbCOS = contactSup - 1;
                        this.nbMesSup = mesSup - 1;
                        this.nbPSup = planiss - 1;


                        // The timestamp has the form dd-MM-yyyy HH:mm:ss. Calendar months start at
                        // 0, hence the +1: day 5, month index 2, hour 9, minute 7 and second 3
                        // give "05-03-" then the year then " 09:07:03".
                        Calendar calendar = Calendar.getInstance();
                        contentValues.put("maj",
                                convert(calendar.get(Calendar.DAY_OF_MONTH)) + "-" +
                                        convert(calendar.get(Calendar.MONTH) + 1) + "-" +
                                        calendar.get(Calendar.YEAR) + " " +
                                        convert(calendar.get(Calendar.HOUR_OF_DAY)) + ":" +
                                        convert(calendar.get(Calendar.MINUTE)) + ":" +
                                        convert(calendar.get(Calendar.SECOND))
                        );

                        // The employee DAO is opened again before the single write of all
                        // collected values to row 1.
                        employeDao.open();
                        employeDao.modifierE(contentValues, 1);

                        // The summary is sent only when at least one employee row exists;
                        // otherwise obj is the empty string m.
                        Cursor employes = employeDao.liste();
                        int nbEmployes = employes.getCount();
                        employes.close();
                        if (nbEmployes != 0) {
                            // The summary counts only additions; deletion counts are not included.
                            message.obj = "Horaires : " + this.nbAgenda + "; Bénéficiaires : " + this.nbCli + "; Messages: " + this.nbMes;
                            handler.sendMessage(message);
                        } else {
                            message.obj = m;
                            handler.sendMessage(message);
                        }
                    } catch (JSONException e) {
                        // A JSON error raised while walking the keys arrives after the tables may
                        // already have been emptied and partly refilled; it is reported as "2".
                        e.printStackTrace();
                        Log.e("JSON ERROR", "==> " + e.getMessage());
                        message.obj = "2";
                        handler.sendMessage(message);
                    } catch (NullPointerException e) {

                    }
                }
            }
        } catch (ClientProtocolException e) {
            // Reported as "5". This clause and the next two come before the IOException clause
            // because their exceptions are subclasses of IOException.
            Log.e("ClientProtocol","==> "+e.getMessage());
            message.obj = "5";
            handler.sendMessage(message);
        } catch (HttpHostConnectException e) {
            // A refused or unreachable host is reported as "4".
            Log.e("HttpException","==> "+e.getMessage());
            message.obj = "4";
            handler.sendMessage(message);
        } catch (UnsupportedEncodingException e) {
            // An unsupported encoding only records "error" in res and sends nothing.
            res = "error";
            Log.e("EncodedExcept","==> "+e.getMessage());
        } catch (IOException  e) {
            // Other I/O failures, including the timeouts set above, are reported as "7".
            Log.e("IOExc","==> "+e.getMessage());
            message.obj = "7";
            handler.sendMessage(message);
        } catch (NullPointerException  e) {
            // no address could be built: the caller's handler reports a null result as an error
            handler.sendMessage(message);
        }
        // The task's result is always null; callers learn the outcome only from the Handler.
        return null;
    }

    /**
     * Uses fresh DAO instances rather than the fields, and empties the client, agenda,
     * telegestion, history and message tables in that order.
     */
    private void vider_all() {
        ClientDao clientDao = new ClientDao(context);
        AgendaDao agendaDao = new AgendaDao(context);
        TelegestionDao telegestionDao = new TelegestionDao(context);
        HistoriqueDao historiqueDao = new HistoriqueDao(context);
        MessageDao messageDao = new MessageDao(context);
        clientDao.open();
        clientDao.vider();
        agendaDao.open();
        agendaDao.vider();
        telegestionDao.open();
        telegestionDao.vider();
        historiqueDao.open();
        historiqueDao.vider();
        messageDao.open();
        messageDao.vider();
    }

    /**
     * Pads one-digit values with a leading zero, so 7 becomes "07" and 12 stays "12".
     */
    private String convert(int value) {
        String text = String.valueOf(value);
        return (text.length() == 1) ? "0" + text : text;
    }

    /**
     * Parses the text as a JSON array and throws JSONException when it is not one.
     */
    public JSONArray parseString(String conteu) throws JSONException {
        return new JSONArray(conteu);
    }

    /**
     * Does nothing beyond the default, since all results have already gone through the Handler
     * from the background thread.
     */
    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
    }
}
