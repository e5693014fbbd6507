/*
 * Shows the stored messages of the local employee as an expandable list and lets the user write
 * and send a new one. init_user loads the employee record and, only if one exists, builds the
 * reply handler, the recipient spinner, the message list and the footer; otherwise it opens
 * MyActivity. Sending checks the fields, builds a Message, starts a Sender with mHandler and keeps
 * the message in a field. When the reply arrives, the handler reads that field and, on success
 * codes, saves it locally and rebuilds the list. The list data lives in parallel lists indexed by
 * group position, refilled from MessageDao on each rebuild and on resume.
 */
package beldalia.smartgestdom.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import beldalia.smartgestdom.R;
import beldalia.smartgestdom.adapters.MessageExpAdapter;
import beldalia.smartgestdom.dao.ClientDao;
import beldalia.smartgestdom.dao.EmployeDao;
import beldalia.smartgestdom.dao.MessageDao;
import beldalia.smartgestdom.modeles.Client;
import beldalia.smartgestdom.modeles.Employe;
import beldalia.smartgestdom.modeles.Message;
import beldalia.smartgestdom.network.Sender;

public class Message_activity extends Activity {
    private Spinner spin_clients;
    private EditText et_sujet, et_note;
    private Button btn_send_note, btn_note_cancel, new_mess;
    private ExpandableListView exp_list_view;
    /**
     * parentItems, childItems, idItems, idItemsLus and idGDItems are parallel: entry i of each
     * belongs to the same stored message, the i-th returned by getAllMessages.
     */
    private ArrayList<String> parentItems;
    private ArrayList<Object> childItems;
    private ArrayList<Integer> idItems, idItemsLus, idGDItems;
    private ProgressBar progres;

