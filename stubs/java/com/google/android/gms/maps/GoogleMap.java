/* Stand-in for the Google Maps client (its renderer lives in Google Play services, not here); called members only. */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        // SKELETON
    }

    public void animateCamera(CameraUpdate update) {
        // SKELETON
    }

    public void moveCamera(CameraUpdate update) {
        // SKELETON
    }

    public void setBuildingsEnabled(boolean enabled) {
        // SKELETON
    }

    public boolean setIndoorEnabled(boolean enabled) {
        return false; // SKELETON
    }

    public UiSettings getUiSettings() {
        return null; // SKELETON
    }

    public Marker addMarker(MarkerOptions options) {
        return null; // SKELETON
    }

    public void setMapType(int type) {
        // SKELETON
    }

    public void setMyLocationEnabled(boolean enabled) {
        // SKELETON
    }
}
