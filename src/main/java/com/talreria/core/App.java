package com.talreria.core;

import android.app.Application;
import android.content.Context;

import com.talreria.core.tools.DeviceFeatures;

public class App extends Application {
    /**
     * Lower case: it is compared with the lower-cased manufacturer name.
     */
    public static final String AMAZON = "amazon";
    public static boolean isSandboxApp;
    public static boolean isSandboxLoaded;
    public static boolean enableAnimations;
    public static String currentCategoryKey;

    public static Context getAppContext() {
        return null; // SKELETON
    }

    public static DeviceFeatures getDeviceFeatures() {
        return null; // SKELETON
    }

    public static String getUserAgent() {
        return null; // SKELETON
    }

    public static String getManufacturer() {
        return null; // SKELETON
    }
}
