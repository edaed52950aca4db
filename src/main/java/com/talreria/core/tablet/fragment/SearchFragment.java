package com.talreria.core.tablet.fragment;

import androidx.fragment.app.Fragment;

/**
 * Tablet search pane. Never added (no tablet screen is reached); the helper only hides it when
 * found under "SEARCH_FRAGMENT". Search results are listed by FragmentTabsPager.
 */
public class SearchFragment extends Fragment {
}
