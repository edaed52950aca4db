package com.talreria.core.tablet.fragment;

import androidx.fragment.app.Fragment;
import com.talreria.core.TabletFragmentTabsPager;

/**
 * Tablet entry pane. Never reached (no tablet screen is started); the entry is opened on the
 * phone entry screen.
 */
public class TabletEntryViewFragment extends Fragment {

    public void updateEntryView(String entryId, TabletFragmentTabsPager activity, boolean fromSearch, boolean fromCategory, boolean fromPush) {
        activity.getBaseAppActivityHelper().showEntry(entryId);
    }
}
