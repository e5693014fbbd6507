/*
 * Stand-in for the Google Play services map, whose drawing no registry here serves.
 * Only what the app's map screens call is written. Instead of tiles, the map keeps what it was
 * given (markers, camera) and asks its MapFragment to show that as text after each change.
 */
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    /** Called with no argument once the stand-in has finished loading, which is at once. */
    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private final Runnable redraw;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private int mapType = MAP_TYPE_NORMAL;
    private boolean cameraSet;
    private LatLng cameraTarget;
    private float cameraZoom;

    /** redraw is run after every change that alters what the screen shows. */
    GoogleMap(Runnable redraw) {
        this.redraw = redraw;
    }

    public void setMapType(int type) {
        this.mapType = type;
        redraw.run();
    }

    public void setTrafficEnabled(boolean enabled) {
    }

    public void setIndoorEnabled(boolean enabled) {
    }

    public void setBuildingsEnabled(boolean enabled) {
    }

    /** Set by MapFragment when its view is made; used for the permission check below. */
    Context context;

    /** Nothing is located by the stand-in, but like the real map it needs a location permission. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Like the real map, refuses a marker without a position. */
    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, redraw);
        if (marker.getPosition() == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        markers.add(marker);
        redraw.run();
        return marker;
    }

    /** Moves at once; there is no animation. */
    public void animateCamera(CameraUpdate update) {
        cameraSet = true;
        cameraTarget = update.target;
        cameraZoom = update.zoom;
        redraw.run();
    }

    /** The stand-in has nothing to load, so the callback runs right away. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        if (callback != null) {
            callback.onMapLoaded();
        }
    }

    /** What a drawn map would show: type, camera, then one line per marker. */
    String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("Carte (").append(mapType == MAP_TYPE_HYBRID ? "hybride" : "normale").append(")\n");
        sb.append("Caméra : ");
        if (!cameraSet) {
            sb.append("non positionnée");
        } else {
            sb.append(where(cameraTarget)).append(" — zoom ")
                    .append(String.format(Locale.ROOT, "%.0f", cameraZoom));
        }
        for (Marker m : markers) {
            sb.append("\n• ").append(oneLine(m.getTitle()))
                    .append(" — ").append(oneLine(m.getSnippet()))
                    .append(" — ").append(where(m.getPosition()));
        }
        return sb.toString();
    }

    private static String where(LatLng p) {
        if (p == null) {
            return "position inconnue";
        }
        return String.format(Locale.ROOT, "%.6f, %.6f", p.latitude, p.longitude);
    }

    private static String oneLine(String s) {
        return s == null ? "" : s.replaceAll("\\s+", " ").trim();
    }
}
