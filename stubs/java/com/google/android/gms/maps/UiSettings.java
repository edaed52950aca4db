/* Stand-in for the Google Maps client (its renderer lives in Google Play services, not here); called members only. */
package com.google.android.gms.maps;

public final class UiSettings {

    public void setZoomControlsEnabled(boolean enabled) {
        // SKELETON
    }

    public void setAllGesturesEnabled(boolean enabled) {
        // SKELETON
    }

    public void setMapToolbarEnabled(boolean enabled) {
        // SKELETON
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        // SKELETON
    }

    public void setCompassEnabled(boolean enabled) {
        // SKELETON
    }

    public void setIndoorLevelPickerEnabled(boolean enabled) {
        // SKELETON
    }
}
