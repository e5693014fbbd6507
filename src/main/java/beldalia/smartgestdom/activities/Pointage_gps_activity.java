/*
 * Records a client visit's arrival or departure time by GPS. Once location permission is granted,
 * it listens for position fixes, finds every stored client within 50 metres of the device, and
 * ties the chosen client to the current agenda slot and that slot's telegestion row. The intent's
 * btn extra decides whether a tap stamps the arrival (heureD) or the departure (heureF plus
 * kilometres); when no agenda slot matches, an IMPREVU slot is created first. Stamps are written
 * through the DAOs and handed to Sender, whose reply reaches mHandler, which sets the sync column,
 * stores a Historique entry and closes the screen. Fields such as client, currentAgenda, telG,
 * idTG and type_depart carry state between these steps, so initPointage must run before the first
 * fix or tap.
 */
package beldalia.smartgestdom.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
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
 * The activity registers itself as the LocationListener. onLocationChanged therefore drives client
 * matching, and endGPS must remove this same instance for updates to stop.
 */
public class Pointage_gps_activity extends Activity implements LocationListener {
    /**
     * Request code passed to requestPermissions. onRequestPermissionsResult ignores results that
     * carry any other code.
     */
    private static final int ACCESS_FINE_LOCATION_PERMISSION_CODE = 101;
    public static final String NE_PEUT_PAS_VOUS_LOCALISER = "Ne peut pas vous localiser";
    private LinearLayout parent_pgb;
    private TextView txt_gpas_scanne;
    private TextView txt_gps_gd;
    private ImageView icon_cli;
    private TextView txtVMessage;
    Button refresh;
    private Button annuler_ar, annuler_dep;
    private View row_ar, row_dep;
    TextView txtVArrive, txtVDepart, maj;
    private TextView current_cli;
    private ProgressBar progresbar;
    private View ll_vue_tg, parent_spinner;
    private Activity activity;
    private ImageButton btnConf, btnHome;
    protected Context context;
    protected LocationManager locationManager;
    private Agenda currentAgenda;
    TelegestionDao telegestionDao = null;
    private AgendaDao agendaDao;
    private EmployeDao employeDao;
    private Client client, clientFromAgenda;
    /**
     * HD keeps the last hh:mm:ss stamp that was written locally and reused in the upload URL.
     * btn_clique holds the intent's btn extra, which the branches compare with ARRIVE or DEPART.
     */
    private String HD = "", gps_cli, btn_clique;
    private EditText nb_km;
    private Telegestion telG;

    private Spinner spinner_cli;
    List<Client> clients;
    String[] clientArray;

    private LinearLayout nb_km_row;
    private AlertDialog.Builder alertDialogBuilder;
    ListView listView;

