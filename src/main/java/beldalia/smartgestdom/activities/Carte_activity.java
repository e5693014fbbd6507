/*
 * Shows a client's position and the user's live position on a hybrid map, with the distance
 * between them in kilometres. onCreate reads the client's point, name, id and address from the
 * intent extras, starts location updates if the permission is held, and asks for the map
 * asynchronously. onMapReady then places both markers. Each fix delivered to onLocationChanged
 * moves the user's marker and refreshes the distance text. endGPS stops the updates, both from the
 * home button and from onDestroy. The footer shows an update value from the employee table and
 * opens the settings screen.
 */
package beldalia.smartgestdom.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Calendar;

import beldalia.smartgestdom.R;
import beldalia.smartgestdom.dao.AgendaDao;
import beldalia.smartgestdom.dao.EmployeDao;

/**
 * Shows the client and the user on a map with the live distance between them. Location updates
 * start in onCreate, or once the location permission is granted, and stop through the home button
 * or onDestroy.
 */
public class Carte_activity extends Activity implements OnMapReadyCallback, LocationListener {

    /**
     * Request code that lets onRequestPermissionsResult recognise the answer to this activity's
     * own location request.
     */
    private static final int ACCESS_FINE_LOCATION_PERMISSION_CODE = 101;

    /**
     * Set only in onCreate, and only when both extras are non-zero; otherwise it stays null, which
     * onMapReady, setcamera and onLocationChanged each check before using it.
     */
    private LatLng CLIENT ;
    /**
     * Still null while init runs, then (0,0) until the first accepted fix replaces it.
     */
    private LatLng myPosition;
    /**
     * Copy of the latest accepted fix; calcule_distance measures from it to the client.
     */
    private Location locationV;

    private GoogleMap map;
    private Marker intervenant;
    private ImageButton btn_my_pos,btn_pos_cli;
    private ImageButton btnHome,btnConf;
    private TextView txt_distance;

    private EmployeDao employeDao;
    private TextView maj;

    private LocationManager locationManager;

    /**
     * Metres, as returned by Location.distanceTo; divided by 1000 only when displayed.
     */
    private float distance;
    private CameraUpdate cameraUpdate;

    private int idCli;
    private String adresseCli = "";
    private String nomCli = "";


    private View.OnClickListener configListener = new View.OnClickListener() {
        // destiné à l'appel des paramètres
        public void onClick(View v) {
            Intent n = new Intent(getBaseContext(), MyActivity.class);
            startActivity(n);
        }
    };


