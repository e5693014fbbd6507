/*
 * Runs the NFC clock-in screen: a scanned tag is matched to a client, the arrival or departure
 * time is written to the local Telegestion row of the current Agenda slot, and the time is sent to
 * the server. The "btn" intent extra fixes the mode, and foreground dispatch returns each tag
 * through onNewIntent to init_cli, which shows the data, then do_pointage, which stores it. The
 * fields client, clientFromAgenda, currentAgenda, idTG and type_depart are shared by these steps.
 * Each server reply reaches mHandler, which records the sync state and a Historique row and closes
 * the screen.
 */
package beldalia.smartgestdom.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import beldalia.smartgestdom.R;
import beldalia.smartgestdom.adapters.Telegestion_Adapter;
import beldalia.smartgestdom.dao.AgendaDao;
import beldalia.smartgestdom.dao.ClientDao;
import beldalia.smartgestdom.dao.EmployeDao;
import beldalia.smartgestdom.dao.HistoriqueDao;
import beldalia.smartgestdom.dao.TelegestionDao;
import beldalia.smartgestdom.modeles.Agenda;
import beldalia.smartgestdom.modeles.Client;
import beldalia.smartgestdom.modeles.Historique;
import beldalia.smartgestdom.modeles.Telegestion;
import beldalia.smartgestdom.network.Sender;

/**
 * onItemSelected and onNothingSelected are empty, so the spinner listener interface adds no
 * behaviour.
 */
public class Pointage_NFC_activity extends Activity implements AdapterView.OnItemSelectedListener {

    ListView listView;
    private View ll_vue_tg;
    private  TextView txtVMessage;
    TextView txtVArrive, txtVDepart;
    private TextView txt_gpas_scanne, txt_gps_gd;
    TextView maj;
    private View row_ar, row_dep;
    private LinearLayout layoutardep, parent_pgb;
    private ProgressBar progresbar;
    private EditText nb_km;
    /**
     * Holds the last HH:mm:ss time put in a pointage URL; reinitialiser resets it to empty.
     */
    private String HD="";

    private AgendaDao agendaDao;
    private EmployeDao employeDao;

    /**
     * Read from the "btn" extra and compared with "ARRIVE" and "DEPART"; the extra must be
     * present, because equals is called on this value with no null check.
     */
    private String btn_clique;

    private ImageButton btnConf, btnHome;

    /**
     * client is the one found by the scanned tag; clientFromAgenda is the one the current slot
     * belongs to. Comparing them tells a planned visit from a scan at another client.
     */
    private Client client, clientFromAgenda;

    List<Client> clients;

    public Location locationV;

    /**
     * Set only by setCurrentAgenda; null means no slot matches the current time, so do_pointage
     * creates an unplanned one.
     */
    private Agenda currentAgenda;

    private Handler mHandler;

    /**
     * The scanned client's tag id, lowercased with the "=#=" separators removed by formatNFC;
     * shown in txt_gps_gd.
     */
    private String nfc ;

    protected Context context;

    /**
     * A resource id, not a duration; showProgress and show_row_arrivee turn it into milliseconds
     * through getResources().getInteger.
     */
    private Integer sortTimeAnimate = android.R.integer.config_shortAnimTime ;

