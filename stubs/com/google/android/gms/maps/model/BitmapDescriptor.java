// Stand-in for the Google Maps Android API (a renderer backed by Play services, not served):
// a marker icon, made by BitmapDescriptorFactory.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** For the map's drawing. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
