package com.talreria.core;

/**
 * Tablet main screen. DeviceFeatures.isTablet() answers false, so it is never started; it shows
 * the phone screen, and the helper only needs its fragment manager.
 */
public class TabletFragmentTabsPager extends FragmentTabsPager {
}
