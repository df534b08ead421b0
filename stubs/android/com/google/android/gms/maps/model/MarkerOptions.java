// Stand-in for Google Maps' MarkerOptions (play-services-maps): what a new marker carries (its position
// is taken and not kept: nothing is drawn).
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private String title;
    private BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) { return this; }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    // Every marker is shown (the app only asks for visible ones).
    public MarkerOptions visible(boolean visible) { return this; }

    public String getTitle() { return title; }

    public BitmapDescriptor getIcon() { return icon; }
}
