package com.google.android.gms.location;

/** Stand-in for Google Play services' location request: a priority and an update interval. */
public final class LocationRequest {
    final int priority;
    final long intervalMillis;

    private LocationRequest(final int priority, final long intervalMillis) {
        this.priority = priority;
        this.intervalMillis = intervalMillis;
    }

    public static final class Builder {
        private final int priority;
        private final long intervalMillis;

        public Builder(final int priority, final long intervalMillis) {
            this.priority = priority;
            this.intervalMillis = intervalMillis;
        }

        // The platform provider has no faster-update or accurate-wait setting; both are taken and
        // left unused.
        public Builder setMinUpdateIntervalMillis(final long minUpdateIntervalMillis) {
            return this;
        }

        public Builder setWaitForAccurateLocation(final boolean waitForAccurateLocation) {
            return this;
        }

        public LocationRequest build() {
            return new LocationRequest(priority, intervalMillis);
        }
    }
}
