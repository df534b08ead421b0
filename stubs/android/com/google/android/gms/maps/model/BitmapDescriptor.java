// Stand-in for Google Maps' BitmapDescriptor (play-services-maps): names the marker icon's drawable.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) { this.resourceId = resourceId; }

    /** Test hook: the drawable id. */
    public int getResourceIdForTest() { return resourceId; }
}
