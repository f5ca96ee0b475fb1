package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

/** Stand-in for Google Play services' location result: the fixes of one delivery. */
public final class LocationResult {
    private final List<Location> locations;

    LocationResult(final List<Location> locations) {
        this.locations = locations;
    }

    public List<Location> getLocations() {
        return locations;
    }
}
