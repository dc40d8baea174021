// Stand-in for Google Play services' base library (not served): the answer codes of
// GoogleApiAvailability.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private ConnectionResult() {
    }
}
