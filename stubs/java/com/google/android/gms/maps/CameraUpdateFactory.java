/* Stand-in for the Google Maps client (its renderer lives in Google Play services, not here); called members only. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    public static CameraUpdate zoomBy(float amount) {
        return null; // SKELETON
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return null; // SKELETON
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return null; // SKELETON
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return null; // SKELETON
    }
}
