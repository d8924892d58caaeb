// Stand-in for Google Play services' LocationRequest: priority, interval and minimum distance.
package com.google.android.gms.location;

public final class LocationRequest {

    private final int priority;
    private final long intervalMillis;
    private final float minUpdateDistanceMeters;

    private LocationRequest(Builder builder) {
        priority = builder.priority;
        intervalMillis = builder.intervalMillis;
        minUpdateDistanceMeters = builder.minUpdateDistanceMeters;
    }

    public int getPriority() { return priority; }

    public long getIntervalMillis() { return intervalMillis; }

    public float getMinUpdateDistanceMeters() { return minUpdateDistanceMeters; }

    public static final class Builder {

        private final int priority;
        private final long intervalMillis;
        private float minUpdateDistanceMeters;

        /**
         * Play services rejects a negative interval or unknown priority with
         * IllegalArgumentException; this stub keeps any values.
         */
        public Builder(int priority, long intervalMillis) {
            this.priority = priority;
            this.intervalMillis = intervalMillis;
        }

        public Builder setMinUpdateDistanceMeters(float meters) {
            minUpdateDistanceMeters = meters;
            return this;
        }

        public LocationRequest build() { return new LocationRequest(this); }
    }
}
