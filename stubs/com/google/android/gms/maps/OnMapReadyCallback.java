// Stand-in for the Google Maps Android API (a renderer backed by Play services, not served):
// what SupportMapFragment.getMapAsync calls back.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
