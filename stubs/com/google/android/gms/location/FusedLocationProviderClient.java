package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' fused location provider, which lives in Play services on
 * the device: it hands on to Android's own LocationManager, GPS for high accuracy and the
 * network provider otherwise.
 */
public class FusedLocationProviderClient {
    private final LocationManager manager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(final Context context) {
        this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void requestLocationUpdates(
        final LocationRequest request,
        final LocationCallback callback,
        final Looper looper
    ) {
        final String provider = request.priority == Priority.PRIORITY_HIGH_ACCURACY
            ? LocationManager.GPS_PROVIDER
            : LocationManager.NETWORK_PROVIDER;
        final LocationListener listener =
            location -> callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
        manager.requestLocationUpdates(provider, request.intervalMillis, 0f, listener, looper);
        listeners.put(callback, listener);
    }

    public void removeLocationUpdates(final LocationCallback callback) {
        final LocationListener listener = listeners.remove(callback);
        if (listener != null) manager.removeUpdates(listener);
    }
}
