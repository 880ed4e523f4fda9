// Stand-in for Google Play services' LocationRequest: how often and how accurately location updates are wanted.
package com.google.android.gms.location;

public final class LocationRequest {
    // The real defaults: one hour, ten minutes, balanced power accuracy (102).
    private long interval = 3_600_000L;
    private long fastestInterval = 600_000L;
    private int priority = 102;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public long getInterval() {
        return interval;
    }

    public void setInterval(long millis) {
        // Negatives pass here; the real setter rejects them.
        interval = millis;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }

    public void setFastestInterval(long millis) {
        fastestInterval = millis;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
