package com.talreria.core.tablet.fragment;

import androidx.fragment.app.Fragment;
import com.talreria.core.TabletFragmentTabsPager;

public class TabletEntryViewFragment extends Fragment {

    public void updateEntryView(String entryId, TabletFragmentTabsPager activity, boolean fromSearch, boolean fromCategory, boolean fromPush) {
        // SKELETON
    }
}
