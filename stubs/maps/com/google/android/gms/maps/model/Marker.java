/*
 * Stand-in for the Google Play services map, whose drawing no registry here serves.
 * Only what the app's map screens call is written.
 */
package com.google.android.gms.maps.model;

/** A marker on the stand-in map; moving it asks the map to show the change. */
public final class Marker {

    private LatLng position;
    private final String title;
    private final String snippet;
    private final Runnable onChange;

    /** Made by GoogleMap.addMarker; onChange re-renders the map's view. */
    public Marker(MarkerOptions options, Runnable onChange) {
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.onChange = onChange;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        onChange.run();
    }

    /** Title and snippet are always listed by the stand-in, so there is nothing more to show. */
    public void showInfoWindow() {
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }
}
