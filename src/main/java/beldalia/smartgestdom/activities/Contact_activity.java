/*
 * Lists the clients in an expandable list: each group is a "name first-name" line and its children
 * are that client's details. Groups and children are filled into two parallel lists by separate
 * ClientDao queries and paired by position. Typing or submitting in the search view rebuilds both
 * lists and a new adapter from the filtered query, and losing focus rebuilds them from the full
 * client list. The footer shows the employee update value and hides the map-view button when the
 * employee's map setting is 0.
 */
package beldalia.smartgestdom.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import beldalia.smartgestdom.R;
import beldalia.smartgestdom.adapters.AdapterExpContact;
import beldalia.smartgestdom.dao.ClientDao;
import beldalia.smartgestdom.dao.EmployeDao;
import beldalia.smartgestdom.modeles.Client;
import beldalia.smartgestdom.modeles.Employe;

public class Contact_activity extends Activity implements ExpandableListView.OnChildClickListener {

    private ImageButton btnHome,btn_mapv,btnConf;
    private SearchView champCherch;


    EmployeDao employeDao;
    ClientDao clientDao;
    TextView maj;


    private AdapterExpContact adapter;
    ExpandableListAdapter expandableListAdapter;


    private SearchView search;
    private Activity activity;

    ExpandableListView expandableListView ;

