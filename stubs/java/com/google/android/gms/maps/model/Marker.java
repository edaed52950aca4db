/* Stand-in for the Google Maps client (its renderer lives in Google Play services, not here); called members only. */
package com.google.android.gms.maps.model;

public final class Marker {

    public LatLng getPosition() {
        return null; // SKELETON
    }

    public String getTitle() {
        return null; // SKELETON
    }

    public String getSnippet() {
        return null; // SKELETON
    }

    public void setIcon(BitmapDescriptor icon) {
        // SKELETON
    }

    public void showInfoWindow() {
        // SKELETON
    }
}
