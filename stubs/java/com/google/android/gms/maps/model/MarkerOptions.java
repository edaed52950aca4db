/* Stand-in for the Google Maps client (its renderer lives in Google Play services, not here); called members only. */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    public MarkerOptions position(LatLng position) {
        return this; // SKELETON
    }

    public MarkerOptions title(String title) {
        return this; // SKELETON
    }

    public MarkerOptions snippet(String snippet) {
        return this; // SKELETON
    }
}
