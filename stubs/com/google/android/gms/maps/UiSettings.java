// Stand-in for the Google Maps Android API (a renderer backed by Play services, not served):
// the map's gesture settings.
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {
    }

    /** The drawn list has no gestures to turn off. */
    public void setRotateGesturesEnabled(boolean enabled) {
    }
}
