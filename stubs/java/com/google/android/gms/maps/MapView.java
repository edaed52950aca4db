/* Stand-in for the Google Maps client (its renderer lives in Google Play services, not here); called members only. */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) {
        // SKELETON
    }

    public void onResume() {
        // SKELETON
    }

    public void onPause() {
        // SKELETON
    }

    public void onStop() {
        // SKELETON
    }

    public void onDestroy() {
        // SKELETON
    }

    public void onLowMemory() {
        // SKELETON
    }

    public void onSaveInstanceState(Bundle outState) {
        // SKELETON
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        // SKELETON
    }
}