    /**
     * Home button simply closes this screen.
     */
    private View.OnClickListener btnHCL = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };


    /**
     * Opens the map view of the contacts; the button is hidden by init_footer when the employee's
     * map setting is 0.
     */
    private View.OnClickListener btn_mapv_CL = new View.OnClickListener() {
        public void onClick(View v) {
            Intent i = new Intent(getApplicationContext(), Contact_carte_activity.class);
            startActivity(i);
        }
    };

    private View.OnClickListener champCherchCL = new View.OnClickListener() {
        public void onClick(View v) {
        }
    };


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = this;
        init_views();


    }


    private void init_views() {



        setContentView(R.layout.contact);

        btnHome = (ImageButton) findViewById(R.id.buttonhome);
        btn_mapv = (ImageButton) findViewById(R.id.btn_mapview);

        btnHome.setOnClickListener(btnHCL);
        btn_mapv.setOnClickListener(btn_mapv_CL);


        // Must run after btn_mapv is looked up, because init_footer may hide that button.
        init_footer();

        expandableListView = (ExpandableListView) findViewById(R.id.expandableListView);
        expandableListView.setDividerHeight(2);
        expandableListView.setGroupIndicator(null);
        expandableListView.setClickable(true);

        // Both lists start empty from their field initialisers, so these calls fill them once with
        // every client.
        setGroupParents();
        setChildData();
        Log.d("CONTACT",String.valueOf(parentItems.size()));
        adapter = new AdapterExpContact(parentItems, childItems,this.getApplicationContext());
        adapter.setInflater((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE), Contact_activity.this);
        expandableListView.setAdapter( adapter );

        expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            // Keeps only one group open: expanding group 3 while group 1 is open collapses group
            // 1. The first expansion passes -1 to collapseGroup.
            int previousItem = -1;

            @Override
            public void onGroupExpand(int groupPosition) {
                if(groupPosition != previousItem )
                    expandableListView.collapseGroup(previousItem );
                previousItem = groupPosition;
            }
        });

        this.search = (SearchView) findViewById(R.id.searchView);
        this.search.setQueryHint("SearchView");
        this.search.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // Losing focus discards any filter: both lists are recreated empty before
                // refilling, because the set methods append rather than replace.
                if (!hasFocus) {

                    childItems = new ArrayList<Object>();
                    parentItems = new ArrayList<String>();


                    setGroupParents();
                    setChildData();

                    adapter = new AdapterExpContact(parentItems, childItems,getApplicationContext());
                    adapter.setInflater(
                            (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE),
                            activity
                    );

                    expandableListView.setAdapter(adapter);
                }
            }
        });

        this.search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                reinit_exp(query);

                // Returning false leaves the search view's default handling in place; the list is
                // already rebuilt for each change, so submitting rebuilds it again with the same
                // text.
                return false;

            }

            @Override
            public boolean onQueryTextChange(String query) {
                reinit_exp(query);
                return false;
            }
        });



        expandableListView.setOnChildClickListener(this);

    }

    /**
     * Rebuilds both lists from a query filtered by the search text and swaps in a new adapter,
     * since the adapter is built from the lists passed to its constructor.
     */
    private void reinit_exp(String query) {


        parentItems = new ArrayList<String>();
        childItems = new ArrayList<Object>();

        adapter=null;


        setGroupParents(query);
        setChildData(query);

        adapter = new AdapterExpContact(parentItems, childItems,getApplicationContext());
        adapter.setInflater(
                (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE),
                activity
        );

        expandableListView.setAdapter(adapter);
    }


    /**
     * Parallel lists: group i in parentItems and child list i in childItems describe the same
     * client.
     */
    private ArrayList<Object> childItems = new ArrayList<Object>();
    private ArrayList<String> parentItems = new ArrayList<String>();

    private View.OnClickListener configListener = new View.OnClickListener() {
        // destiné à l'appel des paramètres
        public void onClick(View v) {
            Intent n = new Intent(getBaseContext(), MyActivity.class);
            startActivity(n);
        }
    };


    private void init_footer() {


        // Initialisation des objets relative aux données ( convention )
        employeDao = new EmployeDao(this.getApplicationContext());
        employeDao.open();

        // mise a jour des views liées au footer
        maj = (TextView) findViewById(R.id.maj);

        // bouton de configuration
        btnConf = (ImageButton) this.findViewById(R.id.button5);
        btnConf.setOnClickListener(configListener); // register a listener on config button


        Cursor liste = employeDao.liste();
        if (liste.getCount()>0){
            Employe e = employeDao.getE(1);
            maj.setText(e.getMaj());
            // A map setting of 0 on employee 1 hides the map-view button; any other value leaves
            // it visible.
            if (e.getSGD_CONTACT_gps_maps() == 0){
                btn_mapv.setVisibility(View.INVISIBLE);
            }
        }
        liste.close();
    }

    /**
     * Appends one "name first-name" entry per client matching the query, in the order returned by
     * getAllClients(query).
     */
    private void setGroupParents(String query) {

        clientDao = new ClientDao(this);
        clientDao.open();
        List<Client> contacts = clientDao.getAllClients(query);

        // nomC only holds each label before it is added; the list is the result.
        String nomC[] = new String[contacts.size()];

        int i=0;


        for (Client contact : contacts) {
            nomC[i] = contact.getNom() +" "+contact.getPrenom();
            parentItems.add(nomC[i]);
            i++;
        }

        // Each call opens and closes its own DAO connection; clientDao keeps the last instance.
        clientDao.close();


    }


    public void setGroupParents() {
        clientDao = new ClientDao(this);
        clientDao.open();
        List<Client> contacts = clientDao.getAllClients();

        String nomC[] = new String[contacts.size()];

        int i=0;


        for (Client contact : contacts) {
            nomC[i] = contact.getNom() +" "+contact.getPrenom();
            parentItems.add(nomC[i]);
            i++;
        }

        clientDao.close();
    }

    /**
     * Appends six strings per client in the same order as setGroupParents(), so positions match;
     * here the address and NFC lines carry "Adresse :" and "NFC : " prefixes.
     */
    public void setChildData() {

        clientDao = new ClientDao(this);
        clientDao.open();
        List<Client> contacts = clientDao.getAllClients();


        for (Client contact : contacts) {

            ArrayList<String> child = new ArrayList<String>();

            child.add(contact.getNom());
            child.add(contact.getPrenom());
            child.add("Adresse :"+contact.getAdresse());
            child.add(contact.getTel());
            child.add(contact.getEmail());
            child.add("NFC : "+formatNFC(contact.getId_nfc()));


            childItems.add(child);
        }

    }

    /**
     * Replaces each "=#=" separator with a colon, so "04=#=A1=#=B2" becomes "04:A1:B2", and also
     * prints the result to standard output.
     */
    public String formatNFC(String nfc_string){

        String resultat = nfc_string.replaceAll("=#=", ":");
        System.out.print(resultat);
        return resultat;
    }

    /**
     * Filtered counterpart of setChildData(): same six entries per client, but the address and NFC
     * values are added without their label prefixes.
     */
    public void setChildData(String query) {


        clientDao = new ClientDao(this);
        clientDao.open();
        List<Client> contacts = clientDao.getAllClients(query);




        for (Client contact : contacts) {

            ArrayList<String> child = new ArrayList<String>();

            child.add(contact.getNom());
            child.add(contact.getPrenom());
            child.add(contact.getAdresse());
            child.add(contact.getTel());
            child.add(contact.getEmail());
            child.add(formatNFC(contact.getId_nfc()));

            childItems.add(child);
        }

    }
    @Override
    protected void onPostResume() {
        super.onPostResume();
    }
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        return false;
    }

}
