package com.google.android.gms.location;

/** Stand-in for Google Play services' location callback: gets each batch of fixes. */
public abstract class LocationCallback {
    public void onLocationResult(final LocationResult result) {}
}
