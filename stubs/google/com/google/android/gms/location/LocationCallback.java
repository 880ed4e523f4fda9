// Stand-in for Google Play services' LocationCallback: receives the location updates of a request.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult locationResult) {
    }
}
