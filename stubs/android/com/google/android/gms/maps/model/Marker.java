// Stand-in for Google Maps' Marker (play-services-maps): position, title, icon and tag of a marker that
// the stand-in GoogleMap keeps; showInfoWindow only marks its window as shown.
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions options;
    private Object tag;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options) { this.options = options; }

    public LatLng getPosition() { return options.getPosition(); }

    public String getTitle() { return options.getTitle(); }

    /** Test hook: the icon the marker was made with. */
    public BitmapDescriptor getIconForTest() { return options.getIcon(); }

    public Object getTag() { return tag; }

    public void setTag(Object tag) { this.tag = tag; }

    public void showInfoWindow() { infoWindowShown = true; }

    public boolean isInfoWindowShown() { return infoWindowShown; }
}
