/*
 * Shows a map of clients that have stored GPS coordinates and tracks the device's own position on
 * it. onCreate binds the views, starts location updates if fine location is already granted, and
 * asks for the map. onMyMapReady then adds one marker per located client plus a green marker for
 * the device, and once the tiles load it requests permissions and centres on the last known fix.
 * Later fixes reach onLocationChanged, which moves the green marker and updates the myPosition
 * value used by the my-position button. endGPS, called from the home button and from onDestroy,
 * unregisters the listener.
 */
package beldalia.smartgestdom.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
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
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import beldalia.smartgestdom.R;
import beldalia.smartgestdom.dao.AgendaDao;
import beldalia.smartgestdom.dao.ClientDao;
import beldalia.smartgestdom.dao.EmployeDao;
import beldalia.smartgestdom.modeles.Client;
import beldalia.smartgestdom.modeles.Employe;

public class Contact_carte_activity extends FragmentActivity implements OnMapReadyCallback, LocationListener {
    private static final String MYTAG = "MYTAG";
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult;
     * the two must stay equal for a grant to start location updates.
     */
    public static final int REQUEST_ID_ACCESS_COURSE_FINE_LOCATION = 100;

    private GoogleMap map;
    private List<Client> clients;
    private TextView maj;
    private LocationManager locationManager;
    /**
     * Last accepted device position: (0,0) from onCreate until onLocationChanged replaces it. The
     * green marker and the my-position button both read it.
     */
    private LatLng myPosition;
    private Location locationV;
    private TextView txt_distance;
    private ImageButton btn_pos_cli;
    private ImageButton btn_my_pos;
    private CameraUpdate cameraUpdate;
    /**
     * Green device marker; null until init_my_marker runs inside onMyMapReady, so fixes that
     * arrive earlier only update myPosition.
     */
    private Marker intervenant;
    private EmployeDao employeDao;
    private ImageButton btnConf;
    private ImageButton btnHome;
    private SupportMapFragment mapFragment;


