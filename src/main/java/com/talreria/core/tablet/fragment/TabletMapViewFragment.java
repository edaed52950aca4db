package com.talreria.core.tablet.fragment;

import android.os.Bundle;

import com.talreria.core.MapViewFragmentActivity;

/**
 * Tablet map pane: the phone map fragment. Never reached (no tablet screen is started).
 */
public class TabletMapViewFragment extends MapViewFragmentActivity.MVLMapFragment {
    public int fragmentWidth;

    public TabletMapViewFragment() {
        // A new pane is added without arguments; the map reads them when it is ready.
        setArguments(new Bundle());
    }

    /**
     * Takes the new "category" / "map_list_category" and asks for the map again, which reloads
     * the pins.
     */
    public void initializeMap(Bundle arguments) {
        getArguments().putAll(arguments);
        onResult(null);
    }
}
