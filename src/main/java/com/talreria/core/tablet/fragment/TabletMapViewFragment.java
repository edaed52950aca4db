package com.talreria.core.tablet.fragment;

import android.os.Bundle;
import androidx.fragment.app.Fragment;

public class TabletMapViewFragment extends Fragment {
    public int fragmentWidth;

    public void initializeMap(Bundle arguments) {
        // SKELETON
    }
}
