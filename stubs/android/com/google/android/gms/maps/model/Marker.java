// Stand-in for Google Maps' Marker (play-services-maps): title, icon and tag of a marker that the
// stand-in GoogleMap keeps.
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions options;
    private Object tag;

    public Marker(MarkerOptions options) { this.options = options; }

    public String getTitle() { return options.getTitle(); }

    /** Test hook: the icon the marker was made with. */
    public BitmapDescriptor getIconForTest() { return options.getIcon(); }

    public Object getTag() { return tag; }

    public void setTag(Object tag) { this.tag = tag; }
}
