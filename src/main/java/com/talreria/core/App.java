package com.talreria.core;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.talreria.core.tools.DeviceFeatures;

/**
 * The application: holds the application context and the device features for the classes that
 * have no context of their own.
 */
public class App extends Application {
    /**
     * Lower case: it is compared with the lower-cased manufacturer name.
     */
    public static final String AMAZON = "amazon";
    public static boolean isSandboxApp;
    public static boolean isSandboxLoaded;
    public static boolean enableAnimations;
    public static String currentCategoryKey;

    private static App instance;
    private static DeviceFeatures deviceFeatures;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        deviceFeatures = new DeviceFeatures(getPackageManager(), this);
        isSandboxApp = Boolean.parseBoolean(getString(R.string.isSandboxApp));
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static DeviceFeatures getDeviceFeatures() {
        return deviceFeatures;
    }

    /**
     * "<app name>/<version name> (Android <release>; <manufacturer> <model>; <feature mask>)": the
     * service reads the device's capabilities from the mask.
     */
    public static String getUserAgent() {
        String versionName = "";
        try {
            versionName = instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return instance.getString(R.string.app_name) + "/" + versionName
                + " (Android " + Build.VERSION.RELEASE + "; " + getManufacturer() + " " + Build.MODEL
                + "; " + deviceFeatures.getMask() + ")";
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }
}
