// Stand-in for the Google Maps Android API (a renderer backed by Play services, not served):
// the map view. The app only declares a field of this type.
package com.google.android.gms.maps;

import android.content.Context;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    public MapView(Context context) {
        super(context);
    }
}
