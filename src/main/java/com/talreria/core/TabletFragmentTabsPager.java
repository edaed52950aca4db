package com.talreria.core;

public class TabletFragmentTabsPager extends FragmentTabsPager {
    // SKELETON
}
