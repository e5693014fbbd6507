/*
 * Stand-in for the Google Play services map, whose drawing no registry here serves.
 * Only what the app's map screens call is written.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** Where the camera goes: a target (may be null) and a zoom level. Built by CameraUpdateFactory. */
public final class CameraUpdate {

    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