    private Handler mHandler;
    /**
     * Last message built by attemp_send; mHandler saves whatever this holds when the send result
     * arrives.
     */
    private Message message;
    private Employe employe;
    private MessageDao messageDao;
    private ClientDao clientDao;
    private EmployeDao employeDao;
    private TextView maj;
    private MessageExpAdapter adapter;
    private ImageButton btn_home;
    private LinearLayout layoutDestView,layoutMessView;
    /**
     * Together with CONTACT_NOM, marks the synthetic spinner entry for the administrative contact;
     * attemp_send matches on both names.
     */
    public final static String ADMINISTRATIF = "administratif";
    private final String CONTACT_NOM = "Contact";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lists start empty so they hold valid objects before setGroupParents refills them;
        // init_views then runs init_user, so full setup happens here and again in onResume.
        parentItems = new ArrayList<String>();
        idItems = new ArrayList<Integer>();
        idItemsLus = new ArrayList<Integer>();
        idGDItems = new ArrayList<Integer>();
        childItems = new ArrayList<Object>();
        init_views();
    }

    private void init_views() {
        setContentView(R.layout.layout_message);
        spin_clients = (Spinner) findViewById(R.id.spinner_dest);
        et_sujet = (EditText) findViewById(R.id.et_sujet);
        et_note = (EditText) findViewById(R.id.et_note);
        maj = (TextView) findViewById(R.id.maj);
        btn_send_note = (Button) findViewById(R.id.btn_note_send);
        btn_note_cancel = (Button) findViewById(R.id.btn_note_cancel);
        new_mess = (Button) findViewById(R.id.new_mess);
        btn_home = (ImageButton) findViewById(R.id.buttonhome);
        exp_list_view = (ExpandableListView) findViewById(R.id.exp_lv_mess);
        exp_list_view.setDividerHeight(2);
        exp_list_view.setGroupIndicator(null);
        exp_list_view.setClickable(true);
        progres = (ProgressBar) findViewById(R.id.progressBar_mes);
        layoutDestView = (LinearLayout) findViewById(R.id.layoutDestView);
        layoutMessView = (LinearLayout) findViewById(R.id.layoutMessView);
        init_user();
        btn_send_note.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // attemp_send returns a Message in every case, left empty when a field is
                        // blank; the field keeps it for mHandler.
                        message = attemp_send();
                        Log.e("MESSAGE SEND", "==> " + message);
                    }
                }
        );

        btn_note_cancel.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Hides the compose area without clearing the typed text; new_mess shows
                        // it again with the same content.
                        layoutDestView.setVisibility(View.GONE);
                        layoutMessView.setVisibility(View.GONE);
                    }
                }
        );
        new_mess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutDestView.setVisibility(View.VISIBLE);
                layoutMessView.setVisibility(View.VISIBLE);
            }
        });
        btn_home.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }
        );
    }

    /**
     * Checks both fields before anything else, flagging each blank one so the user sees every
     * error at once. When both are filled it dates the message, picks the recipient, marks it as
     * sent with status 1, shows the progress bar and starts a Sender whose result comes back
     * through mHandler. The compose area is hidden at once, not when the reply arrives.
     */
    private Message attemp_send() {
        boolean cancel = false;
        Message message = new Message();
        if (TextUtils.isEmpty(et_note.getText())) {
            et_note.setError("Veuillez ajouter votre message");
            cancel = true;
        }
        if (TextUtils.isEmpty(et_sujet.getText())) {
            et_sujet.setError("Veuillez ajouter un objet");
            cancel = true;
        }
        if (!cancel) {
            message.setMessage(et_note.getText().toString());
            message.setObjet(et_sujet.getText().toString());
            Calendar c = Calendar.getInstance();
            // Calendar.MONTH counts from 0, hence the +1: March gives 2, becomes 3, and convert
            // pads it to "03", giving year-month-day with two-digit month and day.
            message.setDatem(convert(c.get(Calendar.YEAR)) + "-" + convert(c.get(Calendar.MONTH) + 1) + "-" +
                    convert(c.get(Calendar.DAY_OF_MONTH)));
            Client dest = (Client) spin_clients.getSelectedItem();
            // The administrative entry is the Client appended last to the spinner list with only
            // these two names set; for it the employee's admin contact value becomes the
            // recipient, for any other entry the client's id.
            if (dest.getNom().equals(CONTACT_NOM) && dest.getPrenom().equals(ADMINISTRATIF)) {
                message.setA(employe.getContact_admin());
            } else {
                message.setA(String.valueOf(dest.getId()));
            }
            message.setDe(String.valueOf(employe.getIdUsg()));
            message.setType("SEND");
            message.setStatut(1);
            showProgress(true);
            // The request URL is the employee's note URL followed by the message's string form;
            // Sender reports back with an android.os.Message whose obj carries a status code
            // string.
            new Sender(getApplicationContext(), employe.toUrlNote() + message.toString(), mHandler).execute();
            layoutDestView.setVisibility(View.GONE);
            layoutMessView.setVisibility(View.GONE);
        }
        return message;
    }

    /**
     * Left-pads a one-digit number with a zero: 7 gives "07" and 12 stays "12". Longer values, and
     * negatives such as -5 (length 2), are returned unchanged.
     */
    private String convert(int h) {
        String hs = String.valueOf(h);
        if (hs.length() == 1) {
            hs = "0" + hs;
        }
        return hs;
    }

    private void init_user() {
        employeDao = new EmployeDao(getApplicationContext());
        employeDao.open();
        ImageButton i = (ImageButton) findViewById(R.id.button5);
        i.setVisibility(View.INVISIBLE);
        // The screen needs a stored employee: without one, nothing here is built and MyActivity is
        // started instead, so mHandler, the spinner and the list stay unset.
        if (employeDao.liste().getCount() > 0) {
            employe = employeDao.getE(1);
            init_handler();
            init_spinner();
            init_adapter();
            setFooter();
        } else {
            startActivity(new Intent(getBaseContext(), MyActivity.class));
        }
    }

    private void setFooter() {
        // employeDao is opened again here after init_user opened it; the employee's getMaj value
        // is shown in the footer.
        employeDao.open();
        Employe e = employeDao.getE(1);
        maj.setText(e.getMaj());
    }

    private void init_handler() {
        // Decodes the status code Sender puts in msg.obj. Codes 12, 13 and 14 only hide the
        // progress bar and show an error. Code 15 saves the message with no toast, while 10 and
        // any other non-null code save it with a success toast. Both saving branches clear the
        // form and rebuild the list so the new row appears. A null obj is treated as a connection
        // failure.
        mHandler = new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                if (msg.obj != null) {
                    Object state = msg.obj;
                    // equals compares the object against strings, so only String codes match; any
                    // other object type falls through to the final branch.
                    if (state.equals("12")) {
                        showProgress(false);
                        Toast.makeText(getApplicationContext(), "Le service est inaccessible pour le moment,veuillez reéssayer plus tard", Toast.LENGTH_SHORT).show();
                    } else if (state.equals("13")) {/*MACHINE EST NULL*/
                        showProgress(false);
                        Toast.makeText(getApplicationContext(), "Le message n'a pas été envoyé, Veuillez vérifier le champ machine de votre configuration", Toast.LENGTH_SHORT).show();

                    } else if (state.equals("14")) {/*PARAMETRES RESEAUX INCORRECT*/
                        showProgress(false);
                        Toast.makeText(getApplicationContext(), "Le message n'a pas été envoyé, Veuillez vérifier votre connexion", Toast.LENGTH_SHORT).show();

                    } else if (state.equals("15")) {
                        showProgress(false);
                        // message is null only before any send attempt in this activity instance.
                        if (message != null) {
                            messageDao = new MessageDao(getApplicationContext());
                            messageDao.open();
                            messageDao.ajoutMes(message);
                            messageDao.close();
                        }
                        clear();
                        init_adapter();
                    } else {/*"10" (MESSAGE SEND SUCCESS) and any other state*/
                        showProgress(false);
                        if (message != null) {
                            messageDao = new MessageDao(getApplicationContext());
                            messageDao.open();
                            messageDao.ajoutMes(message);
                            messageDao.close();
                            Toast.makeText(getApplicationContext(), "Message Envoyé avec succès", Toast.LENGTH_SHORT).show();
                        }
                        clear();
                        init_adapter();
                    }
                } else {
                    showProgress(false);
                    Toast.makeText(getApplicationContext(), "Le message n'a pas été envoyé, Veuillez vérifier votre connexion", Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * Empties both text fields; the recipient spinner keeps its selection.
     */
    private void clear() {
        et_note.setText("");
        et_sujet.setText("");
    }

    /**
     * Fills the recipient spinner with every stored client and then appends a synthetic Client
     * carrying only CONTACT_NOM and ADMINISTRATIF, which attemp_send recognises. ArrayAdapter
     * shows each Client through its toString.
     */
    private void init_spinner() {
        clientDao = new ClientDao(getApplicationContext());
        clientDao.open();
        List<Client> liste = clientDao.getAllClients();
        Client c = new Client();
        c.setNom(CONTACT_NOM);
        c.setPrenom(ADMINISTRATIF);
        liste.add(c);
        ArrayAdapter<Client> dataAdapter = new ArrayAdapter<Client>(this, android.R.layout.simple_spinner_item, liste);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
        spin_clients.setAdapter(dataAdapter);
        clientDao.close();
    }

    private void init_adapter() {
        // Both calls read getAllMessages separately and rebuild the lists from it. Group i and
        // child i match only while both reads return messages in the same order.
        setGroupParents();
        setChildData();
        // A new adapter is made on every rebuild because setGroupParents and setChildData replace
        // the lists rather than changing them in place.
        adapter = new MessageExpAdapter(parentItems, childItems, idItems, idItemsLus, idGDItems, getApplicationContext());
        adapter.setInflater((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE), this);
        exp_list_view.setAdapter(adapter);
        exp_list_view.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            // Remembers the last expanded group so that expanding another collapses it, keeping at
            // most one open; -1 means none yet.
            int previousItem = -1;

            @Override
            public void onGroupExpand(int i) {
                if (i != previousItem)
                    exp_list_view.collapseGroup(previousItem);
                previousItem = i;
                // Passes the database id of the expanded message, found through the parallel
                // idItems list, to messageDao.update; messageDao is the instance setChildData last
                // opened.
                messageDao.update(idItems.get(i));

            }
        });
    }

    /**
     * Builds one child entry per stored message: a two-item list with the prefixed subject and
     * body, so every group has exactly two children.
     */
    private void setChildData() {

        // Creation de la liste contenant les valeurs
        childItems = new ArrayList<Object>();
        messageDao = new MessageDao(getApplicationContext());
        messageDao.open();
        ArrayList<String> child;
        List<Message> liste = messageDao.getAllMessages();
        for (int i = 0; i < liste.size(); ++i) {
            Message x = liste.get(i);
            child = new ArrayList<String>();
            child.add("Objet: " + x.getObjet());
            child.add("Message: " + x.getMessage());
            childItems.add(child);
        }

    }

    /**
     * Builds the group headers and the three id lists in one pass over getAllMessages. Messages
     * whose type is not SEND are labelled as received from getDe. SEND messages are labelled with
     * the administrative contact when the recipient contains a slash. Otherwise the label uses
     * clientDao.getE of the recipient parsed as an integer, so such recipients must be numeric.
     */
    private void setGroupParents() {
        parentItems = new ArrayList<String>();
        idItems = new ArrayList<Integer>();
        idItemsLus = new ArrayList<Integer>();
        idGDItems = new ArrayList<Integer>();
        messageDao = new MessageDao(getApplicationContext());
        messageDao.open();
        clientDao = new ClientDao(getApplicationContext());
        clientDao.open();
        List<Message> liste = messageDao.getAllMessages();
        // nomC holds the same labels as parentItems and is indexed by the running counter i.
        String[] nomC = new String[liste.size()];
        int i = 0;
        for (Message m : liste) {
            if (!m.getType().equals("SEND"))
                nomC[i] = "Reçu de :" + m.getDe() + " le " + m.getDatem();
            else {
                if (m.getA().contains("/"))
                    nomC[i] = "Envoyé à :" + CONTACT_NOM + " " + ADMINISTRATIF + " le " + m.getDatem();
                else
                    nomC[i] = "Envoyé à :" + clientDao.getE(Integer.parseInt(m.getA())) + " le " + m.getDatem();
            }
            parentItems.add(nomC[i]);
            idItems.add(m.getId());
            idItemsLus.add(m.getStatut());
            idGDItems.add(m.getIdGD());
            i += 1;
        }
    }


    /**
     * On API 13 and above, fades the send button out and the progress bar in, or the reverse, over
     * the platform's short animation time. Visibility is set before the fade and again when it
     * ends. Older versions switch visibility without animation.
     */
    private void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            btn_send_note.setVisibility(show ? View.GONE : View.VISIBLE);
            btn_send_note.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    btn_send_note.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            progres.setVisibility(show ? View.VISIBLE : View.GONE);
            progres.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progres.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            progres.setVisibility(show ? View.VISIBLE : View.GONE);
            btn_send_note.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The lists are reset before init_user so the rebuild starts empty; onResume also runs
        // after onCreate, so on first start the whole setup runs twice.
        parentItems = new ArrayList<String>();
        childItems = new ArrayList<Object>();
        idItems = new ArrayList<Integer>();
        idItemsLus = new ArrayList<Integer>();
        idGDItems = new ArrayList<Integer>();
        init_user();
    }
}
