/* Stand-in for the Google Maps client (its renderer lives in Google Play services, not here); called members only. */
package com.google.android.gms.maps.model;

public final class LatLngBounds {

    public static final class Builder {

        public Builder include(LatLng point) {
            return this; // SKELETON
        }

        public LatLngBounds build() {
            return null; // SKELETON
        }
    }
}
