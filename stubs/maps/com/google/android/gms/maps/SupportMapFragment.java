/*
 * Stand-in for the Google Play services map, whose drawing no registry here serves.
 * Exists only as a type; the layout's map is a framework MapFragment.
 */
package com.google.android.gms.maps;

public class SupportMapFragment extends android.support.v4.app.Fragment {
}
