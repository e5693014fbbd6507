/*
 * Home screen of the app: it shows the menu buttons, an unread-message badge, the last update date
 * in a footer, and an expandable history list built from HistoriqueDao rows. init_donnee reloads
 * the employee and the unread count, and it decides from the employee's manual-sync interval and
 * last update date whether the sync button is unlocked. It runs during creation, on every resume,
 * and before each history or sync click. A sync click uploads unsent pointages through Sender when
 * there are any, and otherwise starts a download through Consommeur. Both report a String result
 * to mHandler, whose handleMessage chains an upload reply into a download and records other
 * results in the history list. The arrival and departure buttons open the GPS or NFC pointage
 * screen, or a chooser dialog, according to the employee's tracking type.
 */
package beldalia.smartgestdom.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import beldalia.smartgestdom.R;
import beldalia.smartgestdom.adapters.HistoriqueExpAdapter;
import beldalia.smartgestdom.dao.AgendaDao;
import beldalia.smartgestdom.dao.ClientDao;
import beldalia.smartgestdom.dao.EmployeDao;
import beldalia.smartgestdom.dao.HistoriqueDao;
import beldalia.smartgestdom.dao.MessageDao;
import beldalia.smartgestdom.dao.TelegestionDao;
import beldalia.smartgestdom.modeles.Employe;
import beldalia.smartgestdom.modeles.Historique;
import beldalia.smartgestdom.modeles.Telegestion;
import beldalia.smartgestdom.network.Consommeur;
import beldalia.smartgestdom.network.Sender;

/**
 * All field initialisers, including the listeners, aide, commandArray and CHECKOUT, run when the
 * object is constructed, before onCreate. So init_views can attach listeners that are declared
 * further down the class.
 */
public class Home_activity extends Activity {

    /**
     * Employee from row 1 of EmployeDao. It is assigned only in init_donnee, and only when rows
     * exist and row 1 has a non-null update date. Its toString, toUrlSendPointage and toUrlNote
     * build every server request made here.
     */
    private Employe employe;
    private HistoriqueDao historiqueDao;
    /**
     * Unsent pointages captured at the sync click. The handler's "10" branch marks exactly this
     * list as SENT, so the list must stay the same between the upload and its reply.
     */
    private List<Telegestion> telegestions;
    /**
     * Unread-message counter over the message button, shown or hidden by init_donnee.
     */
    TextView badge_notification_4;

    /**
     * Help dialog returned by builder.show(). The dialog's own OK listener dismisses it through
     * this field.
     */
    private AlertDialog _alertDialog;
    /**
     * True when a manual sync is allowed. onCreate sets it to true after init_views has already
     * run init_donnee. onResume and the sync click then recompute it through init_donnee before it
     * is read.
     */
    private boolean status_btn_sync;

    private AlertDialog.Builder alertDialogBuilder;
    private AlertDialog alertDialog;
    /**
     * Shared DAO fields. Several click listeners replace and close them, and init_donnee creates
     * new ones. setFooter reuses employeDao, so init_donnee must have assigned it first.
     */
    EmployeDao employeDao;
    MessageDao messageDao;
    /**
     * Two panels that showHistorique swaps; home_menus is the same view as mLoginFormView.
     */
    private View historique, home_menus;
    /**
     * Bound in initExpendableV. init_adapter dereferences it, so initExpendableV must have run at
     * least once, which happens inside init_donnee when an employee exists.
     */
    private ExpandableListView expandableListView;

    /**
     * btnhistory and btnHome are always toggled opposite each other by showbtn; btn_tg_dep starts
     * a departure pointage.
     */
    private ImageButton btnhistory, btnHome, btn_tg_dep;

    /**
     * Version name shown in the help dialog. If the package lookup fails it stays null, and the
     * concatenation then prints the text "null".
     */
    private String app_ver;

    private Handler mHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init_views calls setContentView before any findViewById, so it must come first. mHandler
        // only has to exist before the first sync click, which needs the inflated view.
        init_views();
        init_dialog();
        init_handler();
        status_btn_sync = true;
        try {
            // NameNotFoundException is swallowed silently, leaving app_ver null.
            app_ver = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the help item is handled here; every other item goes to the superclass.
        switch (item.getItemId()) {
            case R.id.btn_help:
                // The help dialog is built by hand: a vertical layout holding a header row, a
                // version row, then one row per entry of aide.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(R.drawable.help);
                LinearLayout layout = new LinearLayout(getApplicationContext());
                layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                layout.setBackgroundResource(R.drawable.bg);
                layout.setPadding(15, 15, 15, 5);
                layout.setOrientation(LinearLayout.VERTICAL);
                // Every row has weight 1, so the sum of 8 matches the header, the version row and
                // the six aide entries.
                layout.setWeightSum(8);

                // An ImageButton serves as the icon, and the picture is set as its background
                // rather than as its image.
                ImageView imgAide_ = new ImageButton(getApplicationContext());
                TextView textView_ = new TextView(getApplicationContext());
                LinearLayout ligne_ = new LinearLayout(getApplicationContext());
                ligne_.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                // The icon has weight 0 and a fixed 50 px size, while the text has weight 2 and
                // width 0, so the text takes all remaining width of the row.
                ligne_.setWeightSum(2);
                ligne_.setOrientation(LinearLayout.HORIZONTAL);
                textView_.setText("Aide");
                textView_.setTextSize(15);
                imgAide_.setLayoutParams(new LinearLayout.LayoutParams(50, 50, 0));
                ligne_.setBackgroundResource(R.drawable.header_background);
                // A width of 0 together with a weight is the usual LinearLayout way to let the
                // weight decide the width.
                textView_.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2));
                imgAide_.setBackgroundResource(R.drawable.help);

