// Stand-in for Google Play services' base library (not served): the answer codes of
// GoogleApiAvailability.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