    private Handler mHandler;
    /**
     * This holds a resource id, not a duration. showProgress and show_row_arrivee resolve it with
     * getResources().getInteger before animating.
     */
    private Integer sortTimeAnimate = android.R.integer.config_shortAnimTime;
    /**
     * Both this listener and departOCListener call do_pointage. Whether the tap records an arrival
     * or a departure depends on btn_clique, not on which button was pressed.
     */
    public View.OnClickListener arriveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            do_pointage();
        }
    };
    public View.OnClickListener btnCancel_ar_CL = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // idTG stays 0 until a telegestion row has been picked or created. With 0 there is
            // nothing to undo, so the screen just closes. Otherwise the arrival time goes back to
            // the --:-- placeholder, and the screen closes only if that update succeeds.
            if (idTG != 0) {
                ContentValues val = new ContentValues();
                val.put("heureD", "--:--");
                if (telegestionDao.modifierTelG(val, idTG)) {
                    finish();
                }
            } else {
                finish();
            }
        }
    };

    public View.OnClickListener btnCancel_dep_CL = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Undoing a departure reopens the row (validite back to n) and resets heureF to --:--.
            // The DAO is reopened first because do_pointage and update_sync close it after use.
            if (idTG != 0) {
                ContentValues val = new ContentValues();
                val.put("validite", "n");
                val.put("heureF", "--:--");
                telegestionDao.open();
                if (telegestionDao.modifierTelG(val, idTG)) {
                    finish();
                }
            } else {
                finish();
            }
        }
    };
    private View.OnClickListener btnHCL = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
    ClientDao clientDao = null;
    private String[] commandArray = {"C1", "C2"};
    public View.OnClickListener currenc_cliCL = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The client id travels as a String extra under idContact. A client must already have
            // been matched by init_cli or the dialog.
            Intent i = new Intent(getApplicationContext(), Contact_view_activity.class);
            i.putExtra("idContact", String.valueOf(client.getId()));
            startActivity(i);
        }
    };
    Button depart = null;
    public View.OnClickListener departOCListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            do_pointage();
        }
    };
    /**
     * This is the distance in metres last set by setDistance_du_client or getByPosition. The
     * not-found toasts show it.
     */
    float distance = 0;
    /**
     * This is the id of the telegestion row being stamped. Every modifierTelG call and update_sync
     * target it, and 0 means no row is selected yet.
     */
    int idTG = 0;
    public Location locationV;
    private AlertDialog alertDialog;
    /**
     * These are the coordinates of the latest fix. A value of exactly 0 on either axis is treated
     * as no fix by onLocationChanged and init_cli.
     */
    private double latitude = 0, longitude = 0;

    /**
     * Only departure paths assign this, and they always set it to true. Nothing in this class
     * resets it to false, so once set, update_sync writes the departure sync column and
     * afficher_donnees fills the departure field.
     */
    private boolean type_depart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_p_gps);
        init_views();
        this.activity = this;
        employeDao = new EmployeDao(getApplicationContext());
        employeDao.open();
        // The employee record with id 1 is read here and again for every upload URL and for the
        // IMPREVU agenda owner.
        maj.setText(employeDao.getE(1).getMaj());
        reinitialiser();
        showProgress(true);
        txtVMessage.setText("Calcul de la distance entre le client...");
        checkPermissionLocationManager(Manifest.permission.ACCESS_FINE_LOCATION, ACCESS_FINE_LOCATION_PERMISSION_CODE);
    }

    private void init_views() {
        refresh = (Button) findViewById(R.id.refresh_gps);
        annuler_ar = (Button) findViewById(R.id.btn_cancel_ar_gps);
        annuler_dep = (Button) findViewById(R.id.btn_cancel_dep_gps);
        row_ar = findViewById(R.id.row_arrive);
        row_dep = findViewById(R.id.row_depart);
        parent_pgb = (LinearLayout) findViewById(R.id.parent_progres_bar);
        progresbar = (ProgressBar) findViewById(R.id.progressBar_gps);
        depart = (Button) findViewById(R.id.btndep_gps);
        txtVMessage = (TextView) findViewById(R.id.message_gps);
        txtVArrive = (TextView) findViewById(R.id.heureAr_gps);
        txtVDepart = (TextView) findViewById(R.id.heureDep_gps);
        txt_gpas_scanne = (TextView) findViewById(R.id.gps_scanne);
        txt_gps_gd = (TextView) findViewById(R.id.gps_gd);
        maj = (TextView) findViewById(R.id.maj);
        ll_vue_tg = findViewById(R.id.ll_vue_tg_gps);
        current_cli = (TextView) findViewById(R.id.currentCli_gps);
        btnHome = (ImageButton) findViewById(R.id.buttonhome);
        icon_cli = (ImageView) findViewById(R.id.icon_cli);
        parent_spinner = findViewById(R.id.parent_SpinnerCli);
        spinner_cli = (Spinner) findViewById(R.id.spinner_cli);
        btnConf = (ImageButton) findViewById(R.id.button5);
        btnConf.setVisibility(View.INVISIBLE);
        nb_km_row = (LinearLayout) findViewById(R.id.nb_km_row_gps);
        nb_km = (EditText) findViewById(R.id.nb_km_gps);
        nb_km_row.setVisibility(View.GONE);
        // The row is looked up by id and may be absent from this layout, hence the null check
        // before hiding it.
        LinearLayout nb_km_row_nfc = (LinearLayout) findViewById(R.id.nb_km_row);
        if (nb_km_row_nfc != null) {
            nb_km_row_nfc.setVisibility(View.GONE);
        }
        // The extra is read once here and compared in later branches. Values other than ARRIVE and
        // DEPART follow the departure branch in init_cli and do_pointage.
        btn_clique = getIntent().getStringExtra("btn");
        refresh.setOnClickListener(arriveListener);
        depart.setOnClickListener(departOCListener);
        btnHome.setOnClickListener(btnHCL);
        annuler_ar.setOnClickListener(btnCancel_ar_CL);
        annuler_dep.setOnClickListener(btnCancel_dep_CL);
        current_cli.setOnClickListener(currenc_cliCL);
        init_dialog();
    }

    /**
     * The builder is rebuilt from onResume as well. Its non-cancelable OK button stops location
     * updates and closes the activity.
     */
    private void init_dialog() {
        alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The builder is dropped first, so the OK handler runs against a cleared builder
                // before the dialog is dismissed.
                Pointage_gps_activity.this.alertDialogBuilder = null;
                if (alertDialog != null)
                    alertDialog.dismiss();
                endGPS();
                finish();
            }
        });
        alertDialogBuilder.setCancelable(false);
    }

    private void initHandler() {
        // Sender reports back through this handler. It handles each reply once, writing the sync
        // status and one Historique row per message.
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                Historique historique;
                boolean error = true;
                Calendar cal = Calendar.getInstance();
                // Calendar.MONTH is zero-based, hence the +1. Each part is padded to two digits,
                // so 9:05:03 becomes 09:05:03.
                String date = convert(cal.get(Calendar.DAY_OF_MONTH)) + "-" + convert(cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.YEAR) + " " + convert(cal.get(Calendar.HOUR_OF_DAY)) + ":" + convert(cal.get(Calendar.MINUTE)) + ":" + convert(cal.get(Calendar.SECOND));
                historique = new Historique(null, null, null, null);
                historique.setDate(date);
                historique.setMethode("GPS");
                historique.setType_operation("Pointage : " + btn_clique);
                historique.setDescription("Bénéficiaire: " + client.toString());
                if (msg.obj != null) {
                    // The reply code arrives as a String in msg.obj. Only 10 counts as success and
                    // clears the error flag.
                    switch ((String) msg.obj) {
                        case "10":
                            update_sync("SENT");
                            error = false;
                            endGPS();
                            Pointage_gps_activity.this.finish();
                            break;
                        case "12":
                            update_sync("ERROR");
                            Pointage_gps_activity.this.finish();
                            break;
                        case "13":
                            update_sync("ERROR");
                            Pointage_gps_activity.this.finish();
                            break;
                        case "14":
                            update_sync("ERROR");
                            Pointage_gps_activity.this.finish();
                            break;
                        case "15":
                            update_sync("ERROR");
                            Pointage_gps_activity.this.finish();
                            break;
                    }
                }
                // Every outcome except code 10 reaches this block: codes 12 to 15, any unlisted
                // code, or a null obj. It marks ERROR, stops location updates and closes the
                // screen, so ERROR is written a second time for 12 to 15.
                if (error) {
                    update_sync("ERROR");
                    endGPS();
                    Pointage_gps_activity.this.finish();
                }
                // Status 1 marks a sent stamp and 0 a failed one. The Historique row is stored
                // even though finish has already been requested.
                if (error)
                    historique.setStatus(0);
                else
                    historique.setStatus(1);
                HistoriqueDao historiqueDao = new HistoriqueDao(getApplicationContext());
                historiqueDao.open();
                historiqueDao.ajoutHistorique(historique);
            }
        };
    }

    /**
     * type_depart picks the column: depart__synchro for departures, arrive_synchro for arrivals.
     * The value is written to the row identified by idTG through a fresh DAO that is closed
     * afterwards.
     */
    private void update_sync(String variable) {
        telegestionDao = new TelegestionDao(getApplicationContext());
        telegestionDao.open();
        ContentValues values = new ContentValues();
        if (type_depart)
            values.put("depart__synchro", variable);
        else
            values.put("arrive_synchro", variable);
        telegestionDao.modifierTelG(values, idTG);
        telegestionDao.close();
    }

    /**
     * This pads single-digit values with a leading zero: 7 becomes 07, and 12 stays 12.
     */
    private String convert(int h) {
        String hs = String.valueOf(h);
        if (hs.length() == 1) {
            return "0" + hs;
        } else {
            return hs;
        }
    }

    private void setLocationManager() {
        // Getting LocationManager object from System Service LOCATION_SERVICE
        locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
        // The second clause is true whenever the first is, so the whole test reduces to GPS being
        // disabled. In that case, network positioning is used if available; otherwise the user is
        // told to enable it and the screen closes.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                // Updates arrive at most every 2000 ms and only after a move of 10 m or more. The
                // last known location seeds locationV before the first callback.
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, 2000, 10, this);
                if (locationManager != null) {
                    locationV = locationManager
                            .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            } else {
                Toast.makeText(getApplicationContext(), "Veuillez activer votre GPS ou votre donnée mobile", Toast.LENGTH_LONG).show();
                finish();
            }
        } else {
            // GPS provider first, network provider as fallback
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 2000, 10, this);
            if (locationManager != null) {
                locationV = locationManager
                        .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                // A network listener is added only when GPS has no cached fix yet. Both providers
                // then feed onLocationChanged.
                if (locationV == null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER, 2000, 10, this);
                    if (locationManager != null) {
                        locationV = locationManager
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }

                }
            }
        }
    }

    public void checkPermissionLocationManager(String permission, int requestCode) {
        // Once granted, setup continues here or in onRequestPermissionsResult.
        if ((ContextCompat.checkSelfPermission(this, permission)) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(Pointage_gps_activity.this, new String[]{permission}, requestCode);
        } else {
            initPointage();
        }
    }

    /**
     * The handler must exist before any tap can create a Sender. The agenda lookup fills
     * currentAgenda and clientFromAgenda, which init_cli reads on the first fix.
     */
    private void initPointage() {
        setLocationManager();
        initHandler();
        afficherListT();
        initCurrentAgenda();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == ACCESS_FINE_LOCATION_PERMISSION_CODE) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                initPointage();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        // The OK dialog builder is recreated on each resume, because the OK handler clears the
        // previous one.
        super.onResume();
        init_dialog();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * This re-runs the whole creation sequence, including setContentView and the permission check,
     * without a saved state.
     */
    protected void refresh() {
        super.onResume();
        onCreate(null);
    }

    @Override
    protected void onDestroy() {
        // Location updates are removed here, so the listener does not outlive the screen.
        super.onDestroy();
        nb_km_row.setVisibility(View.GONE);
        endGPS();
    }

    @Override
    public void onLocationChanged(Location location) {
        try {
            showProgress(true);
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            // A fix with latitude or longitude exactly 0 is skipped, so locationV keeps its last
            // value and the progress view stays shown.
            if (latitude != 0 && longitude != 0) {
                locationV = new Location(location);
                locationV.setLongitude(location.getLongitude());
                locationV.setLatitude(location.getLatitude());
                reinit();
                init_cli();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * This restores the default layout before each matching pass: both rows and buttons become
     * visible and the text fields are cleared. clientNotFound may hide them again.
     */
    private void reinit() {
        current_cli.setText("");
        txtVArrive.setText("");
        txtVDepart.setText("");
        txt_gpas_scanne.setText("");
        txt_gps_gd.setText("");
        row_ar.setVisibility(View.VISIBLE);
        refresh.setVisibility(View.VISIBLE);
        depart.setVisibility(View.VISIBLE);
        nb_km_row.setVisibility(View.GONE);
        showProgress(false);
        current_cli.setVisibility(View.VISIBLE);
        icon_cli.setVisibility(View.VISIBLE);
    }

    /**
     * This lists telegestion rows whose validite is o, meaning completed. It also opens the agenda
     * DAO that the persist methods reuse.
     */
    public void afficherListT() {
        telegestionDao = new TelegestionDao(getApplicationContext());
        telegestionDao.open();
        listView = (ListView) findViewById(R.id.listeTelG_gps);
        agendaDao = new AgendaDao(getApplicationContext());
        agendaDao.open();
        ArrayList<Telegestion> telegestions = telegestionDao.finListesByValidite("o");
        // The adapter is set only when at least one row exists, so an empty result leaves the list
        // as it was.
        if (telegestions.size() > 0) {
            Telegestion_Adapter telegestion_adapter = new Telegestion_Adapter(getApplicationContext(), telegestions);
            telegestion_adapter.setInflater((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE), activity);
            listView.setAdapter(telegestion_adapter);

        }
    }

    /**
     * This needs a matched client. Without an agenda slot it creates an IMPREVU slot, which calls
     * back here. With a slot it stamps arrival or departure according to the row's state and
     * btn_clique. Exceptions are caught and dropped.
     */
    private void do_pointage() {
        try {
            if (client != null) {
                telegestionDao.open();
                if (currentAgenda != null) {
                    telG = telegestionDao.getByIdAgenda(currentAgenda.getId_agenda());
                    idTG = telG.getIdTelegestion();
                    // A validite of n means the visit is still open. Any other value means it was
                    // already closed, so the last departure is shown instead.
                    if (telG.getValidite().equals("n")) {
                        // An arrival of --:-- means no arrival was stamped. A departure tap in
                        // that state still records the departure, with an empty arrival field.
                        if (telG.getHeureArrive().equals("--:--")) {
                            if (btn_clique.equals("ARRIVE")) {
                                persist_pointage_arrive();
                            } else {
                                type_depart = true;
                                txtVArrive.setText("");
                                persist_depart();
                            }
                        } else {
                            if (btn_clique.equals("DEPART")) {
                                type_depart = true;
                                // When the arrival was stamped for the agenda's client, the
                                // departure closes that same visit.
                                if (client.equals(clientFromAgenda)) {
                                    txtVArrive.setText(telG.getDate() + " " + telG.getHeureArrive());
                                    persist_depart();
                                } else {
                                    // When the departure is tapped near a different client, the
                                    // agenda's row is closed as is (validite o). An IMPREVU visit
                                    // is then opened for the nearby client and stamped through
                                    // do_pointage.
                                    ContentValues values = new ContentValues();
                                    values.put("validite", "o");
                                    telegestionDao.modifierTelG(values, idTG);
                                    txtVArrive.setText("");
                                    creer_imprevu(client);
                                }
                            } else {
                                persist_pointage_arrive();
                            }
                        }
                        showProgress(false);
                        afficher_donnees();
                    } else {
                        Toast.makeText(getApplicationContext(), "Télégestion déjà effectué", Toast.LENGTH_SHORT).show();
                        row_ar.setVisibility(View.INVISIBLE);
                        txtVDepart.setText(telG.getDate() + " " + telG.getHeureDepart());

                    }

                } else {
                    // With no agenda slot for the current time, an unplanned slot is created for
                    // the matched client.
                    creer_imprevu(client);
                }
                telegestionDao.close();
            } else {
                Toast.makeText(getApplicationContext(), "Client introuvable", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * This stamps heureD with the current hh:mm:ss, arrive_met 5, and both the client's stored and
     * the device's current coordinates. It sends the stamp only when the employee's
     * SGD_SYNCHRO_AUTO is non-zero; otherwise it closes the screen after the local write.
     */
    private void persist_pointage_arrive() {

        telegestionDao = new TelegestionDao(getApplicationContext());
        telegestionDao.open();
        Calendar c = Calendar.getInstance();
        Date date_A = new Date();
        c.setTime(date_A);
        int heureA = c.get(Calendar.HOUR_OF_DAY);
        int minA = c.get(Calendar.MINUTE);
        String heuresA = convert(String.valueOf(heureA));
        String minsA = convert(String.valueOf(minA));
        String secA = convert(String.valueOf(c.get(Calendar.SECOND)));
        ContentValues values = new ContentValues();

        values.put("heureD", heuresA + ":" + minsA + ":" + secA);
        values.put("arrive_met", 5);
        values.put("appele", client.getGps_lat() + "," + client.getGps_long());
        values.put("appellant", locationV.getLatitude() + "," + locationV.getLongitude());

        // HD and any upload are handled only after the local update succeeds. A failed update
        // leaves the screen open and sends nothing.
        if (telegestionDao.modifierTelG(values, idTG)) {
            HD = heuresA + ":" + minsA + ":" + secA;
            employeDao.open();
            agendaDao.open();
            Calendar c1 = Calendar.getInstance();
            if (employeDao.getE(1).getSGD_SYNCHRO_AUTO() != 0) {
                String url = null;
                try {
                    // Both coordinate pairs are URL-encoded because they contain a comma. On an
                    // encoding exception the URL stays null and is still passed to Sender.
                    url = employeDao.getE(1).toUrlSendPointage() + "&hr=" + HD + "&usg=" + String.valueOf(client.getId()) + "&type=1" + "&date=" + DateFormat.format("yyyy-MM-dd", c1) + "&nfc_gps=5" + "&no_appelant=" + URLEncoder.encode(locationV.getLatitude() + "," + locationV.getLongitude(), "utf-8") + "&no_appele=" + URLEncoder.encode(client.getGps_lat() + "," + client.getGps_long(), "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                Sender sender = new Sender(getApplicationContext(), url, mHandler);
                sender.execute();
                afficherListT();
            } else
                finish();
        }
    }

    /**
     * This is called from several exit paths. locationManager is nulled afterwards, so a second
     * call does nothing.
     */
    public void endGPS() {
        try {
            if (locationManager != null) {
                locationManager.removeUpdates(this);
            }
            locationManager = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This stamps heureF, depart__meth 5, the coordinates, nb_km and validite o in one update,
     * closing the visit. Unlike the arrival, the upload is sent whatever the auto-sync setting.
     */
    private void persist_depart() {

        telegestionDao = new TelegestionDao(getApplicationContext());
        telegestionDao.open();
        Calendar c = Calendar.getInstance();
        Date date_A = new Date();
        c.setTime(date_A);
        int heureA = c.get(Calendar.HOUR_OF_DAY);
        int minA = c.get(Calendar.MINUTE);
        String heuresA = convert(String.valueOf(heureA));
        String minsA = convert(String.valueOf(minA));
        String secA = convert(String.valueOf(c.get(Calendar.SECOND)));
        ContentValues values = new ContentValues();
        values.put("heureF", heuresA + ":" + minsA + ":" + secA);
        values.put("depart__meth", 5);
        values.put("appele", client.getGps_lat() + "," + client.getGps_long());
        values.put("appellant", locationV.getLatitude() + "," + locationV.getLongitude());

        try {
            // The kilometre field must parse as a float. An empty or non-numeric entry throws
            // here, before anything is written, and shows an error on the field instead.
            values.put("nb_km", Float.parseFloat(String.valueOf(nb_km.getText()).trim()));
            values.put("validite", "o");
            txtVDepart.setText(" " + heuresA + ":" + minsA + ":" + secA);
            if (telegestionDao.modifierTelG(values, idTG)) {
                employeDao.open();
                agendaDao.open();
                Calendar c1 = Calendar.getInstance();
                HD = heuresA + ":" + minsA + ":" + secA;

                String url = null;
                try {
                    url = employeDao.getE(1).toUrlSendPointage() + "&hr=" + HD + "&usg=" + String.valueOf(client.getId()) + "&type=2" + "&date=" + DateFormat.format("yyyy-MM-dd", c1) + "&nfc_gps=5" + "&no_appelant=" + URLEncoder.encode(locationV.getLatitude() + "," + locationV.getLongitude(), "utf-8") + "&no_appele=" + URLEncoder.encode(client.getGps_lat() + "," + client.getGps_long(), "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // The first Sender posts the departure stamp. A second one may follow for the
                // agenda, and each reply reaches mHandler, which logs and finishes for each.
                Sender sender = new Sender(getApplicationContext(), url, mHandler);
                sender.execute();
                afficherListT();
                // The agenda is posted only when kilometres were entered. For example, 0 or 0.0
                // skips it, while 12.5 sends nb_km=12.5 with realiser=2.
                if (Float.parseFloat(String.valueOf(nb_km.getText()).trim()) != 0) {
                    Calendar c2 = Calendar.getInstance();
                    // java.sql.Date.valueOf needs the agenda date as yyyy-mm-dd, which is the
                    // shape creer_imprevu builds.
                    c2.setTime(java.sql.Date.valueOf(currentAgenda.getDate()));
                    employeDao.open();
                    // Times are cut by position, so Time_deb 08:30 gives hr_deb 8 (chars 0-1) and
                    // mn_deb 30 (chars 3-4). Both start and end times need at least five
                    // characters in HH:mm form.
                    String url_agd = employeDao.getE(1).toUrlSendAgenda() + "&id_aux=" +
                            employeDao.getE(1).getIdEmploye() + "&id_usg="
                            + client.getId() + "&jour=" +
                            Integer.parseInt((String) DateFormat.format("dd", c2)) +
                            "&mois=" + Integer.parseInt((String) DateFormat.format("MM", c2)) +
                            "&annee=" + Integer.parseInt((String) DateFormat.format("yyyy", c2)) +
                            "&hr_deb=" + Integer.parseInt(currentAgenda.getTime_deb().substring(0, 2)) +
                            "&mn_deb=" + Integer.parseInt(currentAgenda.getTime_deb().substring(3, 5)) +
                            "&hr_fin=" + Integer.parseInt(currentAgenda.getTime_fin().substring(0, 2)) +
                            "&mn_fin=" + Integer.parseInt(currentAgenda.getTime_fin().substring(3, 5)) +
                            "&nb_km=" + Float.parseFloat(String.valueOf(nb_km.getText()).trim()) + "&realiser=2";
                    Sender sender1 = new Sender(getApplicationContext(), url_agd, mHandler);
                    sender1.execute();
                }

            }
        } catch (NumberFormatException e) {
            nb_km.setError("Veuillez entrer un nombre");
        }

    }

    /**
     * This clears both time fields, hides the kilometre row and forgets the last stamp before the
     * first fix.
     */
    public void reinitialiser() {
        txtVArrive.setText("");
        txtVDepart.setText("");
        nb_km_row.setVisibility(View.GONE);
        HD = "";
    }

    /**
     * The distance from locationV to the client's stored coordinates is returned in metres and
     * also stored in the distance field. It needs a non-null locationV.
     */
    private float setDistance_du_client(Client client) {
        Location newLocation = new Location("NewLocation");
        newLocation.setLatitude(client.getGps_lat());
        newLocation.setLongitude(client.getGps_long());
        distance = locationV.distanceTo(newLocation);
        return distance;
    }

    /**
     * For an arrival, the agenda is first matched on today's date and HH:mm. Departures, or
     * arrivals with no match, are matched on HH:mm:ss. For example, 9:05:03 queries 09:05, then
     * 09:05:03. currentAgenda is null when both lookups fail.
     */
    public Agenda setCurrentAgenda() {
        Calendar c = Calendar.getInstance();
        String annee = String.valueOf(c.get(Calendar.YEAR));
        String mois = convert(String.valueOf(c.get(Calendar.MONTH) + 1));
        String jour = convert(String.valueOf(c.get(Calendar.DAY_OF_MONTH)));
        String heur = convert(String.valueOf(c.get(Calendar.HOUR_OF_DAY))) + ":" + convert(String.valueOf(c.get(Calendar.MINUTE)));
        if (btn_clique.equals("ARRIVE")) {
            currentAgenda = agendaDao.getAgendaByDateTimesArrive(annee + "-" + mois + "-" + jour, heur);
            if (currentAgenda != null)
                return currentAgenda;
        }
        currentAgenda = agendaDao.getAgendaByDateTimesDep(annee + "-" + mois + "-" + jour, convert(String.valueOf(c.get(Calendar.HOUR_OF_DAY))) + ":" + convert(String.valueOf(c.get(Calendar.MINUTE))) + ":" + convert(String.valueOf(c.get(Calendar.SECOND))));
        if (currentAgenda != null)
            return currentAgenda;
        return null;
    }

    /**
     * This opens the DAOs used later and resolves the agenda's own client. clientFromAgenda stays
     * null when no slot matches the current time.
     */
    private void initCurrentAgenda() {
        clientDao = new ClientDao(getApplicationContext());
        clientDao.open();
        telegestionDao = new TelegestionDao(getApplicationContext());
        telegestionDao.open();
        agendaDao = new AgendaDao(getApplicationContext());
        agendaDao.open();
        setCurrentAgenda();
        if (currentAgenda != null) {
            clientFromAgenda = clientDao.getE(currentAgenda.getId_Usg());
        }
    }

    /**
     * Matching runs on every usable fix. More than one nearby client opens a chooser, one is used
     * directly, and none shows the not-found state.
     */
    private void init_cli() {
        nb_km_row.setVisibility(View.GONE);
        showProgress(false);

        clientDao = new ClientDao(getApplicationContext());
        clientDao.open();
        clients = clientDao.getAllClients();
        // A position at 0 leaves the screen as reinit set it.
        if (latitude != 0 && longitude != 0) {
            ArrayList<String> cls = getByPosition(clients, locationV);
            clientArray = new String[cls.size()];
            int i = 0;
            for (String s : cls)
                clientArray[i++] = s;
            // The show flag keeps later fixes from stacking a second chooser while one is open.
            // With several names and a chooser already up, this pass changes nothing.
            if (clientArray.length > 1 && !show) {
                showDialog(clientArray);
            } else if (clientArray.length == 1) {
                // The name came from this same list, so a match is found. When two clients share a
                // name and surname, the first in list order is taken.
                Iterator<Client> itr = clients.iterator();//getting Iterator from arraylist to traverse elements
                while (itr.hasNext()) {
                    Client c = itr.next();
                    if ((c.getNom() + " " + c.getPrenom()).equals(clientArray[0])) {
                        client = c;
                        break;
                    }
                }
                if (client != null) {
                    Log.d("client#null1", "true");
                    gps_cli = "Lat: " + client.getGps_lat() + " Long: " + client.getGps_long();
                    txt_gps_gd.setText(gps_cli);
                    // With an agenda slot, the screen reflects that slot's telegestion row even
                    // when the nearby client differs from the agenda's client. In that case the
                    // arrival field is blanked.
                    if (clientFromAgenda != null && currentAgenda != null) {
                        Log.d("clientFA#null1", "true");

                        current_cli.setText(client.toString());
                        Log.d("clientFA==client", "true");
                        txt_gps_gd.setText(gps_cli);
                        telG = telegestionDao.getByIdAgenda(currentAgenda.getId_agenda());
                        idTG = telG.getIdTelegestion();
                        // An open row shows the arrival or departure row. A closed row shows the
                        // recorded departure and hides the arrival row.
                        if (telG.getValidite().equals("n")) {
                            afficher_donnees();
                            if (telG.getHeureArrive().equals("--:--")) {
                                if (btn_clique.equals("ARRIVE")) {
                                    nb_km_row.setVisibility(View.GONE);
                                    show_row_arrivee(true);
                                } else {
                                    nb_km_row.setVisibility(View.VISIBLE);
                                    show_row_arrivee(false);
                                    type_depart = true;
                                    if (client.equals(clientFromAgenda))
                                        txtVArrive.setText(telG.getDate() + " " + telG.getHeureArrive());
                                    else
                                        txtVArrive.setText(" ");
                                }

                            } else {
                                if (btn_clique.equals("DEPART")) {
                                    nb_km_row.setVisibility(View.VISIBLE);
                                    show_row_arrivee(false);
                                    type_depart = true;
                                    if (client.equals(clientFromAgenda))
                                        txtVArrive.setText(telG.getDate() + " " + telG.getHeureArrive());
                                    else
                                        txtVArrive.setText(" ");
                                } else if (btn_clique.equals("ARRIVE")) {
                                    nb_km_row.setVisibility(View.GONE);
                                    show_row_arrivee(true);
                                } else {
                                    nb_km_row.setVisibility(View.VISIBLE);
                                    show_row_arrivee(false);
                                    type_depart = true;
                                    if (client.equals(clientFromAgenda))
                                        txtVArrive.setText(telG.getDate() + " " + telG.getHeureArrive());
                                    else
                                        txtVArrive.setText(" ");
                                }
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "Télégestion déjà effectué", Toast.LENGTH_SHORT).show();
                            row_ar.setVisibility(View.INVISIBLE);
                            txtVDepart.setText(telG.getDate() + " " + telG.getHeureDepart());
                        }
                        showProgress(false);
                        afficher_donnees();
                    } else {
                        if (btn_clique.equals("ARRIVE")) {
                            nb_km_row.setVisibility(View.GONE);
                        } else {
                            nb_km_row.setVisibility(View.VISIBLE);
                            type_depart = true;
                        }
                        setDistance_du_client(client);
                        current_cli.setText(client.toString());
                        afficher_donnees();
                    }
                    // The agenda is looked up again with the current time, so a slot that has
                    // started since setup is picked up before the next tap.
                    setCurrentAgenda();
                    txt_gpas_scanne.setText(subStrText("Lat: " + locationV.getLatitude()) + ", " + subStrText("Long: " + locationV.getLongitude()));
                } else {
                    clientNotFound();
                }
            } else if (clientArray.length == 0) {
                clientNotFound();
            }
        }

    }

    /**
     * The distance shown is the one getByPosition kept, so it is 0 when no clients are stored. All
     * action rows are hidden, so no stamp can be taken from this state.
     */
    private void clientNotFound() {

        if (clientFromAgenda != null)
            Toast.makeText(getApplicationContext(), "Vous êtes encore à " + distance + " mètres du client de " + clientFromAgenda.toString(), Toast.LENGTH_LONG).show();
        else
            Toast.makeText(getApplicationContext(), "Vous êtes encore à " + distance + " mètres du client le plus proche", Toast.LENGTH_LONG).show();
        row_ar.setVisibility(View.GONE);
        current_cli.setVisibility(View.GONE);
        icon_cli.setVisibility(View.GONE);
        row_dep.setVisibility(View.GONE);
        txt_gpas_scanne.setText(subStrText("Lat: " + locationV.getLatitude()) + ", " + subStrText("Long: " + locationV.getLongitude()));

    }

    /**
     * This cuts a label to 15 characters, so Lat: 12.3456789012 becomes Lat: 12.3456789.
     */
    private String subStrText(String str) {

        Log.e("GPS", "===> Lat: " + locationV.getLatitude() + ",Long: " + locationV.getLongitude());
        if (str.length() > 15) {
            str = str.substring(0, 15);
        }
        return str;
    }

    /**
     * This returns the names of clients under 50 m away and stores a distance for the not-found
     * message. di starts at the first client's distance whatever it is, and only clients 50 m or
     * farther can lower it. For example, distances 200, 30 and 80 list the second client and keep
     * 80.
     */
    private ArrayList<String> getByPosition(List<Client> clients, Location location) {
        Iterator<Client> itr = clients.iterator();
        ArrayList<String> cls = new ArrayList<>();
        Client c1;
        float dt, di = 0;
        int i = 0;
        while (itr.hasNext()) {
            c1 = itr.next();
            dt = setDistance_du_client(c1);
            if (i == 0)
                di = dt;
            if (dt < 50)
                cls.add(c1.getNom() + " " + c1.getPrenom());
            else if (dt < di) di = dt;
            ++i;
        }
        // An empty client list leaves di at 0.
        distance = di;
        return cls;
    }

    /**
     * This inserts an IMPREVU agenda entry for today with start and end both set to now, owned by
     * the employee's idUsg. It then adds an open telegestion row with --:-- times. do_pointage
     * then uses whatever agenda setCurrentAgenda finds.
     */
    private void creer_imprevu(Client client) {
        agendaDao = new AgendaDao(getApplicationContext());
        telegestionDao = new TelegestionDao(getApplicationContext());

        employeDao = new EmployeDao(getApplicationContext());
        agendaDao.open();
        telegestionDao.open();
        employeDao.open();
        Calendar calendar = Calendar.getInstance();
        // The year goes through convert too, but four digits are left unchanged. The date
        // therefore reads yyyy-MM-dd and the times HH:mm:ss.
        Agenda agenda = new Agenda(convert(calendar.get(Calendar.YEAR)) + "-" + convert(calendar.get(Calendar.MONTH) + 1) + "-" + convert(calendar.get(Calendar.DAY_OF_MONTH)), Integer.parseInt(employeDao.getE(1).getIdUsg()), client.getId(), "IMPREVU", convert(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + convert(calendar.get(Calendar.MINUTE)) + ":" + convert(calendar.get(Calendar.SECOND)), convert(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + convert(calendar.get(Calendar.MINUTE)) + ":" + convert(calendar.get(Calendar.SECOND)));
        long id_agenda = agendaDao.ajoutAgenda(agenda);
        if (id_agenda > 0) {
            // The row is created only when the agenda insert returned a positive id. Otherwise
            // idTG keeps its previous value.
            Telegestion telGestion = new Telegestion(agenda.getDate(), "--:--", "--:--", agenda.getTime_deb() + "-" + agenda.getTime_fin(), "n", (int) id_agenda);
            idTG = (int) telegestionDao.ajout(telGestion);
        }
        setCurrentAgenda();
        do_pointage();

    }

    /**
     * This is the String overload used by the time builders. A one-character value gains a leading
     * zero, so 5 becomes 05.
     */
    private String convert(String h) {
        String hs = String.valueOf(h);
        if (hs.length() == 1) {
            return "0" + hs;
        } else {
            return hs;
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * The screen closes as soon as a provider it listens to is switched off.
     */
    @Override
    public void onProviderDisabled(String provider) {
        finish();
    }

    /**
     * This toggles between the progress view and the main view. On API 13 and above, visibility is
     * set at once and again after the fade ends, so the view ends up in the requested state.
     */
    private void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(sortTimeAnimate);
            ll_vue_tg.setVisibility(show ? View.GONE : View.VISIBLE);
            ll_vue_tg.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    ll_vue_tg.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
            parent_pgb.setVisibility(show ? View.VISIBLE : View.GONE);
            progresbar.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    parent_pgb.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });

        } else {
            parent_pgb.setVisibility(show ? View.VISIBLE : View.GONE);
            ll_vue_tg.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * This is true while the client chooser is open. init_cli reads it to avoid opening a second
     * chooser.
     */
    private boolean show;

    /**
     * The parameter shadows the commandArray field, so the names offered are the nearby clients.
     * Cancel closes the screen, and picking a name runs the same screen setup as a single match,
     * minus the open/closed row check.
     */
    private void showDialog(String[] commandArray) {

        show = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Bénéficiaires");
        builder.setCancelable(false);
        builder.setItems(commandArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Client c1;

                // The chosen label is matched back to a client by name and surname, so the first
                // of any duplicate names wins.
                Iterator<Client> itr = clients.iterator();//getting Iterator from arraylist to traverse elements
                while (itr.hasNext()) {
                    c1 = itr.next();
                    if ((c1.getNom() + " " + c1.getPrenom()).equals(commandArray[which])) {
                        client = c1;
                        break;
                    }
                }
                dialog.dismiss();
                show = false;
                if (client != null) {
                    Log.d("client#null1", "true");
                    gps_cli = "Lat: " + client.getGps_lat() + " Long: " + client.getGps_long();
                    txt_gps_gd.setText(gps_cli);
                    // Unlike init_cli, this branch does not check whether the row is already
                    // closed, so the arrival or departure row is shown either way.
                    if (clientFromAgenda != null && currentAgenda != null) {
                        Log.d("clientFA#null1", "true");

                        current_cli.setText(client.toString());
                        Log.d("clientFA==client", "true");
                        txt_gps_gd.setText(gps_cli);
                        current_cli.setText(client.toString());
                        telG = telegestionDao.getByIdAgenda(currentAgenda.getId_agenda());
                        idTG = telG.getIdTelegestion();
                        afficher_donnees();
                        if (btn_clique.equals("ARRIVE")) {
                            nb_km_row.setVisibility(View.GONE);
                            show_row_arrivee(true);
                        } else {
                            nb_km_row.setVisibility(View.VISIBLE);
                            show_row_arrivee(false);
                            type_depart = true;
                            if (client.equals(clientFromAgenda))
                                txtVArrive.setText(telG.getDate() + " " + telG.getHeureArrive());
                            else
                                txtVArrive.setText(" ");
                        }
                        showProgress(false);
                        afficher_donnees();

                    } else {
                        if (btn_clique.equals("ARRIVE")) {
                            nb_km_row.setVisibility(View.GONE);
                        } else {
                            nb_km_row.setVisibility(View.VISIBLE);
                            type_depart = true;
                        }
                        setDistance_du_client(client);
                        current_cli.setText(client.toString());
                        afficher_donnees();
                    }
                    setCurrentAgenda();
                    txt_gpas_scanne.setText(subStrText("Lat: " + locationV.getLatitude()) + ", " + subStrText("Long: " + locationV.getLongitude()));
                } else {
                    if (clientFromAgenda != null)
                        Toast.makeText(getApplicationContext(), "Vous êtes encore à " + distance + " mètres du client de " + clientFromAgenda.toString(), Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(getApplicationContext(), "Vous êtes encore à " + distance + " mètres du client le plus proche", Toast.LENGTH_LONG).show();
                    row_ar.setVisibility(View.GONE);
                    current_cli.setVisibility(View.GONE);
                    icon_cli.setVisibility(View.GONE);
                    row_dep.setVisibility(View.GONE);
                    txt_gpas_scanne.setText(subStrText("Lat: " + locationV.getLatitude()) + ", " + subStrText("Long: " + locationV.getLongitude()));
                }
            }

            // This local copy of subStrText truncates to 15 characters without logging.
            private String subStrText(String str) {
                if (str.length() > 15) {
                    str = str.substring(0, 15);
                }
                return str;
            }
        });
        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Pointage_gps_activity.this.finish();
            }
        });
        builder.create().show();
    }

    /**
     * This fills the arrival or departure field with the current yyyy-MM-dd HH:mm:ss, depending on
     * type_depart. It also shows the client and its stored coordinates, so client must be set.
     */
    private void afficher_donnees() {
        Calendar c = Calendar.getInstance();
        String annee = String.valueOf(c.get(Calendar.YEAR));
        String mois = convert(String.valueOf(c.get(Calendar.MONTH) + 1));
        String jour = convert(String.valueOf(c.get(Calendar.DAY_OF_MONTH)));
        String date = annee + "-" + mois + "-" + jour + " " + convert(String.valueOf(c.get(Calendar.HOUR_OF_DAY))) + ":" + convert(String.valueOf(c.get(Calendar.MINUTE))) + ":" + convert(String.valueOf(c.get(Calendar.SECOND)));
        if (type_depart) {
            txtVDepart.setText(date);
            if (telG != null) {
                txtVArrive.setText(telG.getDate() + " " + telG.getHeureArrive());
                // The stored arrival time is shown only when the matched client is the agenda's
                // own client.
                if (!client.equals(clientFromAgenda))
                    txtVArrive.setText("");
            }
        } else
            txtVArrive.setText(date);
        current_cli.setText(client.toString());
        txt_gps_gd.setText(gps_cli);
    }

    /**
     * true shows the arrival row and hides the departure row, and false does the reverse.
     * Visibility is set again when each fade ends.
     */
    private void show_row_arrivee(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(sortTimeAnimate);
            row_dep.setVisibility(show ? View.GONE : View.VISIBLE);
            row_dep.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    row_dep.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
            row_ar.setVisibility(show ? View.VISIBLE : View.GONE);
            row_ar.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    row_ar.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });


        } else {
            row_ar.setVisibility(show ? View.VISIBLE : View.GONE);
            row_dep.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * what 1 carries an address string under the key address in its data bundle. Any other what
     * yields no address.
     */
    private class GeocoderHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            String locationAddress;
            switch (message.what) {
                case 1:
                    Bundle bundle = message.getData();
                    locationAddress = bundle.getString("address");
                    break;
                default:
                    locationAddress = null;
            }

            // For a non-null address, equals(null) is false, so the progress view is hidden.
            if (!locationAddress.equals(null)) {
                showProgress(false);
            }
        }
    }

}
