// Stand-in for the Google Maps Android API (a renderer backed by Play services, not served):
// the map of a SupportMapFragment. It keeps markers and camera and draws them into the
// fragment's view: first a TextView with the camera, then one row per marker (its title, or
// its position when it has none, with its icon). Each row's tag is its Marker; tapping a row
// calls the OnMarkerClickListener, and unless that consumes it, centres the camera there.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMarkerClickListener {
        /** Returns true when it consumed the click. */
        boolean onMarkerClick(Marker marker);
    }

    private final UiSettings uiSettings = new UiSettings();
    private OnMarkerClickListener markerClickListener;
    private final List<Marker> markers = new ArrayList<Marker>();
    private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(0).build();
    private LinearLayout screen;

    GoogleMap() {
    }

    /** The drawn list has one look only. */
    public void setMapType(int type) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void clear() {
        markers.clear();
        draw();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        draw();
        return marker;
    }

    /** Moves at once: the list has nothing to animate. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.position;
        draw();
    }

    /** The fragment's view to draw into, or null when it has none. */
    void attach(LinearLayout screen) {
        this.screen = screen;
        draw();
    }

    private void draw() {
        if (screen == null) {
            return;
        }
        Context context = screen.getContext();
        screen.removeAllViews();
        TextView cameraLine = new TextView(context);
        cameraLine.setText("Map: " + camera.target.latitude + ", " + camera.target.longitude + " zoom " + camera.zoom);
        screen.addView(cameraLine);
        for (final Marker marker : markers) {
            TextView row = new TextView(context);
            row.setText(marker.getTitle() != null ? marker.getTitle() : String.valueOf(marker.getPosition()));
            if (marker.getIcon() != null) {
                row.setCompoundDrawablesWithIntrinsicBounds(
                        new BitmapDrawable(context.getResources(), marker.getIcon().getBitmap()), null, null, null);
            }
            row.setTag(marker);
            row.setClickable(true);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    markerClicked(marker);
                }
            });
            screen.addView(row);
        }
    }

    private void markerClicked(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return;
        }
        camera = new CameraPosition.Builder().target(marker.getPosition()).zoom(camera.zoom).build();
        draw();
    }
}
