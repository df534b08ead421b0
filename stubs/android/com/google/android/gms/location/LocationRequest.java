// Stand-in for Google Play services' LocationRequest (play-services-location). The interval becomes
// LocationManager's minimum time between updates; fastest interval and priority are accepted and not
// used (LocationManager's GPS provider is always the source here).
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval = 3600000;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) { return this; }

    public LocationRequest setPriority(int priority) { return this; }

    public long getInterval() { return interval; }
}