    private ProgressDialog myProgress;
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_carte);
        // init runs before myPosition is assigned on the next line, so on a fresh instance it sees
        // null, hides the my-position button and shows the "locating" text.
        init();
        myPosition = new LatLng(0,0);
        // Without location permission, it is asked for once the map has loaded and
        // onRequestPermissionsResult starts the updates.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            setLocationManager();
        }

        // Show the Map Fragment created in the XML layout.
        myProgress = new ProgressDialog(Contact_carte_activity.this);
        myProgress.setTitle("Map Loading ...");
        myProgress.setMessage("Please wait...");
        myProgress.setCancelable(true);
        // The dialog stays up until the map's tiles finish loading, when the OnMapLoadedCallback
        // in onMyMapReady dismisses it; being cancelable, the user can close it sooner.
        myProgress.show();
        // Local MapFragment from the platform fragment manager, separate from the
        // SupportMapFragment field, which this method leaves unset. getMapAsync delivers the map
        // through the anonymous callback to onMyMapReady, not through this activity's own
        // onMapReady.
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.the_map);
        if (mapFragment != null) { mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                onMyMapReady(googleMap);
            }
        });} else { Toast.makeText(this, "Error - Map Fragment was null!!", Toast.LENGTH_SHORT).show(); }
    }

    /**
     * The map-ready callback runs after onCreate has returned, so the client markers are added
     * here.
     */
    private void onMyMapReady(GoogleMap googleMap) {
        map = googleMap;

        ClientDao clientDao = new ClientDao(getApplicationContext());
        clientDao.open();
        AgendaDao agendaDao = new AgendaDao(getApplicationContext());
        agendaDao.open();
        LatLng CLIENT = null;

        // Today's date as year-month-day, passed to getCountAgendaByCli so each snippet shows that
        // client's task count for today.
        String date = getDate();
        clients = new ArrayList<Client>();
        // The cursor only serves the emptiness check; getAllClients loads the list, and the cursor
        // is closed after the loop.
        Cursor liste = clientDao.liste();
        if(liste.getCount() > 0) {
            clients = clientDao.getAllClients();
            for (Client c1 : clients){
                // A zero latitude or longitude marks a client without a position, and such clients
                // get no marker.
                if((c1.getGps_lat() != 0.0) && (c1.getGps_long() != 0.0) ) {
                    CLIENT = new LatLng(c1.getGps_lat(), c1.getGps_long());
                    map.addMarker(new MarkerOptions().position(CLIENT)
                            .title(c1.getNom())
                            .snippet(c1.getAdresse() + "\n ( " + agendaDao.getCountAgendaByCli(date, String.valueOf(c1.getId())) + " taches )"));
                }
            }
            // CLIENT holds the last located client in list order, so the camera goes there; if no
            // client has coordinates it is null and setcamera does nothing.
            setcamera( CLIENT);
        }
        liste.close();
        // Added after the client markers, at myPosition, which is still (0,0) unless a fix has
        // already come in.
        init_my_marker();

        // Fires once the tiles are drawn, later than the map-ready callback; only then is the
        // dialog removed and the permission request shown, so the prompt comes after the map is
        // visible.
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                // Map loaded
                myProgress.dismiss();
                askPermissionsAndShowMyLocation();
            }
        });

        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // Display Zoom Controls
        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setZoomControlsEnabled(true);

        // Needs the location permission; onRequestPermissionsResult enables it once granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
        }

    }

    /**
     * Below Android M permissions are granted at install, so the check is skipped and the location
     * shown directly. Otherwise, if either permission is missing, both are requested and this
     * method returns; onRequestPermissionsResult carries on from there.
     */
    private void askPermissionsAndShowMyLocation()  {


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int accessCoarsePermission
                    = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
            int accessFinePermission
                    = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION);

            if (accessCoarsePermission != PackageManager.PERMISSION_GRANTED
                    || accessFinePermission != PackageManager.PERMISSION_GRANTED) {

                // The Permissions to ask user.
                String[] permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION};

                // Show a dialog asking the user to allow the above permissions.
                ActivityCompat.requestPermissions(this,
                        permissions, REQUEST_ID_ACCESS_COURSE_FINE_LOCATION);


                return;
            }
        }
        this.showMyLocation();
    }

    /**
     * Registers updates on the provider chosen by getEnabledLocationProvider, every 1000 ms or 1
     * m, and uses that provider's last known fix to move the camera and add a "My Location"
     * marker. A null provider or a null fix ends with only a toast or a log.
     */
    private void showMyLocation() {


        LocationManager locationManager = (LocationManager) this
                .getSystemService(Context.LOCATION_SERVICE);


        String locationProvider = this.getEnabledLocationProvider();
        if (locationProvider == null) {
            return;
        }



        // Millisecond

        final long MIN_TIME_BW_UPDATES = 1000;
        // Met
        final float MIN_DISTANCE_BW_UPDATES = 1;
        Location myLocation = null;
        // requestLocationUpdates and getLastKnownLocation throw SecurityException without the
        // permission; the toast, log and return keep the activity running.
        try {
            // This code need permission.
            locationManager.requestLocationUpdates(locationProvider, //
                    MIN_TIME_BW_UPDATES, //
                    MIN_DISTANCE_BW_UPDATES, this);
            myLocation = locationManager
                    .getLastKnownLocation(locationProvider);
        } catch (SecurityException e) {
            Toast.makeText(this, "Show My Location Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
            Log.e(MYTAG, "Show My Location Error:" + e.getMessage());
            e.printStackTrace();
            return;
        }


        if (myLocation != null) {
            LatLng latLng = new LatLng(myLocation.getLatitude(), //
                    myLocation.getLongitude());

            // Move the camera to latLng
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13));

            // This second animation, started at once, takes over from the zoom-13 one, so the
            // camera ends on the fix at zoom 15 with bearing 90 and tilt 40.
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(latLng)
                    .zoom(15)
                    .bearing(90)
                    .tilt(40)
                    .build();
            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

            // Add Marker to Map
            MarkerOptions option = new MarkerOptions();
            option.title("My Location");
            option.snippet("....");
            option.position(latLng);
            // Separate from the green intervenant marker; each call of this method adds another
            // "My Location" marker.
            Marker currentMarker = map.addMarker(option);
            currentMarker.showInfoWindow();
        }
        else {
            Toast.makeText(this, "Location not found!", Toast.LENGTH_LONG).show();
            Log.i(MYTAG, "Location not found");
        }
    }
    /**
     * Criteria is left at its defaults and enabledOnly is true, so getBestProvider returns an
     * enabled provider or null; the enabled test turns a null into the toast and a null return.
     */
    private String getEnabledLocationProvider() {

        LocationManager locationManager = (LocationManager) this
                .getSystemService(Context.LOCATION_SERVICE);

        // Create a criteria object to retrieve provider
        Criteria criteria = new Criteria();

        // Get the name of the best provider
        String bestProvider = locationManager.getBestProvider(criteria, true);
        // If no enabled provider is found
        boolean enabled = bestProvider != null && locationManager
                .isProviderEnabled(bestProvider);
        if (!enabled) {
            Toast.makeText(this, "No location provider enabled!",Toast.LENGTH_LONG).show();
            Log.i(MYTAG, "No location provider enabled!");
            return null;
        }
        return bestProvider;
    }

    /**
     * Same client markers as in onMyMapReady, but on a hybrid map with traffic, indoor and building
     * layers.
     */
    @SuppressLint("MissingPermission")
    protected void loadMap(GoogleMap googleMap) {
        map = googleMap;
        // With a null map only an error toast is shown, and the map field has already been
        // overwritten with that null.
        if (map != null) {
            // Map is ready
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            map.setTrafficEnabled(true);
            map.setIndoorEnabled(true);
            map.setBuildingsEnabled(true);
            map.getUiSettings().setZoomControlsEnabled(true);

            ClientDao clientDao = new ClientDao(getApplicationContext());
            clientDao.open();
            AgendaDao agendaDao = new AgendaDao(getApplicationContext());
            agendaDao.open();
            LatLng CLIENT = null;

            String date = getDate();
            clients = new ArrayList<Client>();
            Cursor liste = clientDao.liste();
            if(liste.getCount() > 0) {
                clients = clientDao.getAllClients();
                for (Client c1 : clients){
                    if((c1.getGps_lat() != 0.0) && (c1.getGps_long() != 0.0) ) {
                        CLIENT = new LatLng(c1.getGps_lat(), c1.getGps_long());
                        map.addMarker(new MarkerOptions().position(CLIENT)
                                .title(c1.getNom())
                                .snippet(c1.getAdresse() + "\n ( " + agendaDao.getCountAgendaByCli(date, String.valueOf(c1.getId())) + " taches )"));
                    }
                }
                setcamera( CLIENT);
            }
            liste.close();
            init_my_marker();

            Toast.makeText(this, "Map Fragment was loaded properly!",
                    Toast.LENGTH_SHORT).show();
        } else { Toast.makeText(this, "Error - Map was null!!", Toast.LENGTH_SHORT).show(); }
    }
    /**
     * Required by OnMapReadyCallback; applies the same hybrid, traffic, indoor and building
     * settings as loadMap and stores the map, but adds no markers.
     */
    @Override
    @SuppressLint("MissingPermission")
    public void onMapReady(GoogleMap googleMap) {

        googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        googleMap.setTrafficEnabled(true);
        googleMap.setIndoorEnabled(true);
        googleMap.setBuildingsEnabled(true);
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        map = googleMap;
    }

    /**
     * Kept in intervenant so onLocationChanged can move this one marker instead of adding a new
     * one per fix.
     */
    private void init_my_marker() {
        intervenant = map.addMarker(new MarkerOptions().position(myPosition).title("Ma position").snippet("Intervenant").icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
    }

    /**
     * Calendar.MONTH counts from 0, hence the +1; convert pads month and day to two digits, so
     * month index 2 and day 5 become "03" and "05".
     */
    private String getDate() {
        Calendar c = Calendar.getInstance();
        return String.valueOf(c.get(Calendar.YEAR)) +"-"+ convert(String.valueOf(c.get(Calendar.MONTH)+1))+"-"+convert(String.valueOf(c.get(Calendar.DAY_OF_MONTH)));
    }
    /**
     * Prefixes "0" only to one-character strings; longer input comes back unchanged.
     */
    private String convert(String h){
        String hs = String.valueOf(h);
        if (hs.length() == 1) {
            return "0"+hs;
        }
        return hs;
    }


    /**
     * Zoom 5 is a regional view that keeps scattered clients in sight. Nothing moves before the
     * map is ready or without a point (no client with a position).
     */
    private void setcamera(LatLng l_cli) {
        if (map == null || l_cli == null) return;
        cameraUpdate = CameraUpdateFactory.newLatLngZoom(l_cli, 5);
        map.animateCamera(cameraUpdate);
    }
    /**
     * Also reads employee 1 when the employee table has rows and shows its update value in maj;
     * the cursor is used only for its count.
     */
    private void init() {

        btn_my_pos = (ImageButton) findViewById(R.id.btn_my_position);
        btn_pos_cli = (ImageButton) findViewById(R.id.btn_cli_position);
        btn_pos_cli.setVisibility(View.INVISIBLE);
        btnHome = (ImageButton) findViewById(R.id.buttonhome);
        txt_distance = (TextView) findViewById(R.id.txt_distance);
        btnConf = (ImageButton) findViewById(R.id.button5);
        btnConf.setVisibility(View.INVISIBLE);
        if(myPosition == null) {
            btn_my_pos.setVisibility(View.INVISIBLE);
            txt_distance.setText("Localisation de votre position...");
        } else {
            btn_my_pos.setVisibility(View.VISIBLE);
        }
        btn_my_pos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads myPosition at click time, so the camera goes to the newest fix, or to
                // (0,0) before any fix.
                setcamera(myPosition);
            }
        });
        btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // endGPS before finish stops updates at once; onDestroy then calls endGPS again,
                // where the null locationManager is caught.
                endGPS();
                finish();
            }
        });
        employeDao = new EmployeDao(getApplicationContext());
        employeDao.open();
        maj = (TextView) findViewById(R.id.maj);
        Cursor liste = employeDao.liste();
        if(liste.getCount() > 0) {
            Employe e = employeDao.getE(1);
            maj.setText(e.getMaj());
        }
        liste.close();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fixes with a zero latitude or longitude are logged and ignored, matching the zero test
        // used for clients.
        if(location.getLatitude() != 0 && location.getLongitude() != 0) {
            locationV = new Location(location);
            if(locationV != null) {
                btn_my_pos.setVisibility(View.VISIBLE);
                txt_distance.setText("");
                // Showing the button and clearing the text here undoes init's "locating" state on
                // the first accepted fix.
                myPosition = new LatLng(locationV.getLatitude(),locationV.getLongitude());
            }
            Log.d("ONLOC_CHANGE", location.getLongitude() + " " + location.getLatitude());
            if(!myPosition.equals(new LatLng(0.0,0.0))) {
                if(intervenant != null) {
                    intervenant.setPosition(myPosition);
                }
            }
        }else Log.d("ONLOC_CHANGE", "Position null");

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }
    /**
     * The first condition reduces to GPS being disabled: then the network provider is used if
     * enabled, else the user is told to turn on GPS or mobile data and the activity closes. With
     * GPS enabled, only GPS is used. Updates come every 2000 ms or 10 m, and locationV takes the
     * provider's last known fix.
     */
    private void setLocationManager() {
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (!isGPSEnabled && !(isGPSEnabled && isNetworkEnabled)) {
            if (isNetworkEnabled) {
                Log.d("locationManager", "network");
                locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 2000, 10, this);
                locationV = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            }else {
                Toast.makeText(getApplicationContext(), "Veuillez activer votre GPS ou donnée mobile", Toast.LENGTH_LONG).show();
                finish();
            }
        }else {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 10, this);
            locationV = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Log.d("locationManager", "gps");
        }

    }
    @Override
    public void onProviderEnabled(String provider) {

    }
    @Override
    public void onProviderDisabled(String provider) {
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both were asked for; a refusal leaves the map without the device's position.
        if (requestCode == REQUEST_ID_ACCESS_COURSE_FINE_LOCATION && grantResults.length == 2
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            // Starts updates, enables the device location layer and centres on the fix; map is
            // already set, because the permission request is made from the map-loaded callback
            // inside onMyMapReady.
            setLocationManager();
            map.setMyLocationEnabled(true);
            showMyLocation();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        endGPS();
    }
    /**
     * locationManager is null when fine location was not granted at onCreate and no grant
     * followed, or after an earlier call; the resulting exception is caught and printed.
     */
    public void endGPS() {
        try {
            locationManager.removeUpdates(this);
            locationManager = null;
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
