/*
 * Stand-in for the Google Play services map, whose drawing no registry here serves.
 * Only what the app's map screens call is written.
 */
package com.google.android.gms.maps.model;

/** A marker colour; the stand-in only keeps the hue. */
public final class BitmapDescriptor {

    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
