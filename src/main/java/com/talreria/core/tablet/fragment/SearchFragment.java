package com.talreria.core.tablet.fragment;

import androidx.fragment.app.Fragment;

public class SearchFragment extends Fragment {
    // SKELETON
}
