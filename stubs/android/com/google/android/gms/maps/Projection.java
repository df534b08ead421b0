// Stand-in for Google Maps' Projection (play-services-maps): only the visible region, which GoogleMap
// works out from its camera (see GoogleMap.getProjection).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.VisibleRegion;

public class Projection {
    private final VisibleRegion visibleRegion;

    Projection(VisibleRegion visibleRegion) { this.visibleRegion = visibleRegion; }

    public VisibleRegion getVisibleRegion() { return visibleRegion; }
}