    /**
     * Both buttons call do_pointage, so the mode comes from btn_clique and not from the button
     * pressed.
     */
    public View.OnClickListener arriveListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            do_pointage();
        }
    };
    /**
     * Clears the arrival time of the row in progress and closes only if the update worked; with
     * idTG 0 there is no row, so it just closes.
     */
    public  View.OnClickListener btnCancel_ar_CL = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (idTG!=0) {
                ContentValues val = new ContentValues();
                val.put("heureD", "--:--");

                // A failed update leaves the screen open so the user can try again.
                if (telegestionDao.modifierTelG(val, idTG)) {
                    finish();
                }
            }else{
                finish();
            }

        }
    };
    /**
     * Undoes a departure by setting validite back to "n" and clearing heureF, so do_pointage
     * treats the row as open again.
     */
    public  View.OnClickListener btnCancel_dep_CL = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (idTG!=0) {
                ContentValues val = new ContentValues();
                val.put("validite", "n");
                val.put("heureF", "--:--");

                if (telegestionDao.modifierTelG(val, idTG)) {
                    finish();
                }
            }else{
                finish();
            }
        }
    };
    private View.OnClickListener btnHCL = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };
    private TextView current_cli;
    private Button annuler_ar, annuler_dep;

    Button btndepart = null;
    Button btnarrivee;

    ClientDao clientDao = null;
    private View parent_spinner;
    /**
     * Uses client, which init_cli sets from the scanned tag; a tap before any scan finds no client
     * to open.
     */
    public  View.OnClickListener currenc_cliCL = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent i = new Intent(getApplicationContext(), Contact_view_activity.class);
            i.putExtra("idContact", String.valueOf(client.getId()));
            startActivity(i);
        }
    };
    public  View.OnClickListener departOCListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            do_pointage();
        }
    };
    float distance=0;
    /**
     * Id of the Telegestion row being edited; 0 means none has been loaded or created yet.
     * update_sync and both cancel listeners write to this id.
     */
    int idTG = 0;
    /**
     * Lowercase hex of the tag UID from onNewIntent; cleared after a successful pointage.
     */
    private String id_nfc = "";
    TelegestionDao telegestionDao = null;

    private AlertDialog alertDialog;

    private Activity  activity;
    private Telegestion telG;
    private AlertDialog.Builder alertDialogBuilder;
    private LinearLayout nb_km_row;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_p_nfc);

        init_views();

        activity = Pointage_NFC_activity.this;
        employeDao = new EmployeDao(getApplicationContext());
        agendaDao = new AgendaDao(getApplicationContext());
        employeDao.open();

        // The employee with id 1 is used everywhere as the logged-in user; its maj value is shown
        // here.
        maj.setText(employeDao.getE(1).getMaj());

        afficherListT();

        reinitialiser();

        // The content stays hidden behind the progress bar until init_cli or creer_imprevue calls
        // showProgress(false).
        showProgress(true);

        // init nfc

        txtVMessage.setText("Veuillez rapprocher votre appareil du TAG NFC");
        // May call finish when NFC is missing or off; onCreate still runs the later steps, because
        // finish only schedules the close.
        initNfcManager();

        initHandler();

        // Must run after btn_clique is set in init_views, since setCurrentAgenda branches on it.
        initCurrentAgenda();
    }

    private void init_views() {
        btnarrivee = (Button) findViewById(R.id.refresh);
        annuler_ar = (Button) findViewById(R.id.btn_cancel_ar);
        annuler_dep = (Button) findViewById(R.id.btn_cancel_dep);

        row_ar = findViewById(R.id.row_arrive);
        row_dep = findViewById(R.id.row_depart);
        layoutardep = (LinearLayout)findViewById(R.id.ardep);

        parent_pgb = (LinearLayout) findViewById(R.id.parent_progres_bar);

        progresbar = (ProgressBar) findViewById(R.id.progressBar);
        btndepart = (Button) findViewById(R.id.btndep);
        txtVMessage = (TextView) findViewById(R.id.message);
        txtVArrive = (TextView) findViewById(R.id.heureAr);
        txtVDepart = (TextView) findViewById(R.id.heureDep);
        txt_gpas_scanne = (TextView) findViewById(R.id.gps_scanne);
        txt_gps_gd = (TextView) findViewById(R.id.gps_gd);

        maj = (TextView) findViewById(R.id.maj);
        ll_vue_tg = findViewById(R.id.ll_vue_tg);
        current_cli = (TextView)findViewById(R.id.currentCli);

        btnHome = (ImageButton) findViewById(R.id.buttonhome);
        // Read here so the mode is known before initCurrentAgenda and any scan.
        btn_clique = getIntent().getStringExtra("btn");

        parent_spinner = findViewById(R.id.parent_SpinnerCli);

        btnConf = (ImageButton)findViewById(R.id.button5);
        btnConf.setVisibility(View.INVISIBLE);

        nb_km_row = (LinearLayout) findViewById(R.id.nb_km_row);
        nb_km = (EditText) findViewById(R.id.nb_km);
        // The km field is shown only in departure mode, by init_cli.
        nb_km_row.setVisibility(View.GONE);

        LinearLayout nb_km_row_gps = (LinearLayout) findViewById(R.id.nb_km_row_gps);
        // The null check lets the layout leave out nb_km_row_gps.
        if( nb_km_row_gps != null) {
            nb_km_row_gps.setVisibility(View.GONE);
        }

        btnarrivee.setOnClickListener(arriveListener);
        btndepart.setOnClickListener(departOCListener);
        btnHome.setOnClickListener(btnHCL);
        annuler_ar.setOnClickListener(btnCancel_ar_CL);
        annuler_dep.setOnClickListener(btnCancel_dep_CL);
        current_cli.setOnClickListener(currenc_cliCL);

        // Prepares the dialog builder; no dialog is shown from it in this method.
        init_dialog();
    }

    private void creer_imprevue(Client client) {
        creer_imprevue(client, true);
    }
    /**
     * Creates an unplanned ("IMPREVU") slot for today at the current time. Any exception ends the
     * method without a message.
     */
    private void creer_imprevue(Client client, Boolean do_poitage) {
        try {
            agendaDao = new AgendaDao(getApplicationContext());
            telegestionDao = new TelegestionDao(getApplicationContext());
            employeDao = new EmployeDao(getApplicationContext());

            agendaDao.open();
            telegestionDao.open();
            employeDao.open();

            Calendar c = Calendar.getInstance();

            // Date is YYYY-MM-DD and start and end are both the current HH:mm:ss, zero-padded by
            // convert; at 9:05:03 both become "09:05:03".
            Agenda agenda = new Agenda(
                    convert(c.get(Calendar.YEAR))+"-"+convert(c.get(Calendar.MONTH)+1) +
                            "-"+convert(c.get(Calendar.DAY_OF_MONTH)),
                    Integer.parseInt(employeDao.getE(1).getIdUsg()),
                    client.getId(), "IMPREVU",
                    convert(c.get(Calendar.HOUR_OF_DAY)) +
                            ":" + convert(c.get(Calendar.MINUTE))+":"+convert(c.get(Calendar.SECOND)),
                    convert(c.get(Calendar.HOUR_OF_DAY)) +
                            ":" + convert(c.get(Calendar.MINUTE))+":"+convert(c.get(Calendar.SECOND)));
            // A Telegestion row is added only if the agenda insert returned a positive id, so idTG
            // keeps its old value when the insert fails.
            long id_agenda = agendaDao.ajoutAgenda(agenda);
            if(id_agenda>0) {
                // The new row starts open: arrival and departure are "--:--", validite is "n", and
                // the forecast is "start-end", such as "09:05:03-09:05:03".
                idTG = (int) (telegestionDao.ajout(new Telegestion(agenda.getDate(),
                        "--:--","--:--", agenda.getTime_deb()+ "-" + agenda.getTime_fin() ,"n", (int) id_agenda)));
            }
            // Reloads currentAgenda so the next step sees the slot just created, if the time
            // lookup matches it.
            setCurrentAgenda();
            showProgress(false);

            // With do_poitage true, the pointage is clocked at once on whatever slot
            // setCurrentAgenda selected.
            if(do_poitage) do_pointage();
        }catch (Exception e){
        }
    }


    private void init_dialog() {
        // OK finishes the activity, so any dialog from this builder ends the screen.
        alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        // Back cannot dismiss such a dialog, so OK is the only way out.
        alertDialogBuilder.setCancelable(false);

    }

    private void initHandler() {

        // Gets each Sender reply; msg.obj is a String code, and only "10" counts as success.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                Calendar c = Calendar.getInstance();
                // The timestamp for the history row is dd-MM-yyyy HH:mm:ss, a format different
                // from the YYYY-MM-DD used in the database rows.
                String  date = convert(c.get(Calendar.DAY_OF_MONTH)) +"-"+ convert(c.get(Calendar.MONTH)+1)
                        +"-"+ c.get(Calendar.YEAR)+" "+convert(c.get(Calendar.HOUR_OF_DAY)) +
                        ":" + convert(c.get(Calendar.MINUTE))+":"+convert(c.get(Calendar.SECOND));

                Historique historique = new Historique(null,null,null, null);
                historique.setDate(date);
                historique.setMethode("NFC");
                historique.setType_operation("Pointage : "+btn_clique);
                historique.setDescription("B\u00e9n\u00e9ficiaire: "+client.toString());

                boolean error = true;

                // A null obj or any code other than "10" leaves error true, so the row is marked
                // ERROR by the block below.
                if (msg.obj != null) {
                    String requestResult = (String) msg.obj;
                    switch (requestResult) {
                        case "12":
                            update_sync("ERROR");
                            finish();
                            break;
                        case "13":
                            update_sync("ERROR");
                            finish();
                            break;
                        // The only success path: the sync column of row idTG gets "SENT".
                        case "10":
                            update_sync("SENT");
                            error = false;
                            finish();
                            break;
                        case "14":
                            update_sync("ERROR");
                            finish();
                            break;
                        case "15":
                            update_sync("ERROR");
                            finish();
                            break;
                        default:
                            break;
                    }
                }
                // finish only schedules the close, so the history row below is still written in
                // every case.
                if (error) {
                    update_sync("ERROR");
                    finish();
                }

                // Status is 1 for a "10" reply and 0 for anything else.
                if(error) historique.setStatus(0);
                else  historique.setStatus(1);

                HistoriqueDao historiqueDao = new HistoriqueDao(getApplicationContext());
                historiqueDao.open();
                historiqueDao.ajoutHistorique(historique);
            }
        };
    }

    private boolean initNfcManager() {
        // getDefaultAdapter returns null on devices without NFC, which leaves nfcAdapter null.
        if(NfcAdapter.getDefaultAdapter(this) != null) nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        // Without an adapter, or with NFC turned off, the screen shows a toast and closes; the
        // boolean result tells which case happened.
        if (nfcAdapter == null) {
            Toast.makeText(this, "Ce support ne supporte pas NFC.", Toast.LENGTH_LONG).show();
            finish();
            return false;
        }
        if (nfcAdapter.isEnabled()) {
            return true;
        } else {
            Toast.makeText(this, "Veuillez activer votre NFC.", Toast.LENGTH_LONG).show();
            finish();
            return false;
        }
    }

    private NfcAdapter nfcAdapter;
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the tag intent, which getNfcAdapterExtraID reads.
        setIntent(intent);
        // A UID of bytes 04 A1 B2 becomes "04a1b2".
        id_nfc = getNfcAdapterExtraID(getIntent());
        current_cli.setText("");
        txtVArrive.setText("");
        txtVDepart.setText("");
        txt_gpas_scanne.setText("");
        txt_gps_gd.setText("");
        row_ar.setVisibility(View.VISIBLE);
        btnarrivee.setVisibility(View.VISIBLE);
        btndepart.setVisibility(View.VISIBLE);
        // The previous scan's texts are cleared and both rows are shown again before init_cli
        // decides what to show.
        init_cli();
    }

    /**
     * Chooses which sync column update_sync writes and whether show_donnees_pointage fills the
     * departure time; it is set to true in departure mode and never set back to false here.
     */
    private boolean type_depart=false;

    /**
     * Looks up the client for the scanned tag and prepares the screen; it only displays data, and
     * do_pointage stores it. Any exception ends the method quietly.
     */
    private void init_cli() {
        try {
            showProgress(false);
            clientDao = new ClientDao(getApplicationContext());
            clientDao.open();

            // An unknown tag gives null, which hides the rows in the else branch.
            client = clientDao.getByNfc(id_nfc);

            // With a scheduled client, the mode picks the row to show. Without one, only the km
            // field and the display are set.
            if (client != null) {
                Log.d("client#null1", "true");
                if(clientFromAgenda != null) {
                    Log.d("clientFA#null1", "true");
                    Log.d("clientFA==client", "true");
                    nfc = formatNFC(client.getId_nfc());

                    if (btn_clique.equals("ARRIVE")) {
                        nb_km_row.setVisibility(View.GONE);
                        Log.d("Arrivee", "true");
                        show_row_arrivee(true);
                        btnarrivee.setVisibility(View.VISIBLE);
                    } else {
                        Log.d("btndepart", "true");
                        show_row_arrivee(false);
                        btndepart.setVisibility(View.VISIBLE);
                        type_depart = true;
                        nb_km_row.setVisibility(View.VISIBLE);
                        // In departure mode the stored row of the current slot is loaded so its
                        // arrival time can be shown; idTG is taken from it.
                        if (currentAgenda != null) {
                            telG = telegestionDao.getByIdAgenda(currentAgenda.getId_agenda());
                            idTG = telG.getIdTelegestion();
                            // The stored arrival is shown only when the scanned client is the one
                            // scheduled; otherwise it is blanked.
                            if (client.equals(clientFromAgenda))
                                txtVArrive.setText(telG.getDate() + " " + telG.getHeureArrive());
                            else txtVArrive.setText(" ");
                        }
                    }
                    show_donnees_pointage();
                }else{
                    if (btn_clique.equals("ARRIVE")) nb_km_row.setVisibility(View.GONE);
                    else {
                        type_depart = true;
                        nb_km_row.setVisibility(View.VISIBLE);
                    }
                    nfc = formatNFC(client.getId_nfc());
                    show_donnees_pointage();
                }
                // Reloads the slot at scan time, because the time may have moved on since
                // onResume.
                setCurrentAgenda();
                txt_gpas_scanne.setText(formatNFC_ForViews(id_nfc));
            } else {
                row_ar.setVisibility(View.GONE);
                current_cli.setVisibility(View.GONE);
                row_dep.setVisibility(View.GONE);
                txt_gpas_scanne.setText(formatNFC_ForViews(id_nfc));
            }
        }catch (Exception e){}
    }

    /**
     * Branches on the Telegestion row of the current slot. A validite other than "n" means it is
     * already done. An arrival of "--:--" clocks the button's mode. If the arrival is set, a
     * departure for the same client closes the row. A departure for another client marks the
     * current row "o" and opens an unplanned slot for the scanned client. With no current slot, an
     * unplanned one is created. The screen closes at the end unless an exception is thrown first
     * or the km field shows its refusal.
     */
    private void do_pointage() {
        try {
            // Uses the telegestionDao assigned earlier by initCurrentAgenda, creer_imprevue or the
            // persist methods.
            telegestionDao.open();
            if(currentAgenda != null) {
                telG = telegestionDao.getByIdAgenda(currentAgenda.getId_agenda());
                idTG = telG.getIdTelegestion();

                // Any validite other than "n" counts as done; the stored departure is shown and
                // nothing is written.
                if (!telG.getValidite().equals("n")) {
                    Toast.makeText(getApplicationContext(), "T\u00e9l\u00e9gestion d\u00e9j\u00e0 effectu\u00e9", Toast.LENGTH_SHORT).show();

                    row_ar.setVisibility(View.INVISIBLE);
                    txtVDepart.setText(telG.getDate() +" "+telG.getHeureDepart());

                } else if (telG.getHeureArrive().equals("--:--")) {
                    // The arrival is still empty, so the stored time follows the button mode; in
                    // departure mode this writes a departure with no arrival.
                    if (btn_clique.equals("ARRIVE"))
                        persist_pointage_arr();
                    else {
                        type_depart = true;
                        persist_pointage_dep();
                    }
                }else {

                    // The arrival is already set: a departure either closes this row or, for a
                    // different client, opens a new slot.
                    if (btn_clique.equals("DEPART")) {
                        type_depart = true;
                        // equals on Client decides whether the scan belongs to the scheduled
                        // visit.
                        if (client.equals(clientFromAgenda)) {
                            txtVArrive.setText(telG.getDate() + " " + telG.getHeureArrive());
                            persist_pointage_dep();
                        } else {
                            // For a different client, the scheduled row is marked "o" without a
                            // departure time, and an unplanned slot is clocked for the scanned
                            // client.
                            ContentValues values = new ContentValues();
                            values.put("validite", "o");

                            telegestionDao.modifierTelG(values, idTG);
                            txtVArrive.setText("");
                            creer_imprevue(client);
                        }
                    } else persist_pointage_arr();
                }
                showProgress(false);
                show_donnees_pointage();
            } else creer_imprevue(client);
            telegestionDao.close();
            // persist_pointage_dep sets an error on nb_km when the km text is not a number, so the
            // screen stays open for a correction.
            if (nb_km.getError() == null) finish();
        }catch (Exception e){
        }
    }

    /**
     * Writes the departure time, "o" validity and km to row idTG, then sends the pointage and an
     * agenda update. A km text that is not a number is caught here and shown on the field.
     */
    private void persist_pointage_dep() {
        try {
            telegestionDao = new TelegestionDao(getApplicationContext());
            telegestionDao.open();

            String url = null;
            Calendar c = Calendar.getInstance();
            final Date d = new Date();
            c.setTime(d);

            // The hour is read from Date and the minutes and seconds from Calendar set to the same
            // instant, so all parts match; 14:05:09 gives "14", "05", "09".
            final int heureA = d.getHours();
            int mMinute = c.get(Calendar.MINUTE);

            final String heuresA = convert(String.valueOf(heureA));
            final String minsA = convert(String.valueOf(mMinute));
            final String secA = convert(String.valueOf(c.get(Calendar.SECOND)));

            ContentValues values = new ContentValues();
            values.put("heureF", heuresA + ":" + minsA+":"+secA);
            values.put("validite", "o");
            // 6 is the method code; the same value goes to the server as nfc_gps=6.
            values.put("depart__meth", 6);
            values.put("appele", formatNFC_ForViews(formatNFC(client.getId_nfc())));
            values.put("appellant", formatNFC_ForViews(formatNFC(client.getId_nfc())));
            // Parsing here, before any write, means a bad km value aborts the whole departure with
            // no database change.
            values.put("nb_km", Float.parseFloat(String.valueOf(nb_km.getText()).trim()));

            // The network calls run only when the local update succeeded.
            if (telegestionDao.modifierTelG(values, idTG)) {

                employeDao.open();
                agendaDao.open();

                Calendar c1 = Calendar.getInstance();
                HD = heuresA + ":" + minsA+":"+secA;
                // type=2 marks a departure; arrival and departure ids are both the scanned tag in
                // colon form, such as "04:a1:b2".
                url = employeDao.getE(1).toUrlSendPointage() + "&hr=" + HD + "&usg=" + String.valueOf(client.getId()) +
                        "&type=2&date=" + DateFormat.format("yyyy-MM-dd", c1) +
                        "&nfc_gps=6" + "&no_appelant=" + formatNFC_ForViews(formatNFC(client.getId_nfc())) +
                        "&no_appele=" + formatNFC_ForViews(formatNFC(client.getId_nfc()));
                //actualiser la liste
                new Sender(getApplicationContext(), url, mHandler).execute();
                afficherListT();

                // Clearing id_nfc means a later action needs a new scan.
                id_nfc = "";
                Float nb_km_value = 0.0f;
                try {
                    nb_km_value = Float.parseFloat(String.valueOf(nb_km.getText()).trim());
                }catch (NumberFormatException e){

                }
                // A negative km value skips the agenda update but keeps the pointage already sent.
                if (nb_km_value >= 0) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(java.sql.Date.valueOf(currentAgenda.getDate()));

                    employeDao.open();
                    // Fields are cut by position from HH:mm[:ss]; "08:30:00" gives hr 8 and mn 30.
                    // The day, month and year come from the slot date, not from today.
                    String url_agd = employeDao.getE(1).toUrlSendAgenda() +
                            "&id_aux=" + employeDao.getE(1).getIdEmploye() + "&id_usg=" + client.getId() +
                            "&jour=" + Integer.parseInt((String) DateFormat.format("dd", calendar)) +
                            "&mois=" + Integer.parseInt((String) DateFormat.format("MM", calendar)) +
                            "&annee=" + Integer.parseInt((String) DateFormat.format("yyyy", calendar)) +
                            "&hr_deb=" + Integer.parseInt(currentAgenda.getTime_deb().substring(0, 2)) +
                            "&mn_deb=" + Integer.parseInt(currentAgenda.getTime_deb().substring(3, 5)) +
                            "&hr_fin=" + Integer.parseInt(currentAgenda.getTime_fin().substring(0, 2)) +
                            "&mn_fin=" + Integer.parseInt(currentAgenda.getTime_fin().substring(3, 5)) +
                            "&nb_km=" + nb_km_value + "&realiser=" + 2;

                    new Sender(getApplicationContext(), url_agd, mHandler).execute();
                }
            }
        }catch (NumberFormatException e){
            // The error text also keeps do_pointage from closing the screen.
            nb_km.setError("Veuillez entrer un nombre");
        }
    }

    /**
     * Foreground dispatch and the slot reload happen only when an adapter exists.
     */
    @SuppressLint("WrongConstant")
    @Override
    protected void onResume() {
        super.onResume();
        if (nfcAdapter != null)
        {

            // The SINGLE_TOP PendingIntent sends each scanned tag back to this instance through
            // onNewIntent instead of starting a new activity; null filters mean any tag is caught.
            nfcAdapter.enableForegroundDispatch(this,
                    PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0), null, null);

            initCurrentAgenda();
        }
    }
    /**
     * Foreground dispatch has to be turned off before the activity leaves the foreground, which is
     * why it is disabled in onPause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (NfcAdapter.getDefaultAdapter(this) != null)
            NfcAdapter.getDefaultAdapter(this).disableForegroundDispatch(this);
    }
    /**
     * Rebuilds the screen by running onCreate again with no saved state.
     */
    protected void refresh() {
        super.onResume();
        onCreate(null);
    }
    /**
     * Lowercase digits used by bytesToHex, indexed by a nibble from 0 to 15.
     */
    protected static final char[] hexArray = "0123456789abcdef".toCharArray();

    /**
     * Returns null for a null or empty array; otherwise "0x" followed by two lowercase digits per
     * byte, so {0x0A, 0xFF} gives "0x0aff".
     */
    private String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("0x");
        if (src == null || src.length <= 0) {
            return null;
        }
        char[] buffer = new char[2];
        for (int i = 0; i < src.length; i++) {
            buffer[0] = Character.forDigit(
                    (src[i] >>> 4) & 0x0F, 16);
            buffer[1] = Character.forDigit(src[i] & 0x0F, 16);
            System.out.println(buffer);
            stringBuilder.append(buffer);
        }
        return stringBuilder.toString();
    }
    /**
     * Shows the Telegestion rows whose validite is "o" in the list.
     */
    @SuppressLint("WrongConstant")
    public void afficherListT(){


        telegestionDao = new TelegestionDao(getApplicationContext());
        telegestionDao.open();
        String[] from = new String[]{

                "date",
                "prevision",
                "heureD",
                "heureF",
                "validite"
        };

        int[] to = new int[] {R.id.dateTG,R.id.previsionTG,R.id.HD,R.id.HF,R.id.verifierTG};
        listView = (ListView) findViewById(R.id.listeTelG);

        agendaDao.open();

        // Only rows marked "o" are listed, so open ("n") rows do not appear.
        ArrayList<Telegestion> list = telegestionDao.finListesByValidite("o");

        // With an empty result, no adapter is set and the DAO is not closed here, so the list
        // keeps what it showed before.
        if (list.size() > 0) {
            Telegestion_Adapter adapter = new Telegestion_Adapter(getApplicationContext(), list);
            LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            adapter.setInflater(mInflater, activity);

            listView.setAdapter(adapter);

            telegestionDao.close();
        }
    }


    /**
     * Writes the arrival time and tag ids to row idTG, then sends the pointage with type=1. Unlike
     * persist_pointage_dep, it catches no exceptions.
     */
    private void persist_pointage_arr() {
        telegestionDao = new TelegestionDao(getApplicationContext());
        telegestionDao.open();
        String url = null;
        Calendar c = Calendar.getInstance();
        final Date d = new Date();
        c.setTime(d);

        final int heureA = d.getHours();
        int mMinute = c.get(Calendar.MINUTE);

        final String heuresA = convert(String.valueOf(heureA));
        final String minsA = convert(String.valueOf(mMinute));
        final String secA = convert(String.valueOf(c.get(Calendar.SECOND)));

        ContentValues values = new ContentValues();

        // The same HH:mm:ss built from Date hours and Calendar minutes and seconds, such as
        // "09:05:03".
        values.put("heureD", heuresA + ":" + minsA+":"+secA);
        values.put("arrive_met",6);
        values.put("appele", formatNFC_ForViews(formatNFC(client.getId_nfc())));
        values.put("appellant", formatNFC_ForViews(formatNFC(client.getId_nfc())));

        // The server call, the list refresh and the clearing of id_nfc happen only when the local
        // update succeeded.
        if(telegestionDao.modifierTelG(values, idTG)) {

            HD = heuresA + ":" + minsA+":"+secA;
            employeDao.open();
            agendaDao.open();

            // The date is taken from today, not from the slot; arrival and departure ids are both
            // the scanned tag.
            url = employeDao.getE(1).toUrlSendPointage() + "&hr=" + HD + "&usg=" + String.valueOf(client.getId()) +
                    "&type=1&date=" + DateFormat.format("yyyy-MM-dd", Calendar.getInstance()) +
                    "&nfc_gps=6" + "&no_appelant=" + formatNFC_ForViews(formatNFC(client.getId_nfc())) +
                    "&no_appele=" + formatNFC_ForViews(formatNFC(client.getId_nfc()));

            new Sender(getApplicationContext(), url, mHandler).execute();
            //actualiser la liste
            afficherListT();

            // Forces a new scan before the next action.
            id_nfc = "";
        }

    }
    /**
     * Opens new DAOs and loads the slot running now and its client, so init_cli and do_pointage
     * can compare the scanned client with the scheduled one. Errors leave the previous values in
     * place.
     */
    private void initCurrentAgenda() {
        try {
            clientDao = new ClientDao(getApplicationContext());
            clientDao.open();

            telegestionDao = new TelegestionDao(getApplicationContext());
            telegestionDao.open();

            agendaDao = new AgendaDao(getApplicationContext());
            agendaDao.open();

            setCurrentAgenda();

            // When no slot matches, clientFromAgenda keeps its previous value.
            if( currentAgenda != null) clientFromAgenda = clientDao.getE(currentAgenda.getId_Usg());

        }catch (Exception e){
        }
    }

    /**
     * Stores in currentAgenda the slot for today at the current time and returns it, or null.
     * Arrival mode first tries the arrival lookup and, when it fails, falls back to the departure
     * lookup.
     */
    public Agenda setCurrentAgenda() {
        Calendar c = Calendar.getInstance();

        String annee = String.valueOf(c.get(Calendar.YEAR));
        String mois = convert(String.valueOf(c.get(Calendar.MONTH) + 1));
        String jour = convert(String.valueOf(c.get(Calendar.DAY_OF_MONTH)));
        String heur = convert(String.valueOf(c.get(Calendar.HOUR_OF_DAY))) + ":"+convert(String.valueOf(c.get(Calendar.MINUTE)));

        // The arrival lookup gets HH:mm; the departure lookup below gets HH:mm:ss, such as "14:05"
        // and "14:05:09".
        if (btn_clique.equals("ARRIVE")) {
            currentAgenda = agendaDao.getAgendaByDateTimesArrive(annee + "-" + mois + "-" + jour, heur);

            if(currentAgenda!=null) return currentAgenda;
        }

        // The day key is YYYY-MM-DD; in January Calendar.MONTH is 0, so mois becomes "01".
        currentAgenda = agendaDao.getAgendaByDateTimesDep(annee + "-" + mois + "-" + jour, convert(String.valueOf(c.get(Calendar.HOUR_OF_DAY)))
                        + ":" + convert(String.valueOf(c.get(Calendar.MINUTE))) +
                        ":" + convert(String.valueOf(c.get(Calendar.SECOND))));
        if(currentAgenda!=null) return currentAgenda;

        return null;
    }

    /**
     * Writes the server result ("SENT" or "ERROR") to row idTG, in the departure or arrival sync
     * column chosen by type_depart.
     */
    public void update_sync(String state) {
        telegestionDao = new TelegestionDao(getApplicationContext());
        telegestionDao.open();

        ContentValues values = new ContentValues();
        if(type_depart)values.put("depart__synchro", state);
        else values.put("arrive_synchro", state);

        telegestionDao.modifierTelG(values, idTG);
        telegestionDao.close();
    }

    /**
     * Returns the tag UID as lowercase hex with no separators, or "nfc disabled" when NFC is off.
     */
    public String getNfcAdapterExtraID(Intent intent) {
        if (nfcAdapter == null) {
            Toast.makeText(this, "Cette apareil ne supporte pas NFC.", Toast.LENGTH_LONG).show();
            finish();
        }
        // The tag comes from the EXTRA_TAG extra that foreground dispatch adds.
        if (nfcAdapter.isEnabled()) {
            Tag t = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            return bytesToHex(t.getId());
        } else {
            return "nfc disabled";
        }
    }

    /**
     * Clears the time fields and HD; it does not touch the database or idTG.
     */
    public void reinitialiser(){

        txtVArrive.setText("");
        txtVDepart.setText("");

        HD="";
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

    }

    /**
     * Pads a one-character string with a leading zero: "7" gives "07" and "12" stays "12"; longer
     * or empty strings come back as they are.
     */
    private String convert(String h){
        String hs = String.valueOf(h);

        if (hs.length() == 1) return "0"+hs;
        else return hs;
    }
    /**
     * Same padding for ints: 5 gives "05". Negative single digits such as -5 have two characters
     * and are left as "-5".
     */
    private String convert(int h){
        String hs = String.valueOf(h);
        if (hs.length() == 1) return "0"+hs;
        else return hs;
    }

    /**
     * Two lowercase digits per byte; masking with 0xFF turns a negative byte such as -91 into 165,
     * which gives "a5". An empty array gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
    /**
     * Removes the "=#=" separators and lowercases each part: "04=#=A1" gives "04a1", and a string
     * without separators is only lowercased.
     */
    public String formatNFC(String nfc_string){
        String resultat = "";
        String[] tabB = nfc_string.split("=#=");

        for (String string: tabB){

            resultat = resultat + string.toLowerCase();

        }
        return resultat;
    }
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {}

    /**
     * true hides the content and shows the progress bar, false does the reverse. From API 13 on,
     * the change is animated and the visibility is set again when the animation ends.
     */
    private void showProgress(final boolean show){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
            int shortAnimTime = getResources().getInteger(sortTimeAnimate);

            // Visibility is set before the fade and again in onAnimationEnd, so the final state
            // holds whatever the animation does.
            ll_vue_tg.setVisibility(show?View.GONE: View.VISIBLE);
            ll_vue_tg.animate().setDuration(shortAnimTime).alpha(show?0:1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    ll_vue_tg.setVisibility(show?View.GONE: View.VISIBLE);
                }
            });

            parent_pgb.setVisibility(show?View.VISIBLE: View.GONE);
            progresbar.animate().setDuration(shortAnimTime).alpha(show?1:0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    parent_pgb.setVisibility(show?View.VISIBLE: View.GONE);
                }
            });
        }else{

            parent_pgb.setVisibility(show?View.VISIBLE: View.GONE);
            ll_vue_tg.setVisibility(show?View.GONE: View.VISIBLE);
        }
    }

    /**
     * Shows the current time as the arrival or departure (by type_depart), the client's tag and
     * the client name. Any exception, such as a null nfc, ends the method quietly.
     */
    private void show_donnees_pointage()  {
        try {
            Calendar c = Calendar.getInstance();

            String annee = String.valueOf(c.get(Calendar.YEAR));
            String mois = convert(String.valueOf(c.get(Calendar.MONTH) + 1));

            String jour = convert(String.valueOf(c.get(Calendar.DAY_OF_MONTH)));

            String date = annee + "-" + mois + "-" + jour + " " + convert(String.valueOf(c.get(Calendar.HOUR_OF_DAY))) + ":" + convert(String.valueOf(c.get(Calendar.MINUTE))) + ":" + convert(String.valueOf(c.get(Calendar.SECOND)));


            // In departure mode the stored arrival of telG is shown next to the new departure,
            // unless the scan belongs to a different client.
            if (type_depart) {
                txtVDepart.setText(date);
                if (telG != null) {
                    txtVArrive.setText(telG.getDate() + " " + telG.getHeureArrive());
                    if (!client.equals(clientFromAgenda)) txtVArrive.setText("");
                }
            } else {
                txtVArrive.setText(date);
            }

            txt_gps_gd.setText(formatNFC_ForViews(nfc));
            current_cli.setText(client.toString());

        }catch (Exception e){
        }
    }

    /**
     * true shows the arrival row and hides the departure row; false does the reverse, animated
     * from API 13 on.
     */
    private void show_row_arrivee(final boolean show){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
            int shortAnimTime = getResources().getInteger(sortTimeAnimate);

            row_dep.setVisibility(show?View.GONE: View.VISIBLE);
            row_dep.animate().setDuration(shortAnimTime).alpha(show?0:1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    row_dep.setVisibility(show?View.GONE: View.VISIBLE);
                }
            });

            row_ar.setVisibility(show?View.VISIBLE: View.GONE);
            row_ar.animate().setDuration(shortAnimTime).alpha(show?1:0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    row_ar.setVisibility(show?View.VISIBLE: View.GONE);
                }
            });
        }else{

            row_ar.setVisibility(show?View.VISIBLE: View.GONE);
            row_dep.setVisibility(show?View.GONE: View.VISIBLE);
        }
    }

    // groups the hex digits by two, separated by ':'
    public String formatNFC_ForViews(String nfc_string){
        String res = "";

        // Expects an even length, as bytesToHex gives: "04a1b2" gives "04:a1:b2", and an empty
        // string gives "". With an odd length, the last substring goes past the end and throws.
        for (int i = 0; nfc_string.length() > i ; i = i + 2){
            if(i + 2 != nfc_string.length()) res = res + nfc_string.substring(i,i+2) +":";
            else res = res + nfc_string.substring(i,i+2);
        }

        return res;
    }
}
