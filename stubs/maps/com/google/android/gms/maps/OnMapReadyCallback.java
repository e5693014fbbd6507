/*
 * Stand-in for the Google Play services map, whose drawing no registry here serves.
 * Only what the app's map screens call is written.
 */
package com.google.android.gms.maps;

/** Receives the map once the fragment showing it is ready. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
