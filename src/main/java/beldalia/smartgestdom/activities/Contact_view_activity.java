/*
 * Shows one client's card: name, email, phone and GPS address, with each row hidden when its value
 * is missing. onCreate reads the client id from the "idContact" string extra, binds the views in
 * init, fills them from ClientDao in afficherInfo and then applies the employee's permission flags
 * in refresh; each step uses views or listeners set up by the one before. Tapping a row's icon
 * opens the map screen, the dialer or an email chooser.
 */
package beldalia.smartgestdom.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import beldalia.smartgestdom.R;
import beldalia.smartgestdom.dao.ClientDao;
import beldalia.smartgestdom.dao.EmployeDao;
import beldalia.smartgestdom.modeles.Client;
import beldalia.smartgestdom.modeles.Employe;

public class Contact_view_activity extends Activity {
    private TextView headerTxtC;
    private TextView adTxtC;
    private TextView telTxtC;
    private TextView mailTxtC;
    private ImageView imgBtnAC;
    private ImageView imgBtnTC;
    private ImageView imgBtnMC;
    private ClientDao contactDao;
    private Client c;
    private LinearLayout ll_mail;
    private LinearLayout ll_tel;
    private LinearLayout ll_map;
    private EmployeDao employeDao;
    private TextView maj;
    private ImageButton btnHome;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fichecontact);

        // Get Extra
        String idContact = getIntent().getStringExtra("idContact");
        Log.d("id", idContact);
        init();
        afficherInfo(idContact);
        refresh();
    }

    private void init() {
        headerTxtC = (TextView) findViewById(R.id.txtVc);
        headerTxtC.setTextSize(20);
        adTxtC = (TextView) findViewById(R.id.contactAdr);
        telTxtC = (TextView) findViewById(R.id.contactTel);
        mailTxtC = (TextView) findViewById(R.id.contactMail);


        imgBtnAC = (ImageView) findViewById(R.id.imBtnAdC);
        imgBtnTC = (ImageView) findViewById(R.id.imBtnTelC);
        imgBtnMC = (ImageView) findViewById(R.id.imBtnMailC);
        ImageButton btnConf = (ImageButton) findViewById(R.id.button5);
        btnConf.setVisibility(View.INVISIBLE);

        ll_map = (LinearLayout) findViewById(R.id.ll_map);
        ll_mail = (LinearLayout) findViewById(R.id.ll_mail);
        ll_tel = (LinearLayout) findViewById(R.id.ll_tel);
        maj = (TextView) findViewById(R.id.maj);
        btnHome = (ImageButton) findViewById(R.id.buttonhome);
    }

    public void afficherInfo(String idContact) {
        contactDao = new ClientDao(this);
        contactDao.open();
        // c is kept in a field because the map listener reads its coordinates, name and id at
        // click time.
        c = contactDao.getE(Integer.parseInt(idContact));
        Log.d("rechercheNP", c.getAdresse());
        // A hidden row gets no click listener, so its icon does nothing; INVISIBLE still keeps the
        // row's space in the layout.
        if (c.getEmail().isEmpty()) {
            Log.d("MAIL", "T6_MAIL");
            ll_mail.setVisibility(View.INVISIBLE);
        }else {
            Log.d("MAIL", c.getEmail());
            ll_mail.setVisibility(View.VISIBLE);
            imgBtnMC.setOnClickListener(imbtnMCL);
            mailTxtC.setText(c.getEmail());
        }
        if (c.getTel().isEmpty()) {
            Log.d("MAIL", "T6ETL");
            ll_tel.setVisibility(View.INVISIBLE);
        }else {
            Log.d("MAIL", c.getTel());
            ll_tel.setVisibility(View.VISIBLE);
            imgBtnTC.setOnClickListener(imbtnTCL);
            telTxtC.setText(c.getTel());
        }
        // Same zero-means-unset test as the map screen: the address line appears only when both
        // coordinates are non-zero.
        if ((c.getGps_lat() != 0) && ( c.getGps_long() != 0)) {
            Log.d("POSITION", c.getGps_lat() + " " + c.getGps_long());
            ll_map.setVisibility(View.VISIBLE);
            imgBtnAC.setOnClickListener(imbtnACL);
            adTxtC.setText("Adresse: " + c.getAdresse() + "\n Long: " + c.getGps_long() + " /Lat: " + c.getGps_lat() );
        }else {
            Log.d("POSITTION", "T6POS");
            ll_map.setVisibility(View.INVISIBLE);
        }
        headerTxtC.setText(c.toString());
    }

    /**
     * Field initialisers run when the activity object is built, before onCreate, so this listener
     * exists when afficherInfo attaches it. It passes lat, long, nomCli, adresse and idCli as
     * extras to Carte_activity.
     */
    private View.OnClickListener imbtnACL = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent inte = new Intent(getApplicationContext(), Carte_activity.class);
            inte.putExtra("lat", c.getGps_lat());
            inte.putExtra("long", c.getGps_long());
            inte.putExtra("nomCli", c.getNom() + " " + c.getPrenom());
            inte.putExtra("adresse", c.getAdresse());
            inte.putExtra("idCli", c.getId());
            startActivity(inte);
        }
    };
    private View.OnClickListener imbtnTCL = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // ACTION_DIAL opens the dialer with the number filled in and leaves placing the call
            // to the user, so no call permission is needed.
            Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + telTxtC.getText()));
            startActivity(callIntent);
        }
    };

    private View.OnClickListener imbtnMCL = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The message/rfc822 type narrows the chooser to apps that handle email; the subject
            // and body are fixed texts.
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("message/rfc822");
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTxtC.getText().toString()});
            i.putExtra(Intent.EXTRA_SUBJECT, "Subject");
            i.putExtra(Intent.EXTRA_TEXT   , "I'm email body.");
            startActivity(i);
        }
    };

    /**
     * Uses employee 1's flags: a value of 0 for the maps or call flag disables the matching icon,
     * after afficherInfo has attached the listeners. With no employee rows nothing is disabled and
     * maj keeps its layout text.
     */
    private void refresh() {
        employeDao = new EmployeDao( getApplicationContext());
        employeDao.open();
        Cursor liste = employeDao.liste();
        if(liste.getCount() > 0) {
            Employe e = employeDao.getE(1);
            maj.setText(e.getMaj());
            if(e.getSGD_CONTACT_gps_maps() == 0){
                imgBtnAC.setEnabled(false);
            }
            if(e.getSGD_CONTACT_tel_appeler() == 0){
                imgBtnTC.setEnabled(false);
            }
        }
        liste.close();
        btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
