// Stand-in for the Google Maps SDK (Play services), written for this app: what the camera shows.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final LatLngBounds visible;

    Projection(LatLngBounds visible) {
        this.visible = visible;
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(visible);
    }
}