              /* VERSION CODE */
                ImageView imgversion = new ImageButton(getApplicationContext());
                TextView textViewversion = new TextView(getApplicationContext());
                LinearLayout ligneversion = new LinearLayout(getApplicationContext());
                ligneversion.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                ligneversion.setWeightSum(2);
                ligneversion.setOrientation(LinearLayout.HORIZONTAL);
                textViewversion.setText("Smartgestdom Version "+app_ver);
                textViewversion.setTextColor(Color.BLACK);
                imgversion.setLayoutParams(new LinearLayout.LayoutParams(50, 50, 0));
                textViewversion.setTextSize(15);
                ligneversion.setBackgroundResource(R.color.white);
                imgversion.setBackgroundResource(R.drawable.beldalia);
                textViewversion.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2));

                ligne_.addView(imgAide_);
                ligne_.addView(textView_);
                ligneversion.addView(imgversion);
                ligneversion.addView(textViewversion);
                layout.addView(ligne_);
                layout.addView(ligneversion);

                // Icons are picked by index, so the order of aide must match this switch: 0
                // arrival, 1 departure, 2 sync, 3 planning, 4 message, 5 contact. Any index above
                // 5 gets a row without an icon.
                for (int i = 0; i < aide.length; i++) {
                    LinearLayout ligne = new LinearLayout(getApplicationContext());
                    ImageView img = new ImageButton(getApplicationContext());
                    TextView textView = new TextView(getApplicationContext());
                    ligne.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                    ligne.setWeightSum(2);
                    ligne.setOrientation(LinearLayout.HORIZONTAL);
                    switch (i) {
                        case 0:
                            img.setBackgroundResource(R.drawable.pointage_arrivee);
                            break;
                        case 1:
                            img.setBackgroundResource(R.drawable.pointage_depart25);
                            break;
                        case 2:
                            img.setBackgroundResource(R.drawable.synchronisation);
                            break;
                        case 3:
                            img.setBackgroundResource(R.drawable.planning);
                            break;
                        case 4:
                            img.setBackgroundResource(R.drawable.message_25px);
                            break;
                        case 5:
                            img.setBackgroundResource(R.drawable.contact);
                            break;
                    }
                    textView.setPadding(5, 5, 5, 5);
                    textView.setTextColor(Color.WHITE);
                    Log.d("AIDE", "" + i);
                    textView.setText(aide[i]);
                    ligne.setBackgroundResource(R.color.white_transparent);
                    textView.setTextSize(12);
                    // Help rows use a smaller 35 px icon than the 50 px header icons.
                    img.setLayoutParams(new LinearLayout.LayoutParams(35, 35, 0));
                    textView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2));
                    ligne.addView(img);
                    ligne.addView(textView);
                    layout.addView(ligne);
                }

                builder.setView(layout);
                // _alertDialog is assigned from builder.show() below, which happens before any
                // click can reach this listener.
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        _alertDialog.dismiss();
                    }
                });

                _alertDialog = builder.show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }


    }

    /**
     * One help text per row, in the order the icon switch in onOptionsItemSelected expects.
     */
    private String[] aide = {"Pointage arrivé : Effectuer une pointage arrivée", "Pointage départ : Effectuer une pointage départ", "Synchronisation : Mettre à jour les données", "Planning : Consulter la liste des agendas", "Message : Consulter les notes envoyés et reçus", "Contact : Consulter la liste des contacts"};

    /**
     * Creates the handler that receives every network result as a String in msg.obj. The
     * no-argument Handler binds to the looper of the thread calling this method, here the main
     * thread, so handleMessage may touch views.
     */
    private void init_handler() {
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message inputMessage) {
                if (inputMessage.obj != null) {
                    String result = (String) inputMessage.obj;
                    // Only the codes listed below have dedicated branches. Any other non-null
                    // string falls to the default branch.
                    switch (result) {
                        // Codes 2, 3, 4, 5, 7 and 12 only hide the spinner and show a toast;
                        // nothing is retried or written to history.
                        case "2":
                            showProgress(false);
                            Toast.makeText(getApplicationContext(),"UNE ERREUR EST SURVENUE,VEUILLEZ REESSAYER PLUS TARD",Toast.LENGTH_SHORT).show();
                            break;
                        case "3":
                            showProgress(false);
                            Toast.makeText(getApplicationContext(),"IMPOSSIBLE D'ACCEDER AU SERVICE POUR LE MOMENT",Toast.LENGTH_SHORT).show();
                            break;
                        case "4":
                            showProgress(false);
                            Toast.makeText(getApplicationContext(),"AUCUN ACCES AU SERVEUR",Toast.LENGTH_SHORT).show();
                            break;
                        case "5":
                            showProgress(false);
                            Toast.makeText(getApplicationContext(),"UNE ERREUR EST SURVENUE,VEUILLEZ REESSAYER PLUS TARD",Toast.LENGTH_SHORT).show();
                            break;
                        case "7":
                            showProgress(false);
                            Toast.makeText(getApplicationContext(),"HOTE INDISPONIBLE VEUILLEZ VERIFIER VOTRE CONNEXION 77",Toast.LENGTH_SHORT).show();
                            break;
                        case "10":
                            // Pointages sent: log it, mark them as sent, then fetch the server data
                            Calendar cal = Calendar.getInstance();
                            // The time stamp is built as dd/MM/yyyy HH:mm:ss. MONTH is zero-based,
                            // hence the +1, and convert pads single digits, for example 7 becomes
                            // "07".
                            String date = convert(cal.get(Calendar.DAY_OF_MONTH)) + "/" + convert(cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.YEAR) + " " + convert(cal.get(Calendar.HOUR_OF_DAY)) + ":" + convert(cal.get(Calendar.MINUTE)) + ":" + convert(cal.get(Calendar.SECOND));
                            // All four constructor arguments are null, and the needed fields are
                            // then filled by setters.
                            Historique h = new Historique(null, null, null, null);
                            h.setDate(date);
                            h.setMethode("SGD-GD");
                            h.setType_operation("Manuel");
                            // sync_count was set by listToUrl while building the upload that
                            // produced this reply, and it counts pointage sides, not rows.
                            h.setDescription(sync_count + " pointages envoyés ");
                            HistoriqueDao hDao = new HistoriqueDao(getApplicationContext());
                            hDao.open();
                            // The history line's status is not set here; updateAllState runs
                            // below, after the SENT marks.
                            hDao.ajoutHistorique(h);
                            TelegestionDao telegestionDao = new TelegestionDao(getApplicationContext());
                            telegestionDao.open();
                            // Each captured pointage gets its ERROR sides rewritten to SENT
                            // through update_sync.
                            for (Telegestion telegestion : telegestions) {
                                update_sync("SENT", telegestion, telegestionDao);
                            }
                            hDao.updateAllState();
                            telegestionDao.close();
                            // The download is chained with this same handler as target. Its reply
                            // comes back here and lands in the default branch unless it matches a
                            // listed code.
                            consommeur = new Consommeur(getApplicationContext(), employe.toString() + CHECKOUT, this, true);
                            consommeur.execute();
                            break;
                        // Codes 14, 15 and 13 skip the history line and the SENT marks and go
                        // straight to the download. CHECKOUT keeps the value set by the last sync
                        // click.
                        case "14":
                            consommeur = new Consommeur(getApplicationContext(), employe.toString() + CHECKOUT, this, true);
                            consommeur.execute();
                            break;
                        case "15":
                            consommeur = new Consommeur(getApplicationContext(), employe.toString() + CHECKOUT, this, true);
                            consommeur.execute();
                            break;
                        case "12":
                            showProgress(false);
                            Toast.makeText(getApplicationContext(),"UNE ERREUR EST SURVENUE,VEUILLEZ REESSAYER PLUS TARD",Toast.LENGTH_SHORT).show();
                            break;
                        case "13":
                            consommeur = new Consommeur(getApplicationContext(), employe.toString() + CHECKOUT, this, true);
                            consommeur.execute();
                            break;

                        // Any unlisted string is shown as-is and stored as a GD-SGD history line
                        // with status 1. Then the footer, the list and the sync lock are
                        // refreshed.
                        default:
                            showProgress(false);
                            Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
                            cal = Calendar.getInstance();
                            date = convert(cal.get(Calendar.DAY_OF_MONTH)) + "/" + convert(cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.YEAR) + " " + convert(cal.get(Calendar.HOUR_OF_DAY)) + ":" + convert(cal.get(Calendar.MINUTE)) + ":" + convert(cal.get(Calendar.SECOND));
                            h = new Historique(null, null, null, null);
                            h.setDate(date);
                            h.setMethode("GD-SGD");
                            h.setType_operation("Manuel");
                            h.setDescription(result);
                            // Status 1 is what setChildData renders as "Envoyé".
                            h.setStatus(1);
                            hDao = new HistoriqueDao(getApplicationContext());
                            hDao.open();
                            hDao.ajoutHistorique(h);
                            // Re-reads employee row 1's update date into the footer.
                            setFooter();
                            // This lock lasts only until init_donnee recomputes status_btn_sync,
                            // which it lifts at once when the sync interval is zero.
                            status_btn_sync = false;
                            // showbtn(false) shows the home button and hides the history button,
                            // and showHistorique(true) swaps to the history panel.
                            showbtn(false);
                            // Rebuilds the list including the line just added. init_donnee
                            // rebuilds it again through initExpendableV when an employee exists.
                            init_adapter();
                            init_donnee();
                            showHistorique(true);
                            break;
                    }

                } else {
                    // A null obj means the request produced no result; only a connection-error
                    // toast follows.
                    showProgress(false);
                    Toast.makeText(getApplicationContext(), "Une erreur est survenue, Veuillez vérifier votre connexion", Toast.LENGTH_SHORT).show();
                }


            }
        };
    }

    /**
     * Inflates the layout, binds views and attaches listeners. init_donnee runs before the
     * listeners are attached and before mProgressView is looked up.
     */
    private void init_views() {
        setContentView(R.layout.home_layout);

        telG = (ImageButton) findViewById(R.id.button1);
        btn_tg_dep = (ImageButton) findViewById(R.id.btn_depart);
        btnAgenda = (ImageButton) findViewById(R.id.button2);
        btnMess = (ImageButton) findViewById(R.id.btn_mess);
        btnCont = (ImageButton) findViewById(R.id.button4);
        btnConf = (ImageButton) findViewById(R.id.button5);
        btnSync = (ImageButton) findViewById(R.id.btn_sync);
        btnHome = (ImageButton) findViewById(R.id.buttonhome);
        btnhistory = (ImageButton) findViewById(R.id.btn_historique);
        // Starting state: history button visible, home button hidden. showbtn(true) below applies
        // the same state with its animation.
        btnhistory.setVisibility(View.VISIBLE);
        btnHome.setVisibility(View.INVISIBLE);

        home_menus = findViewById(R.id.home_menus);
        historique = findViewById(R.id.historique);
        // showbtn needs btnHome and btnhistory, which are bound just above.
        showbtn(true);


        // maj is the footer text that setFooter fills.
        maj = (TextView) findViewById(R.id.maj);
        mxj = (TextView) findViewById(R.id.mj);

        badge_notification_4 = (TextView) findViewById(R.id.badge_notification_4);
        bf = (RelativeLayout) findViewById(R.id.footer);

        // This may start MyActivity when no employee is configured, but the rest of the setup
        // still runs.
        init_donnee();
        btnConf.setOnClickListener(configListener);
        btnAgenda.setOnClickListener(agendaListener);
        btnMess.setOnClickListener(messListener);
        btnCont.setOnClickListener(contactListener);
        telG.setOnClickListener(telG_Arrive_Listener);
        btnSync.setOnClickListener(syncListner);
        btn_tg_dep.setOnClickListener(telG_dep_Listener);
        btnhistory.setOnClickListener(history_CL);
        btnHome.setOnClickListener(home_CL);

        // showProgress uses mProgressView, and it is only called from the sync listener and the
        // handler, both after this assignment.
        mProgressView = findViewById(R.id.sync_progress);

        mLoginFormView = findViewById(R.id.home_menus);
    }

    /**
     * Suffix for the download URL. The sync click sets it to "&checkout=all" when every local
     * table is empty, and to empty otherwise. The handler's chained downloads reuse that value.
     */
    private String CHECKOUT = "";

    /**
     * Refreshes the unread badge, the history list, the footer and the sync lock from the
     * database. With no employee row, or with no update date on row 1, it opens MyActivity and
     * leaves employe and status_btn_sync unchanged.
     */
    private void init_donnee() {

        employeDao = new EmployeDao(getApplicationContext());
        employeDao.open();

        messageDao = new MessageDao(getApplicationContext());
        messageDao.open();
        // The unread count is queried twice, once to test it and once to display it.
        if (messageDao.getCountMessageNonLu() != 0) {
            badge_notification_4.setVisibility(View.VISIBLE);
            badge_notification_4.setText("" + messageDao.getCountMessageNonLu());
        } else {
            if (badge_notification_4 != null) {
                badge_notification_4.setVisibility(View.INVISIBLE);
            }

        }
        // Both conditions must hold: at least one employee row, and a non-null update date on row
        // 1.
        if (employeDao.liste().getCount() > 0 && employeDao.getE(1).getMaj() != null) {
            initExpendableV();
            setFooter();
            employe = employeDao.getE(1);
            String date_last_maj = employe.getMaj();
            Calendar cal = Calendar.getInstance();
            // The interval is in hours. Zero means manual sync is never locked.
            long intervalle = employe.getSGD_SYNCHRO_MAN_interval_nb_hr();
            // Manual synchronisation is locked until the interval since the last update has elapsed
            if (intervalle != 0) {
                // string_to_date expects the dd-MM-yyyy HH:mm:ss pattern and returns null when the
                // text does not match.
                Date maj = string_to_date(date_last_maj);
                if (maj != null) Log.d("HOME_DATE", maj.toString() + " " + cal.getTime().toString());
                // Example: an interval of 2 gives 7,200,000 ms. An update 30 minutes ago gives a
                // difference of 1,800,000, so sync is locked and 5,400,000 ms remain, shown as
                // "01:30:00". An exact equality also locks.
                if (hourTomillis(intervalle) >= calculDifference(maj, cal.getTime())) {
                    status_btn_sync = false;
                    remain_time_synchro = millisToTime(hourTomillis(intervalle) - calculDifference(maj, cal.getTime()));
                } else {
                    status_btn_sync = true;
                }
            } else status_btn_sync = true;

        } else {
            // No usable employee, so the user is sent to configuration; employe keeps its previous
            // value.
            startActivity(new Intent(this, MyActivity.class));

        }
    }

    /**
     * Formats a duration as HH:MM:SS by taking whole hours, then total minutes minus the hours'
     * minutes, then total seconds minus the minutes' seconds. For example, 5,400,000 ms gives 1,
     * 90−60=30 and 5400−5400=0, which is "01:30:00". Hours are not capped at 24.
     */
    private String millisToTime(long millis) {
        return String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                TimeUnit.MILLISECONDS.toSeconds(millis) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
        );
    }

    /**
     * Remaining lock time shown by the sync toast. It is updated only when the lock is on, so it
     * is null until the first locked computation.
     */
    private String remain_time_synchro = null;

    /**
     * Binds and styles the history list, then fills it. It runs on every init_donnee call that
     * finds an employee, so the adapter and the expand listener are rebuilt each time.
     */
    private void initExpendableV() {
        expandableListView = (ExpandableListView) findViewById(R.id.exp_histo);
        expandableListView.setDividerHeight(2);
        // A null group indicator removes the default expand arrow from group rows.
        expandableListView.setGroupIndicator(null);
        expandableListView.setClickable(true);

        init_adapter();


    }

    private ArrayList<Integer> statusItems = new ArrayList<Integer>();

    private void init_adapter() {
        // Groups and children come from two separate getAllHistoriques calls. The adapter relies on
        // both returning rows in the same order, which keeps parentItems, childItems and
        // statusItems index-aligned.
        setGroupParents();
        setChildData();

        // The adapter receives the three lists just rebuilt; it also gets this activity together
        // with the inflater.
        adapter = new HistoriqueExpAdapter(parentItems, childItems, statusItems, getApplicationContext());
        adapter.setInflater((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE), this);
        expandableListView.setAdapter(adapter);
        expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            // -1 stands for "no group expanded yet". Re-expanding the same group skips the
            // collapse.
            int previousItem = -1;

            @Override
            public void onGroupExpand(int groupPosition) {
                if (groupPosition != previousItem)
                    expandableListView.collapseGroup(previousItem);
                previousItem = groupPosition;
            }
        });
    }

    private HistoriqueExpAdapter adapter;

    // Initializing the child items
    private void setChildData() {
        // One child list per history row, holding a single "description / status" string. Status 1
        // reads "Envoyé" and any other value "Non envoyé". The raw status goes into statusItems at
        // the same index.
        historiqueDao = new HistoriqueDao(getApplicationContext());
        historiqueDao.open();
        ArrayList<String> child;
        childItems = new ArrayList<Object>();
        statusItems = new ArrayList<Integer>();
        List<Historique> h = historiqueDao.getAllHistoriques();
        for (Historique h_ : h) {
            child = new ArrayList<String>();
            String status = "";
            if (h_.getStatus() == 1) {
                status = "Envoyé";
            } else {
                status = "Non envoyé";
            }
            child.add(h_.getDescription() + " / " + status);

            childItems.add(child);
            statusItems.add(h_.getStatus());
        }
    }


    private ArrayList<Object> childItems = new ArrayList<Object>();

    // Initializing the group items
    private void setGroupParents() {
        // Group label is "date - type_operation - methode", one per history row.
        historiqueDao = new HistoriqueDao(getApplicationContext());
        historiqueDao.open();

        parentItems = new ArrayList<String>();
        List<Historique> h = historiqueDao.getAllHistoriques();
        String[] nomC = new String[h.size()];
        int i = 0;
        for (Historique h_ : h) {
            nomC[i] = h_.getDate() + " - " + h_.getType_operation() + " - " + h_.getMethode();
            parentItems.add(nomC[i]);
            i++;
        }
        // Closes this DAO; setChildData then opens a fresh one in the same field.
        historiqueDao.close();
    }

    private ArrayList<String> parentItems = new ArrayList<String>();

    /**
     * Arrival pointage button.
     */
    ImageButton telG = null;

    /**
     * Converts hours to milliseconds, for example 3 to 10,800,000.
     */
    private long hourTomillis(long intervalle) {
        return (intervalle * 60 * 60 * 1000);
    }

    /**
     * Parses the stored last update date with the pattern dd-MM-yyyy HH:mm:ss. A ParseException is
     * logged and gives null.
     */
    private Date string_to_date(String date_last_maj) {

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        Date date = null;
        try {
            date = sdf.parse(date_last_maj);
        } catch (ParseException ex) {
            Log.d("ERROR_PARSE", ex.toString());
        }
        return date;

    }

    /**
     * Returns end minus start in milliseconds, which is negative when start is later. Both dates
     * are dereferenced and must be non-null. The values are also printed to standard output.
     */
    public long calculDifference(Date startDate, Date endDate) {
        long debut = startDate.getTime();
        long fin = endDate.getTime();
        long different = fin - debut;
        System.out.println("startDate : " + startDate);
        System.out.println("endDate : " + endDate);
        System.out.println("different : " + different);

        return different;
    }

    private RelativeLayout bf;
    private TextView maj, mxj;

    /**
     * Reopens the shared employeDao and shows row 1's update date. employeDao must already be
     * assigned, which init_donnee does.
     */
    private void setFooter() {
        employeDao.open();

        maj.setText(employeDao.getE(1).getMaj());
    }


    private View mProgressView;
    private View mLoginFormView;
    private Consommeur consommeur;

    /**
     * Chooser entries for showDialog, where index 0 opens NFC and index 1 opens GPS.
     */
    private String[] commandArray = new String[]{"NFC", "GPS"};

    /**
     * Prepares a non-cancelable builder, tied to the application context, whose OK button
     * dismisses alertDialog when it is set. It is rebuilt on every onResume.
     */
    private void init_dialog() {
        alertDialogBuilder = new AlertDialog.Builder(getApplicationContext());
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                if (alertDialog != null) alertDialog.dismiss();
            }
        });
        alertDialogBuilder.setCancelable(false);
    }


    /**
     * Opens the agenda when employee rows exist and configuration otherwise. It then closes the
     * shared employeDao, which init_donnee and setFooter reopen later.
     */
    private View.OnClickListener agendaListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            employeDao = new EmployeDao(getApplicationContext());
            employeDao.open();
            if (employeDao.liste().getCount() > 0) {
                startActivity(new Intent(getBaseContext(), Agenda_activity.class));
            } else {
                startActivity(new Intent(getBaseContext(), MyActivity.class));
            }
            employeDao.close();
        }
    };
    private View.OnClickListener messListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            startActivity(new Intent(getBaseContext(), Message_activity.class));

        }
    };
    private View.OnClickListener configListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            startActivity(new Intent(getBaseContext(), MyActivity.class));

        }
    };
    /**
     * Same guard as the agenda listener: contacts when employee rows exist, configuration
     * otherwise.
     */
    private View.OnClickListener contactListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            employeDao = new EmployeDao(getApplicationContext());
            employeDao.open();
            if (employeDao.liste().getCount() > 0)
                startActivity(new Intent(getBaseContext(), Contact_activity.class));
            else
                startActivity(new Intent(getBaseContext(), MyActivity.class));

            employeDao.close();
        }
    };

    /**
     * Reloads data first, so the list shows the current history before the panel is swapped in.
     */
    private View.OnClickListener history_CL = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            init_donnee();
            showbtn(false);
            showHistorique(true);
        }
    };
    /**
     * Returns to the menu panel without reloading any data.
     */
    private View.OnClickListener home_CL = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showbtn(true);
            showHistorique(false);
        }
    };

    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * onResume follows onCreate, so init_donnee here replaces the true that onCreate set for
     * status_btn_sync. It also refreshes the badge, footer and list after returning from other
     * screens.
     */
    @Override
    public void onResume() {
        super.onResume();
        init_dialog();
        init_donnee();
    }

    public void onPause(Bundle savedInstanceState) {
        super.onPause();



    }

    /**
     * Number of pointage sides included by the last listToUrl call; it is written into the history
     * line when the upload succeeds.
     */
    private int sync_count = 0;

    // Builds the upload URL; the values of each field are joined with '*'
    private String listToUrl(List<Telegestion> telegestions) {
        // The seven strings grow together by one entry per unsent side, so position n refers to
        // the same side in every field. For example, one row with an ERROR arrival and a second
        // with both sides in ERROR give type "1*1*2" and a sync_count of 3.
        String hr = "", date = "", type = "", usg = "", nfc_gps = "", appellant = "", appele = "";
        // Reset on every call, so the count covers only this upload.
        sync_count = 0;
        AgendaDao agendaDao = new AgendaDao(getApplicationContext());
        agendaDao.open();
        for (Telegestion telegestion : telegestions) {
            Log.d("TG", telegestion.toString());
            // Only sides whose sync value is exactly "ERROR" are sent; null or any other value is
            // skipped.
            if (telegestion.getArrive_sync() != null && telegestion.getArrive_sync().equals("ERROR")) {
                if (hr.isEmpty()) {
                    hr = telegestion.getHeureArrive();
                } else {
                    hr += "*" + telegestion.getHeureArrive();
                }
                if (type.isEmpty()) {
                    type = "1";
                } else {
                    type += "*1";
                }
                if (date.isEmpty()) {
                    date = telegestion.getDate();
                } else {
                    date += "*" + telegestion.getDate();
                }

                if (usg.isEmpty()) {
                    // Each side looks up its agenda by id to get the Id_Usg value.
                    usg += agendaDao.getE(telegestion.getId_agenda()).getId_Usg();
                    Log.d("USG", usg);
                } else {
                    usg += "*" + agendaDao.getE(telegestion.getId_agenda()).getId_Usg();
                }
                if (nfc_gps.isEmpty()) {
                    nfc_gps += telegestion.getArrive_met();
                    Log.d("nfc_gps", nfc_gps);
                } else {
                    nfc_gps += "*" + telegestion.getArrive_met();
                }
                if (appele.isEmpty()) {
                    appele += telegestion.getAppele();
                    Log.d("appele", appele);
                } else {
                    appele += "*" + telegestion.getAppele();
                }
                if (appellant.isEmpty()) {
                    appellant += telegestion.getAppellant();
                    Log.d("appellant", appellant);
                } else {
                    appellant += "*" + telegestion.getAppellant();
                }
                sync_count++;
            }
            // Departure sides use type 2, the departure time and the departure method, and share
            // the date, caller and callee of their row.
            if (telegestion.getDepart_sync() != null && telegestion.getDepart_sync().equals("ERROR")) {
                if (hr.isEmpty()) {
                    hr = telegestion.getHeureDepart();
                } else {
                    hr += "*" + telegestion.getHeureDepart();
                }
                if (type.isEmpty()) {
                    type = "2";
                } else {
                    type += "*2";
                }
                if (date.isEmpty()) {
                    date = telegestion.getDate();
                } else {
                    date += "*" + telegestion.getDate();
                }
                if (usg.isEmpty()) {
                    usg += agendaDao.getE(telegestion.getId_agenda()).getId_Usg();
                    Log.d("USG", usg);
                } else {
                    usg += "*" + agendaDao.getE(telegestion.getId_agenda()).getId_Usg();
                }
                if (nfc_gps.isEmpty()) {
                    nfc_gps += telegestion.getDepart_met();
                    Log.d("nfc_gps", nfc_gps);
                } else {
                    nfc_gps += "*" + telegestion.getDepart_met();
                }
                if (appele.isEmpty()) {
                    appele += telegestion.getAppele();
                    Log.d("appele", appele);
                } else {
                    appele += "*" + telegestion.getAppele();
                }
                if (appellant.isEmpty()) {
                    appellant += telegestion.getAppellant();
                    Log.d("appellant", appellant);
                } else {
                    appellant += "*" + telegestion.getAppellant();
                }
                sync_count++;
            }
        }
        // The joined fields are appended to the employee's base send URL. The method is only
        // called with a non-empty list.
        return employe.toUrlSendPointage() + "&hr=" + hr + "&type=" + type + "&date=" + date + "&usg=" + usg + "&nfc_gps=" + nfc_gps + "&no_appelant=" + appellant + "&no_appele=" + appele;
    }

    private View.OnClickListener syncListner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Recomputes the lock first, so the check uses the current time and the latest update
            // date.
            init_donnee();
            Log.d("SYNC", "" + status_btn_sync);
            if (status_btn_sync) {
                showProgress(true);
                if (employeDao.liste().getCount() > 0) {
                    TelegestionDao telegestionDao = new TelegestionDao(getApplicationContext());
                    telegestionDao.open();
                    AgendaDao agendaDao = new AgendaDao(getApplicationContext());
                    agendaDao.open();
                    ClientDao cliDao = new ClientDao(getApplicationContext());
                    cliDao.open();
                    MessageDao messDao = new MessageDao(getApplicationContext());
                    messDao.open();
                    HistoriqueDao histDao = new HistoriqueDao(getApplicationContext());
                    histDao.open();
                    // Captured into the field that the handler's "10" branch later marks as SENT.
                    telegestions = telegestionDao.getListNotSent();
                    Log.d("TG_LENGTH", "" + telegestions.size());
                    // An empty local database asks the server for a full checkout
                    if (telegestionDao.liste().getCount() <= 0 && agendaDao.liste().getCount() <= 0 && cliDao.liste().getCount() <= 0 && messDao.liste().getCount() <= 0 && histDao.liste().getCount() <= 0) {
                        CHECKOUT = "&checkout=all";
                    } else {
                        CHECKOUT = "";
                    }
                    // With unsent pointages the upload goes first and the handler chains the
                    // download on its reply; otherwise the download starts directly.
                    if (telegestions.size() > 0) {
                        new Sender(getApplicationContext(), listToUrl(telegestions), mHandler).execute();
                    } else {
                        consommeur = new Consommeur(getApplicationContext(), employe.toString() + CHECKOUT, mHandler, true);
                        consommeur.execute();
                    }
                    List<Integer> ids = messDao.getIdsLu();
                    // Each id from getIdsLu is sent as its own request. Their replies go to a
                    // handler of their own that ignores them: mHandler would take a "10" for the
                    // pointage upload's reply (history line, SENT marks and one more download).
                    for (Integer id : ids) {
                        new Sender(getApplicationContext(), employe.toUrlNote() + "&id_gd=" + id, new Handler()).execute();
                    }
                } else {
                    startActivity(new Intent(getBaseContext(), MyActivity.class));

                }
            } else {

                // remain_time_synchro was just computed by the init_donnee call above.
                Toast.makeText(getApplicationContext(), "Vous pourrez synchroniser dans " + remain_time_synchro, Toast.LENGTH_LONG).show();
            }
        }
    };
    ImageButton btnAgenda = null;
    ImageButton btnMess = null;
    ImageButton btnConf = null;
    ImageButton btnCont = null;
    ImageButton btnSync = null;

    /**
     * Routes by the employee's getIdTG: "1" opens GPS, "2" NFC, "3" the chooser, and anything else
     * opens configuration. A switch on a null String throws NullPointerException, which is caught
     * here to open configuration.
     */
    private View.OnClickListener telG_Arrive_Listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            employeDao = new EmployeDao(getApplicationContext());
            employeDao.open();

            if (employeDao.liste().getCount() > 0) {
                String type_tg = employeDao.getE(1).getIdTG();

                try {

                switch (type_tg) {
                    case "1":
                        Intent goPointageGps = new Intent(getApplicationContext(), Pointage_gps_activity.class);
                        // With CLEAR_TOP, an existing instance of the pointage screen in the task
                        // is brought forward and the activities above it are removed. The "btn"
                        // extra tells that screen which side to record.
                        goPointageGps.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        goPointageGps.putExtra("btn", "ARRIVE");
                        startActivity(goPointageGps);
                        break;
                    case "3":
                        showDialog("ARRIVE");
                        break;
                    case "2":
                        Intent goPointageNfc = new Intent(getApplicationContext(), Pointage_NFC_activity.class);
                        goPointageNfc.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        goPointageNfc.putExtra("btn", "ARRIVE");
                        startActivity(goPointageNfc);
                        break;
                    default:
                        startActivity(new Intent(getBaseContext(), MyActivity.class));
                        break;
                }}catch (NullPointerException e){
                    startActivity(new Intent(getApplicationContext(), MyActivity.class));
                }
            }
            employeDao.close();
        }
    };
    /**
     * Same routing as the arrival listener, but with "DEPART". Here any other exception is also
     * caught and ignored.
     */
    private View.OnClickListener telG_dep_Listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            employeDao = new EmployeDao(getApplicationContext());
            employeDao.open();

            if (employeDao.liste().getCount() > 0) {
                String type_tg = employeDao.getE(1).getIdTG();
             try {

                switch (type_tg) {
                    case "1":
                        Intent goPointageGps = new Intent(getApplicationContext(), Pointage_gps_activity.class);
                        goPointageGps.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        goPointageGps.putExtra("btn", "DEPART");
                        startActivity(goPointageGps);
                        break;
                    case "3":
                        showDialog("DEPART");
                        break;
                    case "2":
                        Intent goPointageNfc = new Intent(getApplicationContext(), Pointage_NFC_activity.class);
                        goPointageNfc.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        goPointageNfc.putExtra("btn", "DEPART");
                        startActivity(goPointageNfc);
                        break;
                    default:
                        startActivity(new Intent(getBaseContext(), MyActivity.class));
                        break;
                }
            }catch(NullPointerException e){
                 startActivity(new Intent(getApplicationContext(), MyActivity.class));
             }
            catch (Exception e){}
            }
            employeDao.close();
        }
    };

    /**
     * Swaps the sync button for the progress view. From HONEYCOMB_MR2 on, both fade by alpha, and
     * onAnimationEnd applies the visibility again so the final state holds. Older versions only
     * toggle visibility.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(
                    android.R.integer.config_shortAnimTime);

            btnSync.setVisibility(show ? View.GONE : View.VISIBLE);
            btnSync.animate().setDuration(shortAnimTime)
                    .alpha(show ? 0 : 1)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            btnSync.setVisibility(show ? View.GONE
                                    : View.VISIBLE);
                        }
                    });

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime)
                    .alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            btnSync.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * true shows the history button and hides the home button; false does the reverse, with the
     * same fade pattern as showProgress.
     */
    private void showbtn(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(
                    android.R.integer.config_shortAnimTime);
            btnHome.setVisibility(show ? View.GONE : View.VISIBLE);
            btnHome.animate().setDuration(shortAnimTime)
                    .alpha(show ? 0 : 1)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            btnHome.setVisibility(show ? View.GONE
                                    : View.VISIBLE);
                        }
                    });

            btnhistory.setVisibility(show ? View.VISIBLE : View.GONE);
            btnhistory.animate().setDuration(shortAnimTime)
                    .alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    btnhistory.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            btnhistory.setVisibility(show ? View.VISIBLE : View.GONE);
            btnHome.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * true hides the menu panel and shows the history panel; false does the reverse.
     */
    private void showHistorique(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(
                    android.R.integer.config_shortAnimTime);

            home_menus.setVisibility(show ? View.GONE : View.VISIBLE);
            home_menus.animate().setDuration(shortAnimTime)
                    .alpha(show ? 0 : 1)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            home_menus.setVisibility(show ? View.GONE
                                    : View.VISIBLE);
                        }
                    });

            historique.setVisibility(show ? View.VISIBLE : View.GONE);
            historique.animate().setDuration(shortAnimTime)
                    .alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    historique.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            historique.setVisibility(show ? View.VISIBLE : View.GONE);
            home_menus.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The chooser cannot be dismissed by back or outside touch, so the cancel button is the only
     * way out. Unlike the direct routes, its intents set no CLEAR_TOP flag. Exceptions while
     * building it are swallowed.
     */
    private void showDialog(final String arrive) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Méthode");
            builder.setCancelable(false);
            builder.setItems(commandArray,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            if (which == 0) {

                                Intent goPointageNfc = new Intent(getApplicationContext(), Pointage_NFC_activity.class);
                                goPointageNfc.putExtra("btn", arrive);
                                startActivity(goPointageNfc);
                            } else if (which == 1) {
                                Intent goPointageGps = new Intent(getApplicationContext(), Pointage_gps_activity.class);
                                goPointageGps.putExtra("btn", arrive);
                                startActivity(goPointageGps);
                            }
                            dialog.dismiss();
                        }
                    });
            builder.setNegativeButton("cancel",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            builder.create().show();
        } catch (Exception e) {

        }
    }




    /**
     * Left-pads one-character values with "0": 7 gives "07" and 12 stays "12".
     */
    private String convert(int h) {
        String hs = String.valueOf(h);
        if (hs.length() == 1) {
            return "0" + hs;
        }
        return hs;
    }

    // <editor-fold defaultstate="collapsed" desc="MAJ_SYNCHRO">

    private  void update_sync(String state, Telegestion telegestion, TelegestionDao telegestionDao) {
        // Writes state to arrive_synchro and/or depart__synchro for the sides that are "ERROR" on
        // the in-memory object captured at the click, not on freshly read data.
        ContentValues aff = new ContentValues();
       if(telegestion.getArrive_sync()!=null && telegestion.getArrive_sync().equals("ERROR")) {
           aff.put("arrive_synchro", state);
       }
        if(telegestion.getDepart_sync()!=null && telegestion.getDepart_sync().equals("ERROR")) {
            aff.put("depart__synchro", state);
        }
            // Runs even when neither side matched, in which case the ContentValues passed is
            // empty.
            telegestionDao.modifierTelG(aff, telegestion.getIdTelegestion());

    }
// </editor-fold>
}
