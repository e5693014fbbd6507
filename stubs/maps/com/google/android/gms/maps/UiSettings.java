/*
 * Stand-in for the Google Play services map, whose drawing no registry here serves.
 * Only what the app's map screens call is written.
 */
package com.google.android.gms.maps;

/** The stand-in draws no controls, so the settings are only kept. */
public final class UiSettings {

    private boolean zoomControlsEnabled;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        this.zoomControlsEnabled = enabled;
    }
}