    /**
     * This is the only place map is assigned. It runs asynchronously after getMapAsync, once
     * onCreate has returned, so the markers are added here.
     */
    public void onMapReady(GoogleMap googleMap) {

        googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        googleMap.setTrafficEnabled(true);
        googleMap.setIndoorEnabled(true);
        googleMap.setBuildingsEnabled(true);
        googleMap.getUiSettings().setZoomControlsEnabled(true);

        this.map = googleMap;

        // Opened only to count the client's tasks for today in the marker snippet.
        AgendaDao agendaDao = new AgendaDao(getApplicationContext());
        agendaDao.open();

        //Marker client, only when the client has a point
        if (CLIENT != null) {
            map.addMarker(new MarkerOptions().position(CLIENT)
                    .title(nomCli)
                    .snippet(adresseCli + "\n ( " + agendaDao.getCountAgendaByCli(getDate(), String.valueOf(idCli)) + " taches )")
            );

            setcamera(CLIENT);
        }

        //Marker user

        intervenant = map.addMarker(new MarkerOptions().position(myPosition)
                .title("Ma position")
                .snippet("Intervenant")
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))
        );

    }

    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.layout_carte);

        // init runs before myPosition is assigned, so it sees null: the my-position button starts
        // hidden and the distance text shows the locating message until a fix arrives.
        init();

        myPosition = new LatLng(0.0,0.0);
        // Without the location permission it is asked for first; onRequestPermissionsResult then
        // starts the updates.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            setLocationManager();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, ACCESS_FINE_LOCATION_PERMISSION_CODE);
        }

        Bundle b = getIntent().getExtras();

        // Both coordinates must be non-zero, so a point with either coordinate exactly 0.0 is
        // treated as no client position and CLIENT stays null.
        if (b.getDouble("lat") != 0.0 && b.getDouble("long") != 0.0) {
            Double lat = b.getDouble("lat");
            Double lg = b.getDouble("long");
            Log.d("CARTE",lat+" "+lg);
            this.CLIENT = new LatLng(lat, lg);

        }

        // Empty name or address extras, or an idCli of 0, leave the field defaults ("" and 0) in
        // place.
        if (!b.getString("nomCli").equals("")) {
            this.nomCli = b.getString("nomCli");
        }
        if (b.getInt("idCli") != 0) {
            this.idCli = b.getInt("idCli");
        }
        if (!b.getString("adresse").equals("")) {
            this.adresseCli = b.getString("adresse");
        }



        MapFragment mapFragment = (MapFragment)getFragmentManager().findFragmentById(R.id.the_map);
        // Returns at once and calls onMapReady later, so the extras above are already parsed when
        // the markers are built.
        mapFragment.getMapAsync(this);




    }

    /**
     * Every recentre uses zoom level 15. Nothing moves before the map is ready or without a point
     * (a client with no position).
     */
    private void setcamera(LatLng l) {
        if (map == null || l == null) return;
        cameraUpdate = CameraUpdateFactory.newLatLngZoom(l, 15);
        this.map.animateCamera(cameraUpdate);
    }


    /**
     * Builds a year-month-day string, with month and day padded to two digits, which is passed to
     * the agenda task count.
     */
    private String getDate() {
        Calendar c = Calendar.getInstance();
        String annee = String.valueOf(c.get(Calendar.YEAR));
        // Calendar.MONTH counts from 0, so the +1 turns index 2 into "3", and convert then makes
        // it "03".
        String mois = convert(String.valueOf(c.get(Calendar.MONTH) + 1));
        String jour = convert(String.valueOf(c.get(Calendar.DATE)));
        return annee+"-"+mois+"-"+jour;
    }


    /**
     * Left-pads one-character strings with a zero: "7" becomes "07", while "12" is returned
     * unchanged.
     */
    private String convert(String h) {
        String hs = String.valueOf(h);
        if (hs.length() == 1) {
            hs = "0" + hs;
        }
        return hs;
    }


    private void init() {
        // Initialisation des boutons et des listener
        btn_my_pos = (ImageButton) findViewById(R.id.btn_my_position);
        btn_pos_cli = (ImageButton) findViewById(R.id.btn_cli_position);


        btnHome = (ImageButton) findViewById(R.id.buttonhome);


        txt_distance = (TextView) findViewById(R.id.txt_distance);



        // Always takes the first branch when called from onCreate, because myPosition is assigned
        // only after init returns.
        if (myPosition == null) {
            btn_my_pos.setVisibility(View.INVISIBLE);
            txt_distance.setText("Localisation de votre position...");
        } else {
            btn_my_pos.setVisibility(View.VISIBLE);
        }



        btn_my_pos.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Does nothing until the map is ready; before any fix it centres on (0,0).
                setcamera(myPosition);

            }
        });

        btn_pos_cli.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Does nothing when no client point was given.
                setcamera(CLIENT);

            }
        });


        btnHome.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops updates before leaving; onDestroy calls endGPS again afterwards.
                endGPS();
                finish();
            }
        });

        init_footer();

    }

    private void init_footer() {



        // Initialisation des objets relative aux données ( convention )
        employeDao = new EmployeDao(this.getApplicationContext());
        employeDao.open();

        // mise a jour des views liées au footer
        maj = (TextView) findViewById(R.id.maj);

        // bouton de configuration
        btnConf = (ImageButton) this.findViewById(R.id.button5);
        btnConf.setOnClickListener(configListener); // register a listener on config button


        // The update text comes from the employee with id 1, and only when the employee list has
        // at least one row; the cursor serves only to check that and is closed right after.
        Cursor liste = employeDao.liste();
        if (liste.getCount()>0){
            maj.setText(employeDao.getE(1).getMaj());
        }
        liste.close();
    }


    @Override
    public void onLocationChanged(Location location) {

        // A fix with either coordinate exactly 0.0 is logged and ignored, so the marker, button
        // and distance keep their previous state.
        if (location.getLatitude() == 0.0 || location.getLongitude() == 0.0) {
            Log.d("ONLOC_CHANGE", "Position null");
        } else {

            // Copied so later changes to the listener's Location object do not affect the stored
            // fix.
            this.locationV = new Location(location);

            if (locationV != null) {
                // distanceTo returns metres. Without a client point there is no distance.
                if (CLIENT != null) distance = calcule_distance();

                btn_my_pos.setVisibility(View.VISIBLE);
                myPosition = new LatLng(locationV.getLatitude(), locationV.getLongitude());
            }

            // intervenant stays null until onMapReady, so fixes that arrive earlier only update
            // myPosition, and the marker is created there later.
            if (!myPosition.equals(new LatLng(0, 0)) && this.intervenant != null) {

                this.intervenant.setPosition(myPosition);

            }


            if (CLIENT != null) {
                // Metres to kilometres with four decimals: 1234.5 m shows as 1.2345 km, with the
                // decimal separator taken from the default locale.
                String texte = "Distance par rapport au client: " + String.format("%.4f",(distance / 1000)) + " km";
                txt_distance.setText(texte);
            }

        }
    }

    /*
    * Calcule la distance entre l'intervenant et le client
    * */


    private float calcule_distance() {
        // The provider string is only a label; the Location serves just to carry the client's
        // coordinates into distanceTo.
        Location newlocation = new Location("NewLocation");
        newlocation.setLatitude(CLIENT.latitude);
        newlocation.setLongitude(CLIENT.longitude);

        return locationV.distanceTo(newlocation);

    }


    private void setLocationManager() {

        this.locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // getting GPS status
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // getting network status
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);




        // In effect, when GPS is off the network provider is used if it is enabled; when neither
        // is enabled the activity closes. When GPS is on, GPS is always used.
        if (!isGPSEnabled && !(isGPSEnabled && isNetworkEnabled) ) {

            if (isNetworkEnabled) {

                // Updates at most every 2000 ms and only after a move of at least 10 m.
                this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 10, this);
                // The last known fix may be null; even when present it only fills locationV, and
                // the marker and distance change only when onLocationChanged runs.
                this.locationV = this.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            } else {

                Toast.makeText(getApplicationContext(), "Veuillez activer votre GPS ou donnée mobile",  Toast.LENGTH_LONG).show();
                // Leaves the map without location updates; the toast tells the user to turn on GPS
                // or mobile data.
                finish();
            }

        }else {

            this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 10, this);
            this.locationV = this.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        }
    }


    public void endGPS() {

        try {
            // Clearing the manager makes a second call fail with a null reference; that exception,
            // or one raised when updates never started, is caught and printed below.
            this.locationManager.removeUpdates(this);
            this.locationManager = null;
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A refusal leaves the map without the user's position.
        if (requestCode == ACCESS_FINE_LOCATION_PERMISSION_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Starts the same update path that onCreate uses when the permission is already held.
            setLocationManager();
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Stops location updates so the activity is no longer registered as a listener after it is
        // destroyed.
        endGPS();

    }


    /**
     * Required by LocationListener; provider and status changes are not handled.
     */
    @Override
    public void onProviderDisabled(String arg0) {
    }

    @Override
    public void onProviderEnabled(String arg0) {
    }

    @Override
    public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
    }




}
