/* Stand-in for the Google Maps client (its renderer lives in Google Play services, not here); called members only. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A camera move: a new target (from a point or the centre of bounds), a new zoom, or a relative
 * zoom.
 */
public final class CameraUpdate {
    final LatLng target;
    final Float zoom;
    final float zoomBy;

    CameraUpdate(LatLng target, Float zoom, float zoomBy) {
        this.target = target;
        this.zoom = zoom;
        this.zoomBy = zoomBy;
    }

    CameraUpdate(LatLngBounds bounds) {
        this(bounds.getCenter(), null, 0);
    }
}
